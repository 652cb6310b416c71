package com.geetest.onelogin.listener;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Receives a flow's result and the auth page's events. The events do nothing unless overridden.
 */
public abstract class AbstractOneLoginListener {
    public abstract void onResult(JSONObject result);

    public void onPrivacyClick(String name, String url) {
    }

    public void onPrivacyCheckBoxClick(boolean checked) {
    }

    public void onAuthWebActivityCreate(Activity activity) {
    }

    public void onAuthActivityCreate(Activity activity) {
    }

    public void onLoginButtonClick() {
    }
}
