/*
 * Stand-in for the Unicom carrier SDK (com.unicom.xiaowo.login), a sign-in service that can't be
 * had here: the result callback of UniAuthHelper.
 */
package com.unicom.xiaowo.login;

public interface ResultListener {
    void onResult(String result);
}
