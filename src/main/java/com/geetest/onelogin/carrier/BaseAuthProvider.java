package com.geetest.onelogin.carrier;

import android.content.Context;

import com.geetest.onelogin.config.AuthConfig;

import java.util.concurrent.ScheduledExecutorService;

/**
 * One carrier's pre-fetch and token request. Results go to CallbackDispatcher; scheduler is the
 * flow's timeout timer (null when no timer runs).
 */
public abstract class BaseAuthProvider {
    protected Context context;
    protected ScheduledExecutorService scheduler;
    protected AuthConfig config;

    public BaseAuthProvider(Context context, ScheduledExecutorService scheduler, AuthConfig config) {
        this.context = context;
        this.scheduler = scheduler;
        this.config = config;
    }

    public abstract void preLogin();

    public abstract void requestToken();

    public abstract void cleanup();
}
