/*
 * Stores string and long values keyed by name. Every write is applied on its own, and getAppId
 * reads back the provider app id that preGetToken saves. The single instance is created lazily on
 * first use.
 */
package com.welronia.yp.onelogin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide singleton over the private prefs file "welronia_onelogin_sp".
 */
class PrefsStore {
    private static PrefsStore instance;

    SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * Double-checked creation under the class lock. Only the first call's context is used; later
     * calls ignore their argument.
     */
    public static PrefsStore getInstance(Context context) {
        if (instance == null) {
            synchronized (PrefsStore.class) {
                if(instance == null) {
                    instance = new PrefsStore(context);
                }
            }
        }
        return instance;
    }

    private PrefsStore(Context context) {
        prefs = context.getSharedPreferences("welronia_onelogin_sp", Context.MODE_PRIVATE);
    }

    /**
     * Returns "" until a provider app id has been stored.
     */
    public final String getAppId() {
        return getString("KEY_JY_APP_ID", "");
    }

    /**
     * apply() updates the in-memory prefs at once and writes to disk in the background, so a
     * getString right after already sees the new value.
     */
    public final void putString(final String key, final String value) {
        editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public final String getString(final String key, final String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * Each call opens its own editor and applies it, so a put never waits for an earlier one.
     */
    public final void putLong(final String key, final long value) {
        editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }
}
