/*
 * Builds the JSON strings handed to result callbacks and turns request parameter maps into
 * JSONObject payloads. mapToJson and toJsonValue call each other to convert nested maps,
 * collections and arrays. getProviderAppId pulls the provider app id out of a session-start reply.
 * The status builders produce a "msg" and "status" pair; errorJson, errorJsonWithMethod and
 * mergeErrorJson add "errorCode", and mergeErrorJson and errorJsonFromCode take their text from
 * ErrorMessages.
 */
package com.welronia.yp.onelogin;

import android.text.TextUtils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to gain some helper and general JSON functionality
 */
final class JsonResults {

    /**
     * Returns the "appId" of the first "providers" entry whose "name" matches the fixed string, or
     * "" when none matches. A null jsonObject or a missing "providers" array throws inside the
     * try, which is swallowed, so it also yields "".
     */
    static String getProviderAppId(JSONObject jsonObject) {
        try {
            final JSONArray providers = jsonObject.optJSONArray("providers");
            // Entries are checked in array order, so with duplicate names the earliest one wins.
            for (int i = 0; i < providers.length(); i++) {
                JSONObject val = providers.getJSONObject(i);
                final String providerName = val.optString("name");
                final String providerAppId = val.optString("appId");
                if (TextUtils.equals(providerName, "geetest")) {
                    return providerAppId;
                }
            }
            return "";
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Every key must be a String: a null key throws NullPointerException out of this method, and a
     * non-String key fails the cast. An entry whose put throws is skipped silently. A value
     * converted to null is dropped, because org.json put with a null value removes the key.
     */
    static JSONObject mapToJson(Map map) {
        JSONObject json = new JSONObject();
        for (Object o : map.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            String key = (String) e.getKey();
            if (key == null) {
                throw new NullPointerException("key == null");
            }
            try {
                json.put(key, toJsonValue(e.getValue()));
            } catch (Exception ignored) {
            }
        }
        return json;
    }

    /**
     * Returns JSON arrays and objects unchanged and recurses into collections, arrays and maps.
     * Boxed primitives and Strings pass through. Other java.* types become their toString, so a
     * java.util.Date becomes its date text. Anything else, or any exception during conversion,
     * yields null.
     */
    private static Object toJsonValue(Object value) {
        if (value == null) {
            return null;
        }

        if ((value instanceof JSONArray)) {
            return value;
        }
        if ((value instanceof JSONObject)) {
            return value;
        }

        try {
            // Null elements stay as null entries in the array, because JSONArray.put appends
            // whatever toJsonValue returns.
            if ((value instanceof Collection)) {
                Collection<?> coll = (Collection) value;
                JSONArray jsonArray = new JSONArray();
                if (coll != null) {
                    for (Object o: coll) {
                        jsonArray.put(toJsonValue(o));
                    }
                }
                return jsonArray;
            }
            // Checked before Map so that primitive arrays such as int[] are boxed element by
            // element through reflection.
            if (value.getClass().isArray()) {
                return arrayToJson(value);
            }
            if ((value instanceof Map)) {
                return mapToJson((Map) value);
            }
            if ((value instanceof Boolean)) {
                return value;
            }
            if ((value instanceof Byte)) {
                return value;
            }
            if ((value instanceof Character)) {
                return value;
            }
            if ((value instanceof Double)) {
                return value;
            }
            if ((value instanceof Float)) {
                return value;
            }
            if ((value instanceof Integer)) {
                return value;
            }
            if ((value instanceof Long)) {
                return value;
            }
            if ((value instanceof Short)) {
                return value;
            }
            if ((value instanceof String)) {
                return value;
            }
            if (value.getClass().getPackage().getName().startsWith("java.")) {
                return value.toString();
            }
            return null;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * The isArray guard never fires from toJsonValue, which checks isArray before calling.
     */
    private static JSONArray arrayToJson(Object array) throws JSONException {
        if (!array.getClass().isArray()) {
            throw new JSONException("Not a primitive data: " + array.getClass());
        }
        final int length = Array.getLength(array);
        JSONArray outputArray = new JSONArray();
        for (int j = 0; j < length; j++) {
            outputArray.put(toJsonValue(Array.get(array, j)));
        }
        return outputArray;
    }


    /**
     * Produces {"msg":"success","status":200}, with no errorCode key.
     */
    static String successJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("msg", "success");
            jsonObject.put("status", 200);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * errorCode always repeats status, so errorJson(-6, "preGetToken busy") gives msg "preGetToken
     * busy", status -6 and errorCode -6.
     */
    static String errorJson(int status, String msg) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("msg", msg);
            jsonObject.put("status", status);
            jsonObject.put("errorCode", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    static String errorJsonWithMethod(int status, String method, String msg) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("method", method);
            jsonObject.put("msg", msg);
            jsonObject.put("status", status);
            jsonObject.put("errorCode", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Mutates the caller's object, and keys it already holds win. For example, {"msg":"x"} with
     * status -4 keeps msg "x", gains extra_msg "preGetToken error", and sets status and errorCode
     * to -4.
     */
    static String mergeErrorJson(int status, JSONObject jsonObject) {
        try {
            if (!jsonObject.has("msg")) {
                jsonObject.put("msg", ErrorMessages.messageFor(status));
            } else {
                jsonObject.put("extra_msg", ErrorMessages.messageFor(status));
            }
            if (!jsonObject.has("status")) {
                jsonObject.put("status", status);
            } else {
                jsonObject.put("extra_status", status);
            }
            if (!jsonObject.has("errorCode")) {
                jsonObject.put("errorCode", status);
            } else {
                jsonObject.put("extra_errorCode", status);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * errorJsonFromCode(-2) gives {"msg":"need init first","status":-2}, with no errorCode.
     */
    static String errorJsonFromCode(int code) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("msg", ErrorMessages.messageFor(code));
            jsonObject.put("status", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
