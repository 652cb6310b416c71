package com.geetest.onelogin;

import android.content.Context;

import com.cmic.sso.sdk.AuthRegisterViewConfig;
import com.geetest.onelogin.config.AuthConfig;
import com.geetest.onelogin.config.OneLoginThemeConfig;
import com.geetest.onelogin.flow.LoginDispatcher;
import com.geetest.onelogin.flow.LoginManager;
import com.geetest.onelogin.listener.AbstractOneLoginListener;
import com.geetest.onelogin.listener.CallbackDispatcher;
import com.geetest.onelogin.manager.OneLoginManager;
import com.geetest.onelogin.utils.SdkLogger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Entry of the one-click login SDK: pre-fetches the number through the SIM's carrier, then shows
 * the auth page that requests the token. One flow runs at a time; its state is in the AuthConfig.
 */
public class OneLoginHelper {
    private static final OneLoginHelper instance = new OneLoginHelper();

    private final Map<String, AuthRegisterViewConfig> registerViewConfigs = new LinkedHashMap<>();
    private volatile boolean initSuccess;
    private volatile AuthConfig config;
    private LoginManager loginManager;
    private LoginDispatcher loginDispatcher;

    public static OneLoginHelper with() {
        return instance;
    }

    public void setLogEnable(boolean enable) {
        SdkLogger.setEnabled(enable);
    }

    public void init(Context context) {
        OneLoginManager.getInstance().setContext(context.getApplicationContext());
        initSuccess = true;
    }

    public boolean isInitSuccess() {
        return initSuccess;
    }

    /**
     * The auth page shows each registered view; a view registered again under its id is replaced.
     */
    public void addOneLoginRegisterViewConfig(String id, AuthRegisterViewConfig viewConfig) {
        registerViewConfigs.put(id, viewConfig);
    }

    public Map<String, AuthRegisterViewConfig> getRegisterViewConfigs() {
        return registerViewConfigs;
    }

    /**
     * Starts a new flow: the checks, the API server's credentials and the carrier's pre-fetch.
     */
    public void preGetToken(String appId, int timeoutMs, AbstractOneLoginListener listener) {
        AuthConfig newConfig = new AuthConfig();
        newConfig.setCustomId(appId);
        newConfig.setSdkTimeout(timeoutMs);
        config = newConfig;
        OneLoginManager.getInstance().setCallback(listener);
        loginManager = new LoginManager(OneLoginManager.getInstance().getContext(), newConfig);
        loginManager.start();
    }

    public boolean isPreGetTokenSuccess() {
        return config != null && config.isPreTokenSuccess();
    }

    public boolean isAccessCodeExpired() {
        return config == null || config.isAccessCodeExpired();
    }

    /**
     * Shows the auth page of the pre-fetched flow; without one, the listener gets PRE_TOKEN_FAILED.
     */
    public void requestToken(OneLoginThemeConfig themeConfig, AbstractOneLoginListener listener) {
        if (config == null) {
            config = new AuthConfig();
        }
        config.setThemeConfig(themeConfig);
        OneLoginManager.getInstance().setCallback(listener);
        loginDispatcher = new LoginDispatcher(OneLoginManager.getInstance().getContext(), config);
        loginDispatcher.login(false);
    }

    public AuthConfig getAuthConfig() {
        return config;
    }

    public LoginDispatcher getLoginDispatcher() {
        return loginDispatcher;
    }

    public void dismissAuthActivity() {
        CallbackDispatcher.dismissAuthPage();
    }

    /**
     * The running flow delivers no more results.
     */
    public void cancel() {
        if (config != null) {
            config.setCanceled(true);
        }
        if (loginManager != null) {
            loginManager.stop();
        }
        if (loginDispatcher != null) {
            loginDispatcher.cancel();
        }
    }
}
