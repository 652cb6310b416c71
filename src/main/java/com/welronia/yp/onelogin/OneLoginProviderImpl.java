/*
 * Drives the OneLogin SDK's two-step phone-number login against a backend. preGetToken asks the
 * backend for a session, stores the returned provider app id in PrefsStore, keeps the session cid,
 * and then has the SDK pre-fetch an operator token. requestToken shows the SDK's auth page and,
 * when it reports success, submits the operator token with the cid to the backend before telling
 * the caller. Blocking HTTP calls run on new threads, and the results of the submit step and of a
 * failed session start are posted through handler. The cid field is shared between the two
 * methods: preGetToken writes it and requestToken reads it for its payloads.
 */
package com.welronia.yp.onelogin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.geetest.onelogin.OneLoginHelper;
import com.geetest.onelogin.config.OneLoginThemeConfig;
import com.geetest.onelogin.listener.AbstractOneLoginListener;
import com.welronia.yp.onelogin.callback.AbsQPResultCallback;
import com.welronia.yp.onelogin.callback.QPResultCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class OneLoginProviderImpl implements OneLoginProvider{
    /**
     * Used to lazily initialize the SDK in requestToken and to reach PrefsStore.
     */
    Context                    context;
    String                     appId;
    /**
     * Session id from the backend's session start. It starts null, is written by preGetToken on a
     * worker thread, and is read by the success payloads and by the submitToken request.
     */
    String                     cid;
    /**
     * Results from worker threads are posted here, so those caller callbacks run on the handler's
     * thread.
     */
    Handler                    handler;

    OneLoginProviderImpl(Context context, Handler handler, String appId) {
        this.context = context;
        this.handler = handler;
        this.appId = appId;
    }

    // Copy of the operator result without its token, for logging.
    private static String withoutToken(JSONObject result) {
        // Parsing the string form into a new object means that removing "token" leaves the
        // caller's object untouched. This keeps the operator token out of the requestToken log
        // lines. On a parse failure it returns "", and the log line then carries no body.
        try {
            JSONObject copy = new JSONObject(result.toString());
            copy.remove("token");
            return copy.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Refreshes the auth page config, then on a new thread starts a backend session. On success it
     * records the provider app id and the current time in PrefsStore, saves the cid, and asks the
     * SDK to pre-fetch with a timeout of 15000. callback may be null, and every result path checks
     * it before calling. The SDK's result reaches the caller from the SDK's listener, not through
     * handler; only a failed session start is posted.
     */
    @Override
    public final void preGetToken(@Nullable final QPResultCallback callback) {
        FileLogger.logInfo("preGetToken start");
        QPOneLogin.getInstance().updateAuthRegisterViewConfig();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // This is a blocking network call, which is why the whole method body runs on a
                // separate thread.
                final OneLoginHttpClient.HttpResult<JSONObject> preTokenResult = OneLoginHttpClient.startOneGetSession(appId);
                FileLogger.logInfo("preGetToken start result = " + preTokenResult.toString());

                if(preTokenResult.isSuccess()) {
                    final String jyAppId = JsonResults.getProviderAppId(preTokenResult.body);
                    PrefsStore.getInstance(context).putString("KEY_JY_APP_ID", jyAppId);
                    // The update time is stored alongside the app id each time a session starts
                    // successfully.
                    PrefsStore.getInstance(context).putLong("KEY_LAST_UPDATE_JY_APP_ID_TIME", System.currentTimeMillis());
                    cid = preTokenResult.body.optString("cid");
                    FileLogger.logInfo("preGetToken wait for result");
                    OneLoginHelper.with().preGetToken(jyAppId, 15000, new AbstractOneLoginListener() {
                        @Override
                        public void onResult(JSONObject s) {
                            try {
                                FileLogger.logInfo("preGetToken result = " + s.toString());

                                // Only status 200 counts as success. Any other status goes to the
                                // caller as error code -4 merged with the SDK's result. A missing
                                // status makes getInt throw, which lands in the catch below as -1.
                                int status = s.getInt("status");
                                if (status == 200) {
                                    // The success payload starts from the common success JSON and
                                    // adds the SDK's msg, operatorType and status together with
                                    // the session cid.
                                    JSONObject obj = new JSONObject(JsonResults.successJson());
                                    obj.put("msg", s.optString("msg"));
                                    obj.put("operatorType", s.optString("operatorType"));
                                    obj.put("status", status);
                                    obj.put("cid", cid);
                                    if(callback != null)
                                        callback.onSuccess(obj.toString());
                                } else {
                                    if(callback != null)
                                        callback.onFail(JsonResults.mergeErrorJson(-4, s));
                                }
                            } catch (JSONException e) {
                                FileLogger.logError("preGetToken JSONException " + e.toString());
                                if(callback != null)
                                    callback.onFail(JsonResults.errorJson(-1, "preGetToken JSONException " + e.toString()));
                            }
                        }
                    });
                } else {
                    // The caller's error keeps the HTTP result's code and message and names the
                    // failing step.
                    FileLogger.logError("preGetToken start error " + preTokenResult.toString());
                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFail(JsonResults.errorJsonWithMethod(preTokenResult.code, "preGetToken start", preTokenResult.msg));
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Lazily initializes the SDK if needed, then on a worker thread either runs preGetToken first
     * or requests at once. Both paths handle the result the same way. A non-200 status closes the
     * auth page and fails with -5. A 200 status submits the token to the backend, and only a
     * successful submit reaches the caller's onSuccess. UI events from the auth page are forwarded
     * to the callback as they arrive.
     */
    @Override
    public final void requestToken(@NonNull final OneLoginThemeConfig config, @NonNull final AbsQPResultCallback callback) {
        // The SDK is initialized here only when it reports it isn't yet and a context is
        // available.
        if (!OneLoginHelper.with().isInitSuccess() && context != null) {
            OneLoginHelper.with().init(context);
            FileLogger.logInfo("requestToken auto init sdk");
        }

        FileLogger.logInfo("requestToken start");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A token request needs a valid pre-fetched token. If none was fetched or it has
                // expired, preGetToken runs first and the request happens only on its success.
                // Otherwise the token is requested at once.
                if (!OneLoginHelper.with().isPreGetTokenSuccess() ||
                        OneLoginHelper.with().isAccessCodeExpired()) {
                    FileLogger.logInfo("requestToken auto getToken isPreGetToken Success = " + OneLoginHelper.with().isPreGetTokenSuccess() + " isExpired " + OneLoginHelper.with().isAccessCodeExpired());
                    // preGetToken starts its own worker thread, and this callback chains the token
                    // request onto its result.
                    preGetToken(new QPResultCallback() {
                        @Override
                        public void onSuccess(String message) {
                            FileLogger.logInfo("requestToken auto getToken suc");
                            try {
                                FileLogger.logInfo("requestToken wait for result");
                                // The auth page config is refreshed again right before the page is
                                // requested.
                                QPOneLogin.getInstance().updateAuthRegisterViewConfig();
                                OneLoginHelper.with().requestToken(config, new AbstractOneLoginListener() {
                                    @Override
                                    public void onResult(final JSONObject s) {
                                        try {
                                            // The result is logged with its token removed.
                                            FileLogger.logInfo("requestToken result = " + withoutToken(s));

                                            int status = s.getInt("status");
                                            // On success the operator token isn't handed to the
                                            // caller yet; it must first be accepted by the
                                            // backend. obj is only used in the failure log line.
                                            if (status == 200) {
                                                final JSONObject obj = new JSONObject(JsonResults.successJson());
                                                obj.put("msg", s.optString("msg"));
                                                obj.put("operatorType", s.optString("operatorType"));
                                                obj.put("cid", cid);
                                                obj.put("status", status);

                                                // postJson blocks, so the submit gets its own thread
                                                // instead of running inside the SDK's listener.
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Map<String, Object> params = new HashMap<>();
                                                        params.put("cid", cid);
                                                        params.put("token", s.optString("token"));
                                                        params.put("process_id", s.optString("process_id"));
                                                        params.put("provider", "geetest");
                                                        // pparams carries the SDK's whole result object,
                                                        // including the token and process_id that are also
                                                        // sent as top-level fields.
                                                        params.put("pparams", s);
                                                        final OneLoginHttpClient.HttpResult<String> submitTokenResult = OneLoginHttpClient.postJson("api/oneget/submitToken", JsonResults.mapToJson(params));

                                                        // Only code and msg are copied from the String-typed
                                                        // response into a fresh JSONObject-typed result. The
                                                        // response body isn't carried over.
                                                        final OneLoginHttpClient.HttpResult<JSONObject> submitResult = new OneLoginHttpClient.HttpResult<>();
                                                        submitResult.code = submitTokenResult.code;
                                                        submitResult.msg = submitTokenResult.msg;

                                                        handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // On a successful submit the caller receives the
                                                                // SDK's own result with cid added, token included.
                                                                // On failure the caller gets only the submit
                                                                // message.
                                                                if(submitResult.isSuccess()) {
                                                                    try {
                                                                        // If adding cid fails, the error is only logged, and
                                                                        // success is still reported without cid.
                                                                        s.put("cid", cid);
                                                                    } catch (JSONException e) {
                                                                        FileLogger.logError("requestToken submitToken put cid error " + withoutToken(s));
                                                                    }
                                                                    callback.onSuccess(s.toString());
                                                                } else {
                                                                    callback.onFail(submitResult.msg);
                                                                    FileLogger.logError("requestToken submitToken fail result = " + obj.toString());
                                                                }
                                                            }
                                                        });
                                                    }
                                                }).start();
                                            } else {
                                                // On a non-200 status the auth page is closed before
                                                // the caller hears of the failure, so the caller
                                                // doesn't have to dismiss it.
                                                OneLoginHelper.with().dismissAuthActivity();
                                                callback.onFail(JsonResults.mergeErrorJson(-5, s));
                                            }

                                        } catch (JSONException e) {
                                            FileLogger.logError("requestToken JSONException " + e.toString());
                                            callback.onFail(JsonResults.errorJson(-1, "requestToken JSONException"));
                                        }
                                    }

                                    @Override
                                    public void onPrivacyClick(String privacyId, String privacyUrl) {
                                        callback.onPrivacyClick(privacyId, privacyUrl);
                                    }

                                    @Override
                                    public void onPrivacyCheckBoxClick(boolean isCheckBoxSelect) {
                                        callback.onPrivacyCheckBoxClick(isCheckBoxSelect);
                                    }

                                    @Override
                                    public void onAuthWebActivityCreate(Activity webActivity) {
                                        callback.onAuthWebActivityCreate(webActivity);
                                    }

                                    @Override
                                    public void onAuthActivityCreate(Activity authPageActivity) {
                                        callback.onAuthActivityCreate(authPageActivity);
                                    }

                                    @Override
                                    public void onLoginButtonClick() {
                                        callback.onLoginButtonClick();
                                    }
                                });
                            } catch (NullPointerException e) {
                                FileLogger.logError("requestToken NullPointerException = " + e.toString());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFail(JsonResults.errorJson(-1, e.toString()));
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFail(String message) {
                            // The message is already a formatted error JSON from preGetToken and
                            // is passed on unchanged. It is not posted through handler here.
                            FileLogger.logError("requestToken auto getToken fail: message = " + message);
                            callback.onFail(message);
                        }
                    });
                } else {
                    // The pre-fetched token is still valid, so the request is made directly. Its
                    // result handling matches the chained path above.
                    FileLogger.logInfo("requestToken valid then request");
                    try {
                        FileLogger.logInfo("requestToken wait for result");
                        // The auth page config is refreshed before each request, on this path as
                        // on the chained one.
                        QPOneLogin.getInstance().updateAuthRegisterViewConfig();
                        OneLoginHelper.with().requestToken(config, new AbstractOneLoginListener() {
                            @Override
                            public void onResult(final JSONObject s) {
                                try {
                                    // The result is logged without its token.
                                    FileLogger.logInfo("requestToken result = " + withoutToken(s));

                                    int status = s.getInt("status");
                                    // A 200 status still needs the backend to accept the token
                                    // before the caller is told of success.
                                    if (status == 200) {
                                        final JSONObject obj = new JSONObject(JsonResults.successJson());
                                        obj.put("msg", s.optString("msg"));
                                        obj.put("operatorType", s.optString("operatorType"));
                                        obj.put("cid", cid);
                                        obj.put("status", status);

                                        // The submit runs on its own thread because postJson
                                        // blocks.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Map<String, Object> params = new HashMap<>();
                                                params.put("cid", cid);
                                                params.put("token", s.optString("token"));
                                                params.put("process_id", s.optString("process_id"));
                                                params.put("provider", "geetest");
                                                params.put("pparams", s);

                                                // The request body is the params map converted to
                                                // JSON, with the whole SDK result nested under
                                                // pparams.
                                                final OneLoginHttpClient.HttpResult<String> submitTokenResult = OneLoginHttpClient.postJson("api/oneget/submitToken", JsonResults.mapToJson(params));

                                                // Only code and msg are carried into this result;
                                                // the String response body is dropped.
                                                final OneLoginHttpClient.HttpResult<JSONObject> submitResult = new OneLoginHttpClient.HttpResult<>();
                                                submitResult.code = submitTokenResult.code;
                                                submitResult.msg = submitTokenResult.msg;

                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // On success the caller gets the SDK result with cid
                                                        // added. On failure it gets the submit message, and
                                                        // the summary obj is logged.
                                                        if(submitResult.isSuccess()) {
                                                            try {
                                                                s.put("cid", cid);
                                                            } catch (JSONException e) {
                                                                FileLogger.logError("requestToken submitToken put cid error " + withoutToken(s));
                                                            }
                                                            callback.onSuccess(s.toString());
                                                        } else {
                                                            callback.onFail(submitResult.msg);
                                                            FileLogger.logError("requestToken submitToken fail result = " + obj.toString());
                                                        }
                                                    }
                                                });
                                            }
                                        }).start();
                                    } else {
                                        // The auth page is closed on a non-200 status, and error
                                        // -5 is merged with the SDK's result.
                                        OneLoginHelper.with().dismissAuthActivity();
                                        callback.onFail(JsonResults.mergeErrorJson(-5, s));
                                    }

                                } catch (JSONException e) {
                                    FileLogger.logError("requestToken JSONException " + e.toString());
                                    callback.onFail(JsonResults.errorJson(-1, "requestToken JSONException"));
                                }
                            }

                            @Override
                            public void onPrivacyClick(String privacyId, String privacyUrl) {
                                callback.onPrivacyClick(privacyId, privacyUrl);
                            }

                            @Override
                            public void onPrivacyCheckBoxClick(boolean isCheckBoxSelect) {
                                callback.onPrivacyCheckBoxClick(isCheckBoxSelect);
                            }

                            @Override
                            public void onAuthWebActivityCreate(Activity webActivity) {
                                callback.onAuthWebActivityCreate(webActivity);
                            }

                            @Override
                            public void onAuthActivityCreate(Activity authPageActivity) {
                                callback.onAuthActivityCreate(authPageActivity);
                            }

                            @Override
                            public void onLoginButtonClick() {
                                callback.onLoginButtonClick();
                            }
                        });
                    } catch (NullPointerException e) {
                        FileLogger.logError("requestToken NullPointerException = " + e.toString());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFail(JsonResults.errorJson(-1, e.toString()));
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Both cancel and dismissAuthActivity hand off directly to the SDK, with no state kept here.
     */
    @Override
    public final void cancel() {
        OneLoginHelper.with().cancel();
    }

    @Override
    public final void dismissAuthActivity() {
        OneLoginHelper.with().dismissAuthActivity();
    }

    /**
     * Returns a fixed version string that doesn't depend on the underlying SDK's version.
     */
    @Override
    public final String getSDKVersion() {
        return "v1.0.5";
    }
}
