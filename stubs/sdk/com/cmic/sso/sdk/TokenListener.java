/*
 * Stand-in for the China Mobile carrier SDK (com.cmic.sso.sdk), a sign-in service that can't be
 * had here: the result callback of AuthnHelper.
 */
package com.cmic.sso.sdk;

import org.json.JSONObject;

public interface TokenListener {
    void onGetTokenComplete(JSONObject result);
}
