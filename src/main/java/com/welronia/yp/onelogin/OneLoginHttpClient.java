/*
 * Posts JSON to the login backend over HTTPS and wraps each reply in an HttpResult. postJson is
 * the single transport. It applies commonHeaders, which QPOneLogin.init fills in, writes the body,
 * and sets code, msg and body according to the status. The three endpoint methods build their
 * parameters with JsonResults.mapToJson and reparse the text body into a JSONObject. Every call
 * blocks, so callers run them on their own threads.
 */
package com.welronia.yp.onelogin;

import android.support.annotation.WorkerThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("Duplicates")
final class OneLoginHttpClient {

    /**
     * 通用http请求头
     */
    static Map<String, String> commonHeaders;

    /**
     * Headers are applied before the per-request properties, so the Content-Type set afterwards
     * overrides any same-named common header.
     */
    private static void applyCommonHeaders(URLConnection connection) {
        if (commonHeaders == null) {
            return;
        }
        for (String key : commonHeaders.keySet()) {
            connection.setRequestProperty(key, commonHeaders.get(key));
        }
    }

    /**
     * Results: code 200 puts the reply in body; other statuses put the error text in msg, and a
     * 400 also puts the server time in body; any exception gives code -1 with the exception
     * message in msg.
     */
    @WorkerThread
    static HttpResult<String> postJson(String path, JSONObject jsonObject) {
        HttpResult<String> httpResult = new HttpResult<>();

        // The path is appended with no separator, so the base must end with "/". An override can
        // be set through the onelogin.backend system property.
        StringBuilder urlBuilder = new StringBuilder(System.getProperty("onelogin.backend", "https://mobileauth.example/"));
        urlBuilder.append(path);
        URL url;
        InputStream inputStream = null;

        HttpsURLConnection urlConnection = null;
        try {
            url = new URL(urlBuilder.toString());
            // A non-https base URL makes this cast throw ClassCastException, which the catch below
            // turns into code -1.
            urlConnection = (HttpsURLConnection) url.openConnection();

            applyCommonHeaders(urlConnection);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // Only connecting is bounded, to 5000 ms.
            urlConnection.setConnectTimeout(5000);

            OutputStream outputStream = urlConnection.getOutputStream();
            // getBytes() encodes with the platform default charset.
            outputStream.write(jsonObject.toString().getBytes());
            outputStream.flush();
            outputStream.close();

            int statusCode = urlConnection.getResponseCode();
            if (HttpURLConnection.HTTP_OK == statusCode) {
                inputStream = urlConnection.getInputStream();
                // The reply is cut to 500 chars by readStream and then URL-decoded, so percent
                // escapes and '+' in the body turn into characters.
                final String result = URLDecoder.decode(readStream(inputStream, 500), "UTF-8");
                httpResult.code = HttpURLConnection.HTTP_OK;
                httpResult.body = result;
            } else {
                inputStream = urlConnection.getErrorStream();
                // Error text is also capped at 500 chars and kept raw in msg; body stays null
                // except on 400.
                final String error = readStream(inputStream, 500);
                httpResult.code = urlConnection.getResponseCode();
                httpResult.msg = error;
                if (httpResult.code == HttpURLConnection.HTTP_BAD_REQUEST) {
                    // 400时以服务器Date头的时间戳作为body
                    Map<String, String> headers = readResponseHeaders(urlConnection);
                    if (headers.containsKey("Date")) {
                        // Date.parse yields milliseconds since the epoch, stored as a decimal
                        // string; startSmsVerify passes it on as the server time. The lookup on
                        // "Date" is case-sensitive.
                        httpResult.body = String.valueOf(Date.parse(headers.get("Date")));
                    }
                }
                FileLogger.logError(url.getPath() + " " + httpResult.toString());
            }
        } catch (Exception e) {
            // Covers malformed URLs, connect timeouts and I/O errors; msg may be null if the
            // exception has no message.
            httpResult.code = -1;
            httpResult.msg = e.getMessage();
        } finally {
            // Runs on every path, so the stream and connection are released even after an
            // exception.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return httpResult;
    }

    /**
     * Walks the header fields by index until getHeaderField returns null. A repeated header name
     * keeps its last value, because later puts overwrite earlier ones.
     */
    private static Map<String, String> readResponseHeaders(HttpURLConnection httpUrlConnection) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; ; i++) {
            String fieldValue = httpUrlConnection.getHeaderField(i);
            if (fieldValue == null) {
                break;
            }
            map.put(httpUrlConnection.getHeaderFieldKey(i), fieldValue);
        }
        return map;
    }

    /**
     * Sends captchaId as appId. On 200 an unparseable body leaves body null while code stays 200.
     */
    @WorkerThread
    static HttpResult<JSONObject> startOneGetSession(String captchaId) {
        String path = "api/oneget/start";

        HashMap<String, Object> params = new HashMap<>();
        params.put("appId", captchaId);
        params.put("clientType", "Android");

        HttpResult<String> httpResult = postJson(path, JsonResults.mapToJson(params));
        HttpResult<JSONObject> jsonResult = new HttpResult<>();
        jsonResult.code = httpResult.code;
        jsonResult.msg = httpResult.msg;
        if (httpResult.code == HttpURLConnection.HTTP_OK) {
            try {
                jsonResult.body = new JSONObject(httpResult.body);
            } catch (JSONException ignored) {
            }
        }
        return jsonResult;
    }

    @WorkerThread
    static HttpResult<JSONObject> startSmsVerify(String packageName, String appId, String phone, long timestamp) {
        // The sign is the random token followed by SdkUtils.md5Hex of param, then passed to
        // SdkUtils.encodeBase64. For example, appId "a1", package "p", phone "138" and timestamp
        // 1000 give param "a1|p|138|1000{<32 hex>}". packageName is only used in the signature,
        // not sent as a field.
        String random = "{" + UUID.randomUUID().toString().trim().replaceAll("-", "") + "}";
        String param = appId + "|" + packageName + "|" + phone + "|" + timestamp + random;
        String sign = random + SdkUtils.md5Hex(param);
        String signBase64 = SdkUtils.encodeBase64(sign);

        String path = "api/smsverify/start";
        HashMap<String, Object> params = new HashMap<>();
        params.put("appId", appId);
        params.put("phone", phone);
        params.put("timestamp", timestamp);
        params.put("sign", signBase64);
        params.put("clientType", "Android");

        HttpResult<String> httpResult = postJson(path, JsonResults.mapToJson(params));
        HttpResult<JSONObject> jsonResult = new HttpResult<>();
        jsonResult.code = httpResult.code;
        jsonResult.msg = httpResult.msg;
        // A parse failure is turned into code -1, so code 200 here always comes with a non-null
        // body.
        if (httpResult.code == HttpURLConnection.HTTP_OK) {
            try {
                jsonResult.body = new JSONObject(httpResult.body);
            } catch (JSONException e) {
                jsonResult.code = -1;
                jsonResult.msg = e.toString();
            }
        } else if (httpResult.code == HttpURLConnection.HTTP_BAD_REQUEST) {
            try {
                jsonResult.body = new JSONObject(jsonResult.msg);
                jsonResult.body.put("timestamp", httpResult.body);
            } catch (JSONException e) {
                jsonResult.code = -1;
                jsonResult.body = new JSONObject();
            }
        }
        return jsonResult;
    }

    /**
     * Sends cid and verificationCode. As with startOneGetSession, an unparseable 200 body leaves
     * body null while code stays 200.
     */
    @WorkerThread
    static HttpResult<JSONObject> verifySms(String cid, String code) {
        String path = "api/smsverify/verify";
        HashMap<String, Object> params = new HashMap<>();
        params.put("cid", cid);
        params.put("verificationCode", code);

        HttpResult<String> httpResult = postJson(path, JsonResults.mapToJson(params));
        HttpResult<JSONObject> jsonResult = new HttpResult<>();
        jsonResult.code = httpResult.code;
        jsonResult.msg = httpResult.msg;
        if (httpResult.code == HttpURLConnection.HTTP_OK) {
            try {
                jsonResult.body = new JSONObject(httpResult.body);
            } catch (JSONException ignored) {
            }
        }
        return jsonResult;
    }

    /**
     * Mutable result holder: code is the HTTP status, or -1 for local failures. isSuccess is true
     * only for 200.
     */
    public static final class HttpResult<T> {
        int code;
        String msg;
        T body;

        public final boolean isSuccess() {
            return code == HttpURLConnection.HTTP_OK;
        }

        @Override
        public final String toString() {
            return "code = " + code + " msg = " + msg + " body = " + body;
        }
    }

    /**
     * Returns at most readCount chars. With readCount 500 and reads of 300 and 300 chars, the
     * first read appends 300 and leaves 200, and the second read is trimmed to 200, giving 500 in
     * total.
     */
    private static String readStream(InputStream inputStream, int readCount) throws IOException {
        Reader reader = new InputStreamReader(inputStream, "UTF-8");
        char[] buffer = new char[500];
        int hasRead;
        StringBuffer sb = new StringBuffer();
        // read() runs before the readCount check, so one more chunk is read and then discarded
        // once the limit is reached.
        while ((hasRead = reader.read(buffer)) != -1 && readCount > 0) {

            if (hasRead > readCount) {
                hasRead = readCount;
            }

            sb.append(buffer, 0, hasRead);

            readCount -= hasRead;

        }

        return sb.toString();

    }

}
