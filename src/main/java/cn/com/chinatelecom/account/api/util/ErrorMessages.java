package cn.com.chinatelecom.account.api.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 失败结果的JSON：{"result":code,"msg":msg}
 */
public class ErrorMessages {

    public static String build(int code, String msg) {
        try {
            return new JSONObject().put("result", code).put("msg", msg).toString();
        } catch (JSONException e) {
            // Not reached: the keys are non-null and the values are no NaN.
            return "{\"result\":" + code + "}";
        }
    }
}
