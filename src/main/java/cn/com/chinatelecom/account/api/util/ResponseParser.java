/*
 * Reads one HTTP response's headers into a ResponseInfo: the p-method and p-extra values, every
 * named header as a JSON object, and a report line with the status code and either the Location or
 * the Server header. parse and parseRedirect differ only in whether that line ends with the
 * default-network flag.
 */
package cn.com.chinatelecom.account.api.util;

import android.content.Context;

import cn.com.chinatelecom.account.api.http.ResponseInfo;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * 读取响应头中的字段
 */
public class ResponseParser {

    public static ResponseInfo parse(Context context, HttpURLConnection connection, boolean defaultNetwork) {
        return read(connection, ", defaultNetwork=" + defaultNetwork);
    }

    public static ResponseInfo parseRedirect(HttpURLConnection connection) {
        return read(connection, "");
    }

    // Never null; a header that is absent leaves its field null.
    private static ResponseInfo read(HttpURLConnection connection, String suffix) {
        ResponseInfo info = new ResponseInfo();
        info.methodFlag = connection.getHeaderField("p-method");
        info.extra = connection.getHeaderField("p-extra");

        // 响应头转JSON，多值以逗号连接，状态行（key 为 null）跳过
        JSONObject headers = new JSONObject();
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            if (entry.getKey() == null) continue;
            try {
                // Multiple values are joined with commas; for example, two Set-Cookie values a and
                // b become "a,b".
                headers.put(entry.getKey(), join(entry.getValue()));
            } catch (Exception e) {
                // skip the header
            }
        }
        info.headerData = headers.toString();

        int code;
        try {
            // A failing getResponseCode puts -1 in the report instead of throwing, so read still
            // returns an info.
            code = connection.getResponseCode();
        } catch (IOException e) {
            code = -1;
        }
        String location = connection.getHeaderField("Location");
        // For example, a 200 answer without Location, read through parse with defaultNetwork true,
        // gives "responseCode=200, server=<Server>, defaultNetwork=true".
        info.reportInfo = "responseCode=" + code
                + (location != null ? ", location=" + location : ", server=" + connection.getHeaderField("Server"))
                + suffix;
        return info;
    }

    private static String join(List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (sb.length() > 0) sb.append(',');
            sb.append(value);
        }
        return sb.toString();
    }
}
