package com.geetest.onelogin.listener.result;

import com.geetest.onelogin.config.AuthConfig;
import com.geetest.onelogin.flow.ClientReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON of a failed result and of its metadata.
 */
public class ResultBuilder {

    public static JSONObject buildMessage(String msg) {
        return put(new JSONObject(), "msg", msg);
    }

    /**
     * Holds a response that could not be parsed as it came.
     */
    public static JSONObject build(String raw) {
        return put(new JSONObject(), "raw", raw);
    }

    /**
     * The error result handed to the listener. Each one built is reported to the API server.
     */
    public static JSONObject build(String errorCode, AuthConfig config, JSONObject metadata) {
        JSONObject result = new JSONObject();
        put(result, "status", 500);
        put(result, "errorCode", errorCode);
        put(result, "process_id", config.getProcessId());
        put(result, "operatorType", config.getOperator());
        put(result, "metadata", metadata);
        ClientReporter.report(config, errorCode, metadata);
        return result;
    }

    static JSONObject put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
