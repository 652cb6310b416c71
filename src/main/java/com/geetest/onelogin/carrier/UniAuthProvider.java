/*
 * Runs Unicom pre-login and token retrieval through UniAuthHelper and keeps the results in the
 * shared AuthConfig. preLogin sets up the helper with the configured timeout and a logger bridge,
 * then calls getLoginPhone. Its callback records the elapsed time, drops replies once config
 * reports a timeout, and reads resultCode plus the accessCode and mobile fields of resultData. It
 * then dispatches either a success or a UNI_PRE_LOGIN error and stops the timer. requestToken
 * needs the accessCode stored by preLogin. It makes a second SDK call, getLoginToken, on
 * TaskExecutor, stores access_token as the token, and dispatches without stopping a timer.
 */
package com.geetest.onelogin.carrier;

import android.content.Context;
import android.text.TextUtils;

import com.geetest.onelogin.config.AuthConfig;
import com.geetest.onelogin.constant.ErrorCode;
import com.geetest.onelogin.utils.SdkLogger;
import com.geetest.onelogin.utils.TaskExecutor;
import com.geetest.onelogin.listener.CallbackDispatcher;
import com.geetest.onelogin.listener.result.ResultBuilder;
import com.geetest.onelogin.listener.result.Success;
import com.unicom.xiaowo.login.ResultListener;
import com.unicom.xiaowo.login.TraceLogger;
import com.unicom.xiaowo.login.UniAuthHelper;

import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unicom carrier authentication provider implementation
 * Responsibilities:
 * 1. Handle pre-login for the Unicom carrier (accessCode, number)
 * 2. Handle token retrieval for the Unicom carrier
 * 3. Dispatch the results to the SDK listener
 */
public class UniAuthProvider extends BaseAuthProvider {

    public UniAuthProvider(Context context, ScheduledExecutorService scheduler, AuthConfig config) {
        super(context, scheduler, config);
    }

    @Override
    public void preLogin() {
        SdkLogger.info("联通运营商开始请求");
        // Taken before init, so the recorded pre-login time includes helper setup.
        final long startTime = System.currentTimeMillis();
        // The one configured timeout is passed for all three timeout arguments. The logger bridge
        // forwards all five levels to SdkLogger at info level and skips lines whose tag or message
        // is empty.
        UniAuthHelper.getInstance(context).init(config.getSdkTimeout(), config.getSdkTimeout(), 
            config.getSdkTimeout(), new TraceLogger() {

            @Override
            public void verbose(String tag, String msg) {
                if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(msg)) {
                    SdkLogger.info(tag, msg);
                }
            }

            @Override
            public void debug(String tag, String msg) {
                if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(msg)) {
                    SdkLogger.info(tag, msg);
                }
            }

            @Override
            public void info(String tag, String msg) {
                if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(msg)) {
                    SdkLogger.info(tag, msg);
                }
            }

