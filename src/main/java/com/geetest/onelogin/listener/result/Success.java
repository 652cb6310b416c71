/*
 * Builds the success JSON shared by both steps from the config: status 200, msg, operatorType and
 * process_id, plus the number or the token.
 */
package com.geetest.onelogin.listener.result;

import com.geetest.onelogin.config.AuthConfig;
import com.geetest.onelogin.flow.ClientReporter;

import org.json.JSONObject;

/**
 * Builds the JSON of a successful pre-fetch and token request.
 */
public class Success {

    /**
     * Not reported to the API server, unlike the token success.
     */
    public static JSONObject buildPreLogin(AuthConfig config) {
        return ResultBuilder.put(build(config), "number", config.getNumber());
    }

    /**
     * The token's success is reported to the API server.
     */
    public static JSONObject buildRequestToken(AuthConfig config) {
        // The report's metadata is only the message, which is the carrier result code kept in the
        // config.
        ClientReporter.report(config, "200", ResultBuilder.buildMessage(config.getMessage()));
        return ResultBuilder.put(build(config), "token", config.getToken());
    }

    private static JSONObject build(AuthConfig config) {
        JSONObject result = new JSONObject();
        ResultBuilder.put(result, "status", 200);
        ResultBuilder.put(result, "msg", config.getMessage());
        ResultBuilder.put(result, "operatorType", config.getOperator());
        ResultBuilder.put(result, "process_id", config.getProcessId());
        return result;
    }
}
