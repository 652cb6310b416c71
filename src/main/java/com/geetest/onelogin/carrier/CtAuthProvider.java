/*
 * Runs telecom pre-login through the CtAuth SDK and keeps its results in the shared AuthConfig.
 * The token step reuses those results and makes no second network call. preLogin sets up the SDK
 * with a logger bridge, then calls requestPreLogin. Its callback records the elapsed time, drops
 * replies once config reports a timeout, and reads the result code and the data fields. It then
 * dispatches either a success or a CT_PRE_LOGIN error and stops the timer. requestToken depends on
 * preLogin having stored the raw reply and the accessCode, and it hands that accessCode back as
 * the token.
 */
package com.geetest.onelogin.carrier;

import android.content.Context;
import android.text.TextUtils;

import cn.com.chinatelecom.account.api.CtAuth;
import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.api.ResultListener;
import cn.com.chinatelecom.account.api.TraceLogger;

import com.geetest.onelogin.config.AuthConfig;
import com.geetest.onelogin.constant.ErrorCode;
import com.geetest.onelogin.utils.SdkLogger;
import com.geetest.onelogin.listener.CallbackDispatcher;
import com.geetest.onelogin.listener.result.ResultBuilder;
import com.geetest.onelogin.listener.result.Success;

import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Telecom carrier authentication provider implementation
 * Responsibilities:
 * 1. Handle pre-login for the telecom carrier (accessCode, number, gwAuth)
 * 2. Handle token retrieval for the telecom carrier
 * 3. Dispatch the results to the SDK listener
 */
public class CtAuthProvider extends BaseAuthProvider {

    public CtAuthProvider(Context context, ScheduledExecutorService scheduler, AuthConfig config) {
        super(context, scheduler, config);
    }

    @Override
    public void preLogin() {
        final long startTime;
        SdkLogger.info("电信运营商开始请求");
        // init runs before requestPreLogin on the same singleton. The TraceLogger forwards SDK log
        // lines to SdkLogger and skips any line whose tag or message is empty.
        CtAuth.getInstance().init(context, config.getTokenId(), config.getTokenKey(), new TraceLogger() {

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

            // Warnings go to SdkLogger at info level, and the Throwable is not forwarded.
            @Override
            public void warn(String tag, String msg, Throwable e) {
                if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(msg)) {
                    SdkLogger.info(tag, msg);
                }
            }
        });
        // Taken after init, so the recorded pre-login time covers only the request itself.
        startTime = System.currentTimeMillis();
        // The single configured SDK timeout is passed for all three CtSetting values.
        CtAuth.getInstance().requestPreLogin(new CtSetting(config.getSdkTimeout(), config.getSdkTimeout(), config.getSdkTimeout()), new ResultListener() {
            @Override
            public void onResult(String result) {
                // The elapsed time is stored before the timeout check, so it is recorded even for
                // a reply that is then dropped.
                config.setPreGetTokenTime(System.currentTimeMillis() - startTime);
                // Once config reports a timeout, a late reply dispatches nothing.
                if (config.isTimeout()) return;

                SdkLogger.info("电信运营商预取号返回结果为：" + result);
                try {
                    JSONObject resultJson = new JSONObject(result);
                    int resultCode = resultJson.getInt("result");
                    // The message holds the numeric result code as text; for example, result 0 is
                    // stored as "0".
                    config.setMessage(String.valueOf(resultCode));
                    JSONObject resultDataJSON = resultJson.getJSONObject("data");
                    // getJSONObject and getString throw when "data" or a key is missing, which
                    // goes to the catch below. accessCode and gwAuth are stored before the number
                    // check, so they remain set even when the number turns out empty.
                    String accessCode = resultDataJSON.getString("accessCode");
                    config.setAccessCode(accessCode);
                    String number = resultDataJSON.getString("number");
                    String gwAuth = resultDataJSON.getString("gwAuth");
                    config.setGwAuth(gwAuth);

                    // Spaces are stripped before the emptiness test, so a number made only of
                    // spaces counts as a failure.
                    if (!TextUtils.isEmpty(number = number.replaceAll(" ", ""))) {
                        config.setNumber(number);
                        // The raw reply is kept because requestToken parses it again rather than
                        // calling the SDK.
                        config.setCtPreResult(result);
                        config.setPreTokenSuccess(true);
                        CallbackDispatcher.dispatchResultAndStopTimer(config, Success.buildPreLogin(config), scheduler);
                    } else {
                        // The number is empty after stripping, so an error is built from the
                        // parsed reply.
                        CallbackDispatcher.dispatchResultAndStopTimer(config, ResultBuilder.build(ErrorCode.CT_PRE_LOGIN, config, resultJson), scheduler);
                    }
                } catch (Exception jsonException) {
                    SdkLogger.error(jsonException.toString());
                    try {
                        CallbackDispatcher.dispatchResultAndStopTimer(config, ResultBuilder.build(ErrorCode.CT_PRE_LOGIN, config, new JSONObject(result)), scheduler);
                    } catch (JSONException e) {
                        // The reply is not valid JSON, so ResultBuilder.build wraps the raw string
                        // instead.
                        CallbackDispatcher.dispatchResultAndStopTimer(config, ResultBuilder.build(ErrorCode.CT_PRE_LOGIN, config, ResultBuilder.build(result)), scheduler);
                    }
                }
            }
        });
    }

    @Override
    public void requestToken() {
        SdkLogger.info("电信运营商开始请求");
        // Zero, because no request is made in this step.
        config.setRequestTokenTime(0L);
        String result = config.getCtPreResult();
        SdkLogger.info("电信运营商取号返回结果为：" + result);
        try {
            // The reply stored by preLogin is parsed again. A missing or malformed stored reply
            // falls into the catch.
            JSONObject resultJson = new JSONObject(result);
            int resultCode = resultJson.getInt("result");
            config.setMessage(String.valueOf(resultCode));
            // The token is the accessCode saved during preLogin.
            config.setToken(config.getAccessCode());
            config.setRequestTokenSuccess(true);
            // dispatchResult is used without a scheduler, so no timer is stopped here.
            CallbackDispatcher.dispatchResult(config, Success.buildRequestToken(config));
        } catch (Exception jsonException) {
            SdkLogger.error(jsonException.toString());
            try {
                CallbackDispatcher.dispatchResult(config, ResultBuilder.build(ErrorCode.CT_REQUEST_TOKEN, config, new JSONObject(result)));
            } catch (JSONException e) {
                CallbackDispatcher.dispatchResult(config, ResultBuilder.build(ErrorCode.CT_REQUEST_TOKEN, config, ResultBuilder.build(result)));
            }
        }
    }

    /**
     * Nothing is held that needs releasing.
     */
    @Override
    public void cleanup() {
    }
}
