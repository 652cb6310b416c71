/*
 * Runs after ensureInitialized succeeds. It posts cid and code to the verify endpoint on a new
 * thread, then reports on the main thread through login.mainHandler: the response body JSON on
 * status 200, errorJson(code, msg) otherwise. Init failures are forwarded unchanged.
 */
package com.welronia.yp.onelogin;

import com.welronia.yp.onelogin.callback.QPResultCallback;

import org.json.JSONObject;

final class SmsCodeCallback implements QPResultCallback {

    final QPOneLogin login;
    final String cid;
    final String code;

    final QPResultCallback callback;

    SmsCodeCallback(QPOneLogin login, String cid, String code, QPResultCallback callback) {
        this.login = login;
        this.cid = cid;
        this.code = code;
        this.callback = callback;
    }

    @Override
    public void onSuccess(String result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final OneLoginHttpClient.HttpResult<JSONObject> httpResult = OneLoginHttpClient.verifySms(cid, code);
                login.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (httpResult.code == 200) {
                            callback.onSuccess(httpResult.body.toString());
                        } else {
                            // Local failures arrive here as code -1 with the exception text as
                            // msg.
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
