/*
 * Stand-in for the Unicom carrier SDK (com.unicom.xiaowo.login), a sign-in service that can't be
 * had here. It answers in the JSON shapes UniAuthProvider parses: the masked number comes from the
 * device's line number, an access code is issued for it and exchanged once for a token. An empty
 * app id or key, a device without a line number and an unknown access code are refused.
 */
package com.unicom.xiaowo.login;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class UniAuthHelper {
    private static UniAuthHelper instance;

    private final Context context;
    private final Set<String> accessCodes = ConcurrentHashMap.newKeySet();
    private TraceLogger logger;

    private UniAuthHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UniAuthHelper getInstance(Context context) {
        if (instance == null) {
            instance = new UniAuthHelper(context);
        }
        return instance;
    }

    /**
     * Nothing here goes over a network, so the timeouts are only kept by the real SDK.
     */
    public void init(int connTimeout, int readTimeout, int totalTimeout, TraceLogger logger) {
        this.logger = logger;
    }

    public void getLoginPhone(String appId, String appKey, ResultListener listener) {
        String line = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            listener.onResult(answer(1, "appId or appKey is empty"));
        } else if (line == null || line.length() < 7) {
            listener.onResult(answer(2, "no line number"));
        } else {
            String accessCode = UUID.randomUUID().toString().replace("-", "");
            accessCodes.add(accessCode);
            String mobile = line.substring(0, 3) + "****" + line.substring(line.length() - 4);
            listener.onResult(answer(0, "success", "accessCode", accessCode, "mobile", mobile));
        }
    }

    public void getLoginToken(String appId, String appKey, String accessCode, ResultListener listener) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            listener.onResult(answer(1, "appId or appKey is empty"));
        } else if (!accessCodes.remove(accessCode)) {
            listener.onResult(answer(3, "unknown access code"));
        } else {
            listener.onResult(answer(0, "success", "access_token", UUID.randomUUID().toString().replace("-", "")));
        }
    }

    private String answer(int code, String msg, String... data) {
        JSONObject result = new JSONObject();
        try {
            result.put("resultCode", code).put("resultMsg", msg);
            if (code == 0) {
                JSONObject resultData = new JSONObject();
                for (int i = 0; i < data.length; i += 2) {
                    resultData.put(data[i], data[i + 1]);
                }
                result.put("resultData", resultData);
            }
        } catch (JSONException ignored) {
        }
        if (logger != null) {
            logger.info("UniAuthHelper", result.toString());
        }
        return result.toString();
    }
}