            @Override
            public void warn(String tag, String msg, Throwable e) {
                if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(msg)) {
                    SdkLogger.info(tag, msg);
                }
            }

            // Errors are also written at info level, and the Throwable is not forwarded.
            @Override
            public void error(String tag, String msg, Throwable e) {
                if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(msg)) {
                    SdkLogger.info(tag, msg);
                }
            }
        });
        // The credentials go to this call rather than to init. getInstance(context) is used for
        // both calls, and the login request runs only after init has returned.
        UniAuthHelper.getInstance(context).getLoginPhone(config.getTokenId(), config
                .getTokenKey(), new ResultListener() {
            @Override
            public void onResult(String result) {
                // The elapsed time is stored before the timeout check, so it is recorded even when
                // the reply is dropped.
                config.setPreGetTokenTime(System.currentTimeMillis() - startTime);
                // Once config reports a timeout, a late reply dispatches nothing.
                if (config.isTimeout()) return;

                SdkLogger.info("联通运营商预取号返回结果为：" + result);
                try {
                    JSONObject resultJson = new JSONObject(result);
                    // Unicom replies use the keys resultCode, resultData and mobile, not the
                    // telecom names result, data and number.
                    int resultCode = resultJson.getInt("resultCode");
                    config.setMessage(String.valueOf(resultCode));
                    JSONObject resultDataJSON = resultJson.getJSONObject("resultData");
                    String accessCode = resultDataJSON.getString("accessCode");
                    // Stored before the number check, and read later by requestToken as the third
                    // argument to getLoginToken.
                    config.setAccessCode(accessCode);
                    String number = resultDataJSON.getString("mobile");
                    // Spaces are removed before the emptiness test, so a mobile value made only of
                    // spaces is treated as a failure.
                    if (!TextUtils.isEmpty(number = number.replaceAll(" ", ""))) {
                        config.setNumber(number);
                        // Unlike the telecom provider, no raw reply is saved, because requestToken
                        // asks the SDK again.
                        config.setPreTokenSuccess(true);
                        CallbackDispatcher.dispatchResultAndStopTimer(config, Success.buildPreLogin(config), scheduler);
                    } else {
                        // The number is empty, so an error is built from the parsed reply.
                        CallbackDispatcher.dispatchResultAndStopTimer(config, ResultBuilder.build(ErrorCode.UNI_PRE_LOGIN, config, resultJson), scheduler);
                    }
                } catch (Exception jsonException) {
                    // Any parse or missing-key exception ends up here. The reply is then parsed
                    // again so the error can include it as JSON.
                    SdkLogger.error(jsonException.toString());
                    try {
                        CallbackDispatcher.dispatchResultAndStopTimer(config, ResultBuilder.build(ErrorCode.UNI_PRE_LOGIN, config, new JSONObject(result)), scheduler);
                    } catch (JSONException e) {
                        // The reply is not valid JSON, so the raw string is wrapped by
                        // ResultBuilder.build instead.
                        CallbackDispatcher.dispatchResultAndStopTimer(config, ResultBuilder.build(ErrorCode.UNI_PRE_LOGIN, config, ResultBuilder.build(result)), scheduler);
                    }
                }
            }
        });
    }

    @Override
    public void requestToken() {
        SdkLogger.info("联通运营商开始请求");
        // Taken before the task is submitted, so the recorded token time includes waiting in the
        // executor.
        final long startTime = System.currentTimeMillis();
        // The SDK call runs on TaskExecutor rather than on the calling thread.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The accessCode comes from a successful preLogin. Calling this step first passes
                // whatever value config holds.
                UniAuthHelper.getInstance(context).getLoginToken(config.getTokenId(), config.getTokenKey(), config.getAccessCode
                                (), new ResultListener() {
                            @Override
                            public void onResult(String result) {
                                // There is no timeout check in this step, so each reply is logged
                                // and dispatched.
                                config.setRequestTokenTime(System.currentTimeMillis() - startTime);
                                SdkLogger.info("联通运营商取号返回结果为：" + result);
                                try {
                                    JSONObject resultJson = new JSONObject(result);
                                    int resultCode = resultJson.getInt("resultCode");
                                    config.setMessage(String.valueOf(resultCode));
                                    JSONObject resultDataJSON = resultJson.getJSONObject("resultData");
                                    // A missing resultData or access_token throws and goes to the
                                    // catch with UNI_REQUEST_TOKEN.
                                    String accessToken = resultDataJSON.getString("access_token");
                                    config.setToken(accessToken);
                                    config.setRequestTokenSuccess(true);
                                    // dispatchResult takes no scheduler, so no timer is stopped
                                    // for the token step.
                                    CallbackDispatcher.dispatchResult(config, Success.buildRequestToken(config));
                                } catch (Exception jsonException) {
                                    // The exception is logged first. The reply is then parsed
                                    // again so the error can carry it as JSON.
                                    SdkLogger.error(jsonException.toString());
                                    try {
                                        CallbackDispatcher.dispatchResult(config, ResultBuilder.build(ErrorCode.UNI_REQUEST_TOKEN, config, new JSONObject(result)));
                                    } catch (JSONException e) {
                                        // The reply is not JSON, so the raw string is wrapped by
                                        // ResultBuilder.build instead.
                                        CallbackDispatcher.dispatchResult(config, ResultBuilder.build(ErrorCode.UNI_REQUEST_TOKEN, config, ResultBuilder.build(result)));
                                    }
                                }
                            }
                        });
            }
        });
    }

    /**
     * Nothing is held here that needs releasing.
     */
    @Override
    public void cleanup() {
    }
}
