/*
 * Stand-in for the China Mobile carrier SDK (com.cmic.sso.sdk), a sign-in service that can't be
 * had here: a view the app adds to the auth page, with the callback of its clicks.
 */
package com.cmic.sso.sdk;

import android.content.Context;
import android.view.View;

public class AuthRegisterViewConfig {
    private final View view;
    private final CustomInterface customInterface;

    public AuthRegisterViewConfig(View view, CustomInterface customInterface) {
        this.view = view;
        this.customInterface = customInterface;
    }

    public View getView() {
        return view;
    }

    public CustomInterface getCustomInterface() {
        return customInterface;
    }

    public interface CustomInterface {
        void onClick(Context context);
    }
}
