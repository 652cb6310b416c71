package com.welronia.yp.onelogin.callback;

/**
 * Result callback of the QPOneLogin calls. Both methods receive a JSON string.
 */
public interface QPResultCallback {
    void onSuccess(String result);

    void onFail(String result);
}
