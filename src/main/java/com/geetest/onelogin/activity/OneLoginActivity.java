/*
 * Builds the auth page in code from the current OneLoginHelper flow. The number and theme come
 * from its AuthConfig and the login action from its LoginDispatcher, all read once in onCreate.
 * The button, checkbox and clause report through CallbackDispatcher, the clause opens
 * OneLoginWebActivity with the privacy URL and name, and back sends USER_CANCEL. The page
 * registers with CallbackManager so dismissAuthPage can finish it, and on destroy it gives up that
 * slot unless a newer page holds it.
 */
package com.geetest.onelogin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cmic.sso.sdk.AuthRegisterViewConfig;
import com.geetest.onelogin.OneLoginHelper;
import com.geetest.onelogin.config.OneLoginThemeConfig;
import com.geetest.onelogin.constant.ErrorCode;
import com.geetest.onelogin.flow.LoginDispatcher;
import com.geetest.onelogin.listener.CallbackDispatcher;
import com.geetest.onelogin.listener.result.ResultBuilder;
import com.geetest.onelogin.utils.CallbackManager;

/**
 * The auth page: the pre-fetched (masked) number, the login button, the privacy checkbox and
 * clause, and the views the app registered. Login requests the token only with the box checked.
 */
public class OneLoginActivity extends Activity implements CallbackManager.Callback {
    /**
     * Taken at creation, so the page keeps the dispatcher of the requestToken call that started
     * it, even if a later call replaces the helper's.
     */
    private LoginDispatcher loginDispatcher;
    /**
     * A field because the login button's listener reads it, and that listener is set before the
     * box is created.
     */
    private CheckBox privacyCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // OneLoginHelper.requestToken sets a config before it dispatches, so getAuthConfig is
        // non-null for a page it started.
        loginDispatcher = OneLoginHelper.with().getLoginDispatcher();
        final OneLoginThemeConfig themeConfig = OneLoginHelper.with().getAuthConfig().getThemeConfig();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(48, 48, 48, 48);
        TextView numberView = new TextView(this);
        numberView.setTextSize(24);
        numberView.setText(OneLoginHelper.with().getAuthConfig().getNumber());
        root.addView(numberView);

        Button loginButton = new Button(this);
        loginButton.setText("One-click login");
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is reported even when the box is unchecked and login goes no further.
                CallbackDispatcher.dispatchLoginButtonClick();
                if (!privacyCheckBox.isChecked()) {
                    Toast.makeText(OneLoginActivity.this, "Please agree to " + themeConfig.getPrivacyName() + " first", Toast.LENGTH_SHORT).show();
                    return;
                }
                loginDispatcher.login(true);
            }
        });
        root.addView(loginButton);

        privacyCheckBox = new CheckBox(this);
        privacyCheckBox.setText("I have read and agree to");
        privacyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CallbackDispatcher.dispatchPrivacyCheckBoxClick(isChecked);
            }
        });
        root.addView(privacyCheckBox);

        TextView clauseView = new TextView(this);
        clauseView.setText(themeConfig.getPrivacyName());
        clauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallbackDispatcher.dispatchPrivacyClick(themeConfig.getPrivacyName(), themeConfig.getPrivacyUrl());
                Intent intent = new Intent(OneLoginActivity.this, OneLoginWebActivity.class);
                intent.putExtra("url", themeConfig.getPrivacyUrl());
                intent.putExtra("name", themeConfig.getPrivacyName());
                startActivity(intent);
            }
        });
        root.addView(clauseView);

        // A view shown on an earlier page is taken off it first.
        for (final AuthRegisterViewConfig viewConfig : OneLoginHelper.with().getRegisterViewConfigs().values()) {
            View view = viewConfig.getView();
            // A View can have only one parent; adding it again without removing it first would
            // throw IllegalStateException.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            // Each creation replaces any click listener the view had, routing clicks to its
            // CustomInterface with this page as the context.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewConfig.getCustomInterface().onClick(OneLoginActivity.this);
                }
            });
            root.addView(view);
        }
        setContentView(root);

        // Registered before the create callback, so the page is already in CallbackManager when
        // listeners hear of it.
        CallbackManager.getInstance().setCallback(this);
        CallbackDispatcher.dispatchAuthActivityCreate(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed finishes the page first; the cancel result then goes out through the
        // dispatcher.
        loginDispatcher.sendResult(ResultBuilder.buildMessage("User cancels login"), ErrorCode.USER_CANCEL);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        release();
    }

    /**
     * Leaves CallbackManager, unless a newer page has taken its place.
     */
    @Override
    public void release() {
        // Without the identity check, an old page destroyed after a new one was created would
        // clear the new page's registration.
        if (CallbackManager.getInstance().getCallback() == this) {
            CallbackManager.getInstance().setCallback(null);
        }
    }

    @Override
    public void dismissAuthPage() {
        finish();
    }
}
