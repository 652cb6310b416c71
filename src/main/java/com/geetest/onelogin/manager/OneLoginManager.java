/*
 * Keeps process-wide state: the app context, the listener, and a StateManager whose flags mark the
 * pre-fetch and token steps as complete.
 */
package com.geetest.onelogin.manager;

import android.content.Context;

import com.geetest.onelogin.listener.AbstractOneLoginListener;

/**
 * Holds the app context, the current flow's listener and the flow's completion flags.
 */
public class OneLoginManager {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final OneLoginManager instance = new OneLoginManager();

    private final StateManager stateManager = new StateManager();
    private Context context;
    /**
     * One listener for the whole process; setting a new one replaces the previous flow's listener.
     */
    private AbstractOneLoginListener callback;

    public static OneLoginManager getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public AbstractOneLoginListener getCallback() {
        return callback;
    }

    public void setCallback(AbstractOneLoginListener callback) {
        this.callback = callback;
    }

    public StateManager getStateManager() {
        return stateManager;
    }

    public static class StateManager {
        /**
         * Volatile, so a flag written on a worker thread is seen by other threads.
         */
        private volatile boolean preGetTokenComplete;
        private volatile boolean requestTokenComplete;

        public void setPreGetTokenComplete(boolean complete) {
            preGetTokenComplete = complete;
        }

        public void setRequestTokenComplete(boolean complete) {
            requestTokenComplete = complete;
        }
    }
}
