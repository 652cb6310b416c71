package com.geetest.onelogin.utils;

/**
 * Holds the callback of the auth page that is open, if any.
 */
public class CallbackManager {
    private static final CallbackManager instance = new CallbackManager();

    private volatile Callback callback;

    public static CallbackManager getInstance() {
        return instance;
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * What the open auth page does when the flow releases or dismisses it.
     */
    public interface Callback {
        void release();

        void dismissAuthPage();
    }
}
