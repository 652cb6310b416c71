package com.welronia.yp.onelogin.callback;

import android.app.Activity;

/**
 * Result callback of requestToken, with the auth page's events. The events do nothing unless the
 * app overrides them.
 */
public abstract class AbsQPResultCallback implements QPResultCallback {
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
