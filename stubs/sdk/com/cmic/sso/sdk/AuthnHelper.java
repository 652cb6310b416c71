/*
 * Stand-in for the China Mobile carrier SDK (com.cmic.sso.sdk), a sign-in service that can't be
 * had here. It answers in the JSON shapes CmccAuth parses: the masked number comes from the
 * device's line number, an access code is issued for it and exchanged once for a token. An empty
 * app id or key, a device without a line number and an unknown access code are refused.
 */
package com.cmic.sso.sdk;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthnHelper {
    private static AuthnHelper instance;

    private final Context context;
    private final Set<String> accessCodes = ConcurrentHashMap.newKeySet();

    private AuthnHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AuthnHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AuthnHelper(context);
        }
        return instance;
    }

    /**
     * Nothing here goes over a network, so the timeout is only kept by the real SDK.
     */
    public void getPhoneInfo(String appId, String appKey, int timeoutMs, TokenListener listener) {
        String line = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            listener.onGetTokenComplete(answer("1", "appId or appKey is empty"));
        } else if (line == null || line.length() < 7) {
            listener.onGetTokenComplete(answer("2", "no line number"));
        } else {
            String accessCode = UUID.randomUUID().toString().replace("-", "");
            accessCodes.add(accessCode);
            String mobile = line.substring(0, 3) + "****" + line.substring(line.length() - 4);
            listener.onGetTokenComplete(answer("0", "success", "accessCode", accessCode, "mobile", mobile));
        }
    }

    public void getToken(String appId, String appKey, String accessCode, TokenListener listener) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            listener.onGetTokenComplete(answer("1", "appId or appKey is empty"));
        } else if (!accessCodes.remove(accessCode)) {
            listener.onGetTokenComplete(answer("3", "unknown access code"));
        } else {
            listener.onGetTokenComplete(answer("0", "success", "token", UUID.randomUUID().toString().replace("-", "")));
        }
    }

    private static JSONObject answer(String code, String desc, String... fields) {
        JSONObject result = new JSONObject();
        try {
            result.put("resultCode", code).put("desc", desc);
            for (int i = 0; i < fields.length; i += 2) {
                result.put(fields[i], fields[i + 1]);
            }
        } catch (JSONException ignored) {
        }
        return result;
    }
}
