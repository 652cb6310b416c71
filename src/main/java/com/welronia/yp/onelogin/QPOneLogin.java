/*
 * Singleton entry point for one-tap login and SMS verification. init stores the app context, the
 * captcha id, a main-thread Handler and the shared HTTP headers, then makes sure a provider app id
 * is cached in PrefsStore, fetching it on a worker thread when it is missing or older than five
 * minutes. preGetToken, requestToken, getSendCode and login each go through ensureInitialized
 * first, which reruns init when PrefsStore.getAppId() is empty. Busy flags reject overlapping
 * pre-fetch and token calls, and background results are posted back through mainHandler.
 */
package com.welronia.yp.onelogin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.cmic.sso.sdk.AuthRegisterViewConfig;
import com.geetest.onelogin.OneLoginHelper;
import com.geetest.onelogin.config.OneLoginThemeConfig;
import com.welronia.yp.onelogin.callback.AbsQPResultCallback;
import com.welronia.yp.onelogin.callback.QPResultCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class QPOneLogin {

    private static QPOneLogin instance;
    /**
     * Static, and applied to OneLoginHelper on every init and setLogEnable call.
     */
    public static boolean logEnabled = false;

    /**
     * True while the provider app id fetch runs; init calls made meanwhile chain onto initCallback
     * instead of starting a second fetch.
     */
    private boolean initializing;
    /**
     * Written and read from init and from the runnables posted to mainHandler.
     */
    private QPResultCallback initCallback;
    private OneLoginProvider provider;

    /**
     * Set when a token request is handed to the provider; cleared by its onSuccess or onFail, by
     * dismissAuthActivity and by cancel.
     */
    private boolean tokenRequesting;
    private boolean preGetTokenRunning;
    /**
     * Null until init runs; SmsCodeCallback and SmsVerifyCallback post their results through it.
     */
    Handler mainHandler;
    Context appContext;

    /**
     * Empty or null means init was never called, which ensureInitialized reports as code -2.
     */
    String captchaId;

    private QPOneLogin() {
    }

    /**
     * The second null check inside the lock stops two racing threads from each creating an
     * instance.
     */
    public static QPOneLogin getInstance() {
        if (null == instance) {
            synchronized (QPOneLogin.class) {
                if (null == instance) {
                    instance = new QPOneLogin();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化一键登录
     *
     * @param context 上下文
     * @param captcha 验证码id
     * @param callback 结果回调
     */
    public void init(final Context context, final String captcha, @NonNull final QPResultCallback callback) {
        OneLoginHelper.with().setLogEnable(logEnabled);
        // Keeps the application context, not the passed one, since it outlives this call and is
        // used to start activities later.
        this.appContext = context.getApplicationContext();
        this.captchaId = captcha;
        mainHandler = new Handler(Looper.getMainLooper());
        OneLoginHelper.with().init(context);

        PrefsStore prefsStore = PrefsStore.getInstance(context);
        // The client id is generated once, as a UUID with its dashes removed (32 hex chars), and
        // reused on later launches through PrefsStore.
        String clientId = prefsStore.getString("KEY_STRING_CLIENT_ID", "");
        if (TextUtils.isEmpty(clientId)) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefsStore.putString("KEY_STRING_CLIENT_ID", clientId);
        }
        prefsStore.putString("KEY_STRING_APP_ID", captcha);
        // Created only if absent here; a successful init path replaces it with a new instance.
        if (provider == null) {
            provider = new OneLoginProviderImpl(context, mainHandler, captcha);
        }

        // Built only on the first init; later calls reuse the map unchanged, including the first
        // x-captcha-id.
        if (OneLoginHttpClient.commonHeaders == null) {
            OneLoginHttpClient.commonHeaders = new HashMap<>();
            String userAgent = SdkUtils.getUserAgent() + "/ExampleOneLoginSDK/v1.0.5";
            OneLoginHttpClient.commonHeaders.put("User-Agent", userAgent);
            OneLoginHttpClient.commonHeaders.put("x-client-id", clientId);
            OneLoginHttpClient.commonHeaders.put("x-app-info", SdkUtils.getCookieString(context));
            OneLoginHttpClient.commonHeaders.put("x-captcha-id", captcha);
        }
        final Map<String, String> headers = OneLoginHttpClient.commonHeaders;
        // 有定位权限时监听网络定位，并在后台线程更新请求头
        try {
            int fineLocation = ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            int coarseLocation = ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            // Both fine and coarse permission must be granted, or location is skipped.
            if (fineLocation == PackageManager.PERMISSION_GRANTED && coarseLocation == PackageManager.PERMISSION_GRANTED) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                new Criteria().setAccuracy(Criteria.ACCURACY_FINE);
                SdkUtils.locationProvider = LocationManager.NETWORK_PROVIDER;
                if (!TextUtils.isEmpty(SdkUtils.locationProvider)) {
                    // The listener is created once and reused on later init calls.
                    if (SdkUtils.locationListener == null) {
                        SdkUtils.locationListener = new SdkUtils.OneShotLocationListener(locationManager);
                    }
                    locationManager.requestLocationUpdates(SdkUtils.locationProvider, 0L, 0.0F, SdkUtils.locationListener);
                    new Thread(new SdkUtils.LocationHeaderTask(locationManager, headers)).start();
                }
            }
        } catch (Exception e) {
            FileLogger.logError("updateLocationHeader e = " + e.toString());
        }

        String appId = PrefsStore.getInstance(context).getString("KEY_JY_APP_ID", "");
        long updateTime = PrefsStore.getInstance(context).prefs.getLong("KEY_LAST_UPDATE_JY_APP_ID_TIME", 0L);

        // 如果至上次调用getProviderAppId方法到距离当前时间超过300秒（5分钟），需要重新getProviderAppId
        if (System.currentTimeMillis() - updateTime >= 300000) {
            appId = "";
        }

        // A fresh cached id completes synchronously on the caller's thread, with no network call.
        if (!TextUtils.isEmpty(appId)) { // 直接进行配置设定
            initializing = false;
            provider = new OneLoginProviderImpl(context, mainHandler, captcha);
            callback.onSuccess(JsonResults.successJson());
            return;
        }
        // Example: calls A, B and C during one fetch make initCallback wrap(wrap(A, B), C), so
        // completion notifies A, then B, then C.
        if (initializing) {
            // A call made while the fetch runs gets its answer too.
            final QPResultCallback earlier = initCallback;
            initCallback = new QPResultCallback() {
                @Override
                public void onSuccess(String result) {
                    earlier.onSuccess(result);
                    callback.onSuccess(result);
                }

                @Override
                public void onFail(String result) {
                    earlier.onFail(result);
                    callback.onFail(result);
                }
            };
            return;
        }
        // Set before the thread starts, so any init call made meanwhile takes the chaining branch.
        initializing = true;
        initCallback = callback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Network work runs here; every outcome is posted to the main thread, where
                // initializing and initCallback are updated.
                final OneLoginHttpClient.HttpResult<JSONObject> sessionStart = OneLoginHttpClient.startOneGetSession(captcha);
                if (!sessionStart.isSuccess()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            initializing = false;
                            // Passes the raw msg (error body or exception text), not a JSON status
                            // string.
                            initCallback.onFail(sessionStart.msg);
                        }
                    });
                    return;
                }
                String providerAppId = JsonResults.getProviderAppId(sessionStart.body);
                // Saved with the current time even when empty; an empty id still triggers a fetch
                // on the next init because of the isEmpty check.
                PrefsStore.getInstance(context).putString("KEY_JY_APP_ID", providerAppId);
                PrefsStore.getInstance(context).putLong("KEY_LAST_UPDATE_JY_APP_ID_TIME", System.currentTimeMillis());
                if (!TextUtils.isEmpty(providerAppId)) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            initializing = false;
                            provider = new OneLoginProviderImpl(context, mainHandler, captcha);
                            initCallback.onSuccess(JsonResults.successJson());
                        }
                    });
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            initializing = false;
                            initCallback.onFail(JsonResults.errorJson(-1, "init error " + sessionStart.msg));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 预取号
     *
     * @param callback 结果回调
     */
    public void preGetToken(@Nullable final QPResultCallback callback) {
        // The busy check runs only after init succeeds. A second call while one is running gets
        // errorJson(-6, "preGetToken busy"). A null callback skips notifications, but the flag is
        // still set and cleared.
        ensureInitialized(new QPResultCallback() {
            @Override
            public void onSuccess(String result) {
                if (!preGetTokenRunning) {
                    preGetTokenRunning = true;
                    provider.preGetToken(new QPResultCallback() {
                        @Override
                        public void onSuccess(String result) {
                            if (callback != null) {
                                callback.onSuccess(result);
                            }
                            preGetTokenRunning = false;
                        }

                        @Override
                        public void onFail(String result) {
                            if (callback != null) {
                                callback.onFail(result);
                            }
                            preGetTokenRunning = false;
                        }
                    });
                    return;
                }
                if (callback != null) {
                    callback.onFail(JsonResults.errorJson(-6, "preGetToken busy"));
                }
            }

            @Override
            public void onFail(String result) {
                if (callback != null) {
                    callback.onFail(result);
                }
            }
        });
    }

    /**
     * 一键登录请求token
     */
    public void requestToken(@NonNull final OneLoginThemeConfig config, @NonNull final AbsQPResultCallback callback) {
        // Works like preGetToken, but the callback is required. The privacy, activity and button
        // events are forwarded without touching tokenRequesting; only onSuccess and onFail clear
        // it.
        ensureInitialized(new QPResultCallback() {
            @Override
            public void onSuccess(String result) {
                if (!tokenRequesting) {
                    tokenRequesting = true;
                    provider.requestToken(config, new AbsQPResultCallback() {
                        @Override
                        public void onSuccess(String result) {
                            callback.onSuccess(result);
                            tokenRequesting = false;
                        }

                        @Override
                        public void onFail(String result) {
                            callback.onFail(result);
                            tokenRequesting = false;
                        }

                        @Override
                        public void onPrivacyClick(String privacyName, String privacyUrl) {
                            callback.onPrivacyClick(privacyName, privacyUrl);
                        }

                        @Override
                        public void onPrivacyCheckBoxClick(boolean isChecked) {
                            callback.onPrivacyCheckBoxClick(isChecked);
                        }

                        @Override
                        public void onAuthWebActivityCreate(Activity activity) {
                            callback.onAuthWebActivityCreate(activity);
                        }

                        @Override
                        public void onAuthActivityCreate(Activity activity) {
                            callback.onAuthActivityCreate(activity);
                        }

                        @Override
                        public void onLoginButtonClick() {
                            callback.onLoginButtonClick();
                        }
                    });
                    return;
                }
                callback.onFail(JsonResults.errorJson(-6, "requestToken busy"));
            }

            @Override
            public void onFail(String result) {
                callback.onFail(result);
            }
        });
    }

    /**
     * Clears tokenRequesting itself, so requestToken is accepted again afterwards.
     */
    public void dismissAuthActivity() {
        provider.dismissAuthActivity();
        tokenRequesting = false;
    }

    /**
     * Holds at most one custom view registration, stored under two fixed keys.
     */
    private Map<String, Object> authRegisterViewConfigs = new HashMap<>();

    /**
     * 添加授权页自定义控件
     *
     * @param configId 控件注册id
     * @param config   自定义控件
     */
    public void addOneLoginRegisterViewConfig(@NonNull String configId, @NonNull AuthRegisterViewConfig config) {
        // Cleared first, so only the latest registration is kept.
        authRegisterViewConfigs.clear();
        authRegisterViewConfigs.put("KEY_AUTH_REGISTER_VIEW_CONFIG_ID", configId);
        authRegisterViewConfigs.put("KEY_AUTH_REGISTER_VIEW_CONFIG", config);
    }

    /**
     * Applies the stored view to OneLoginHelper only when both the id and the config are present;
     * after cancel, nothing is applied.
     */
    final void updateAuthRegisterViewConfig() {
        String configId = (String) authRegisterViewConfigs.get("KEY_AUTH_REGISTER_VIEW_CONFIG_ID");
        AuthRegisterViewConfig config = (AuthRegisterViewConfig) authRegisterViewConfigs.get("KEY_AUTH_REGISTER_VIEW_CONFIG");
        if (null != configId && null != config) {
            OneLoginHelper.with().addOneLoginRegisterViewConfig(configId, config);
            FileLogger.logInfo("updateAuthRegisterViewConfig");
        }
    }

    /**
     * Besides cancelling the provider, resets both busy flags, the registered custom view and the
     * SMS lifecycle callbacks.
     */
    public void cancel() {
        provider.cancel();
        preGetTokenRunning = false;
        tokenRequesting = false;
        authRegisterViewConfigs.clear();
        smsLifecycleCallbacks = null;
    }

    public String getSDKVersion() {
        return provider.getSDKVersion();
    }

    public void setLogEnable(boolean isEnable) {
        logEnabled = isEnable;
        OneLoginHelper.with().setLogEnable(logEnabled);
    }

    QPResultCallback smsCallback;

    public void getSendCode(String phone, @NonNull QPResultCallback callback) {
        // SmsVerifyCallback sends the code request only after ensureInitialized reports success.
        ensureInitialized(new SmsVerifyCallback(this, phone, callback));
    }

    public void login(String cid, String code, @NonNull QPResultCallback callback) {
        ensureInitialized(new SmsCodeCallback(this, cid, code, callback));
    }

    /**
     * Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK; appContext
     * is set by init.
     */
    public void requestSmsToken(@NonNull final QPResultCallback callback) {
        smsCallback = callback;
        Intent intent = new Intent(appContext, ActivityYunpianSMSVerification.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    Application.ActivityLifecycleCallbacks smsLifecycleCallbacks;

    public void registerSmsAuthActivityLifecycleCallback(Application.ActivityLifecycleCallbacks callbacks) {
        smsLifecycleCallbacks = callbacks;
    }

    /**
     * Has three outcomes. With no captchaId it fails with the -2 JSON. With an empty app id in
     * PrefsStore it reruns init with the stored context and captcha, passing init's success result
     * through and replacing any failure with the -3 JSON. Otherwise it calls onSuccess("") at once
     * on the caller's thread.
     */
    final void ensureInitialized(@NonNull final QPResultCallback callback) {
        if (TextUtils.isEmpty(captchaId)) {
            FileLogger.logError(JsonResults.errorJsonFromCode(-2));
            callback.onFail(JsonResults.errorJsonFromCode(-2));
            return;
        }
        if (TextUtils.isEmpty(PrefsStore.getInstance(appContext).getAppId())) {
            init(appContext, captchaId, new QPResultCallback() {
                @Override
                public void onSuccess(String result) {
                    callback.onSuccess(result);
                }

                @Override
                public void onFail(String result) {
                    FileLogger.logError(JsonResults.errorJsonFromCode(-3));
                    callback.onFail(JsonResults.errorJsonFromCode(-3));
                }
            });
        } else {
            callback.onSuccess("");
        }
    }
}
