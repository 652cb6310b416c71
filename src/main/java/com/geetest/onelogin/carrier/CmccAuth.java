/*
 * Runs the China Mobile SDK's two steps against one shared AuthConfig. preLogin asks for phone
 * info and stores the access code and number, and requestToken later trades that access code for a
 * token, so preLogin must succeed first. Each step records its elapsed time and the SDK's
 * resultCode in the config before it builds the result. The pre-fetch result also stops the flow's
 * timeout timer, while the token result is dispatched without touching it.
 */
package com.geetest.onelogin.carrier;

import android.content.Context;

import com.cmic.sso.sdk.AuthnHelper;
import com.cmic.sso.sdk.TokenListener;
import com.geetest.onelogin.config.AuthConfig;
import com.geetest.onelogin.constant.ErrorCode;
import com.geetest.onelogin.listener.CallbackDispatcher;
import com.geetest.onelogin.listener.result.ResultBuilder;
import com.geetest.onelogin.listener.result.Success;
import com.geetest.onelogin.utils.SdkLogger;
import com.geetest.onelogin.utils.TaskExecutor;

import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

/**
 * China Mobile carrier authentication provider implementation
 * Responsibilities:
 * 1. Handle pre-login for the China Mobile carrier (accessCode, mobile)
 * 2. Handle token retrieval for the China Mobile carrier
 * 3. Dispatch the results to the SDK listener
 */
public class CmccAuth extends BaseAuthProvider {

    public CmccAuth(Context context, ScheduledExecutorService scheduler, AuthConfig config) {
        super(context, scheduler, config);
    }

    /**
     * Late results are dropped once the timeout has fired. A result without resultCode "0" or
     * without a number dispatches CM_PRE_LOGIN with the SDK's answer.
     */
    @Override
    public void preLogin() {
        SdkLogger.info("移动运营商开始请求");
        final long startTime = System.currentTimeMillis();
        // The config's SDK timeout is passed on to the carrier SDK, which answers through the
        // listener.
        AuthnHelper.getInstance(context).getPhoneInfo(config.getTokenId(), config.getTokenKey(), config.getSdkTimeout(), new TokenListener() {
            @Override
            public void onGetTokenComplete(JSONObject result) {
                // Elapsed time is recorded before the timeout check, so even a dropped late answer
                // leaves its duration in the config.
                config.setPreGetTokenTime(System.currentTimeMillis() - startTime);
                if (config.isTimeout()) return;

                SdkLogger.info("移动运营商预取号返回结果为：" + result);
                // optString yields an empty string for a missing key, so a result with no mobile
                // fails the isEmpty test instead of throwing.
                String number = result.optString("mobile");
                config.setMessage(result.optString("resultCode"));
                if ("0".equals(result.optString("resultCode")) && !number.isEmpty()) {
                    // The config is filled before Success.buildPreLogin runs, because that builder
                    // reads the number and message back from it.
                    config.setAccessCode(result.optString("accessCode"));
                    config.setNumber(number);
                    config.setPreTokenSuccess(true);
                    CallbackDispatcher.dispatchResultAndStopTimer(config, Success.buildPreLogin(config), scheduler);
                } else {
                    CallbackDispatcher.dispatchResultAndStopTimer(config, ResultBuilder.build(ErrorCode.CM_PRE_LOGIN, config, result), scheduler);
                }
            }
        });
    }

    /**
     * Exchanges the access code stored by preLogin for the token, run on TaskExecutor.
     */
    @Override
    public void requestToken() {
        SdkLogger.info("移动运营商开始请求");
        final long startTime = System.currentTimeMillis();
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                AuthnHelper.getInstance(context).getToken(config.getTokenId(), config.getTokenKey(), config.getAccessCode(), new TokenListener() {
                    @Override
                    public void onGetTokenComplete(JSONObject result) {
                        // There is no timeout check here, unlike preLogin, so every answer is
                        // dispatched.
                        config.setRequestTokenTime(System.currentTimeMillis() - startTime);
                        SdkLogger.info("移动运营商取号返回结果为：" + result);
                        config.setMessage(result.optString("resultCode"));
                        if ("0".equals(result.optString("resultCode"))) {
                            // The token must be stored first, since Success.buildRequestToken
                            // reads it; marking success also makes isAccessCodeExpired true, so
                            // this access code is not reused.
                            config.setToken(result.optString("token"));
                            config.setRequestTokenSuccess(true);
                            CallbackDispatcher.dispatchResult(config, Success.buildRequestToken(config));
                        } else {
                            CallbackDispatcher.dispatchResult(config, ResultBuilder.build(ErrorCode.CM_REQUEST_TOKEN, config, result));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void cleanup() {
    }
}
