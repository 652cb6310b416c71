/*
 * Runs after ensureInitialized succeeds. On a new thread it requests an SMS code for phone, signed
 * with the app package name, captchaId and the device time. On one specific 400 reply it retries
 * once with the server's time, then reports on the main thread through login.mainHandler.
 */
package com.welronia.yp.onelogin;

import com.welronia.yp.onelogin.callback.QPResultCallback;

import org.json.JSONObject;

final class SmsVerifyCallback implements QPResultCallback {

    final QPOneLogin login;
    final String phone;

    final QPResultCallback callback;

    SmsVerifyCallback(QPOneLogin login, String phone, QPResultCallback callback) {
        this.login = login;
        this.phone = phone;
        this.callback = callback;
    }

    @Override
    public void onSuccess(String result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long currentTimestamp = System.currentTimeMillis();
                final OneLoginHttpClient.HttpResult<JSONObject> httpResult = OneLoginHttpClient.startSmsVerify(login.appContext.getPackageName(), login.captchaId, phone, currentTimestamp);
                // 时间戳不符时，用服务器返回的时间戳重试一次
                if(httpResult.code == 400 && httpResult.body.optInt("code") == 40020){
                    long timestamp = httpResult.body.optLong("timestamp");
                    final OneLoginHttpClient.HttpResult<JSONObject> lastHttpResult = OneLoginHttpClient.startSmsVerify(login.appContext.getPackageName(), login.captchaId, phone, timestamp);
                    // The retry result is copied into the first result object because the runnable
                    // posted below reads httpResult.
                    httpResult.body = lastHttpResult.body;
                    httpResult.msg = lastHttpResult.msg;
                    httpResult.code = lastHttpResult.code;
                }

                login.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (httpResult.code == 200) {
                            // startSmsVerify turns a parse failure into -1, so code 200 here
                            // always comes with a parsed body.
                            callback.onSuccess(httpResult.body.toString());
                        } else {
                            callback.onFail(JsonResults.errorJson(httpResult.code, httpResult.msg));
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onFail(String result) {
        callback.onFail(result);
    }
}
