/*
 * Shows the page at the intent's "url" extra in a WebView that fills the activity, titles it with
 * the "name" extra, and then reports the new activity to the listener.
 */
package com.geetest.onelogin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.geetest.onelogin.listener.CallbackDispatcher;

/**
 * The privacy clause's page: the clause's URL in a WebView.
 */
public class OneLoginWebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("name"));
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
        // Dispatched last, once the content view is set.
        CallbackDispatcher.dispatchAuthWebActivityCreate(this);
    }
}
