/*
 * Sends one blocking JSON POST through java.net and turns every failure into a null return, so
 * callers only need to check for null.
 */
package com.geetest.onelogin.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts JSON to the API server.
 */
public class HttpClient {

    /**
     * Returns the response's JSON, or null when the request fails, the status is not 200 or the
     * body is not JSON.
     */
    public static JSONObject post(String url, JSONObject params, int timeoutMs) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // The same timeout in milliseconds bounds the connect and each read; HttpURLConnection
            // treats 0 as no limit.
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            os.write(params.toString().getBytes("UTF-8"));
            os.close();
            // Any other status returns null and leaves the body unread.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                SdkLogger.error(url + " response code " + connection.getResponseCode());
                return null;
            }
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at the end of the stream, and each pass appends only the bytes
            // actually read.
            while ((read = is.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            is.close();
            // A body that is not a JSON object throws JSONException, which the catch below treats
            // as a failure.
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            SdkLogger.error(url + " " + e);
            return null;
        } finally {
            // Runs on every path: success, a null return or an exception.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
