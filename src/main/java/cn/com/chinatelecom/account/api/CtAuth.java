/*
 * Runs a pre-login on a singleton. init stores the context, app id, secret and logger, and
 * requestPreLogin copies them and runs preLogin on a new thread. preLogin signs a POST to the
 * gateway host and tries the resolved IP first, then the host name if the IP request fails. It
 * then follows the answer's gwUrl to fetch gwAuth and joins it with accessCode and number.
 * Failures become ErrorMessages JSON built from the ReportRecorder entry kept under one reqId for
 * the run, and that entry is logged and removed before the listener is called.
 */
package cn.com.chinatelecom.account.api;

import android.content.Context;

import cn.com.chinatelecom.account.api.http.CtHttpClient;
import cn.com.chinatelecom.account.api.http.HttpResult;
import cn.com.chinatelecom.account.api.http.IpResolver;
import cn.com.chinatelecom.account.api.util.ErrorMessages;
import cn.com.chinatelecom.account.api.util.NetworkHelper;
import cn.com.chinatelecom.account.api.util.ReportRecorder;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.UUID;

/**
 * 电信认证入口：初始化与预取号
 */
public class CtAuth {

    private static final String TAG = CtAuth.class.getSimpleName();

    private static final CtAuth instance = new CtAuth();

    /**
     * Static so the static info and warn helpers, which IpResolver also calls, can reach it;
     * volatile so a logger set by init is seen on worker threads.
     */
    private static volatile TraceLogger logger;

    private volatile Context context;
    private volatile String appId;
    private volatile String appSecret;

    public static CtAuth getInstance() {
        return instance;
    }

    /**
     * Each call replaces the context, the app id and secret and the logger (null: no logging).
     */
    public void init(Context context, String appId, String appSecret, TraceLogger traceLogger) {
        this.context = context;
        this.appId = appId;
        this.appSecret = appSecret;
        logger = traceLogger;
    }

    /**
     * Pre-login on a new thread; listener gets {"result":0,"data":{"accessCode","number","gwAuth"}}
     * or the failure's {"result":code,"msg":msg}, on that thread.
     */
    public void requestPreLogin(final CtSetting setting, final ResultListener listener) {
        // The fields are copied before the thread starts, so a later init cannot change the values
        // this run uses partway through.
        final Context ctx = context;
        final String id = appId;
        final String secret = appSecret;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 整个过程共用一个 reqId
                String reqId = UUID.randomUUID().toString().replace("-", "");
                String result;
                try {
                    result = preLogin(ctx, id, secret, setting, reqId);
                } catch (Throwable e) {
                    // A malformed answer or any other failure outside CtHttpClient.
                    warn(TAG, "preLogin error", e);
                    // Code 80001 marks such a failure; the exception text goes into both the
                    // message and the detail.
                    ReportRecorder.Report report = ReportRecorder.get(reqId).setCode(80001)
                            .setMessage("请求异常-preLogin-" + e).setErrorDetail(e.toString());
                    result = ErrorMessages.build(report.getCode(), report.getMessage());
                }
                // The report is logged and dropped before the listener runs.
                info(TAG, "reqId " + reqId + " report: " + ReportRecorder.remove(reqId));
                // The listener runs on the worker thread after the report is removed, whether
                // preLogin returned or threw.
                listener.onResult(result);
            }
        }, "CtAuth-preLogin").start();
    }

    private static String preLogin(Context ctx, String appId, String appSecret, CtSetting setting, String reqId) throws Exception {
        String url = "https://" + NetworkHelper.getHost() + "/preLogin";
        // random is 16 hex characters from 8 secure random bytes; sign is the 32-character
        // lowercase hex MD5 of appId, appSecret and random joined.
        String random = hex(randomBytes(8));
        String sign = hex(MessageDigest.getInstance("MD5").digest((appId + appSecret + random).getBytes("UTF-8")));
        // Only appId needs URL encoding, since random and sign are hex; the secret does not appear
        // in postInfo, only inside the hash.
        String postInfo = "appId=" + URLEncoder.encode(appId, "UTF-8") + "&random=" + random + "&sign=" + sign;
        boolean defaultNet = NetworkHelper.isDefaultNetwork(ctx);

        // 先按IP请求，IP请求失败时按域名重试
        HttpResult httpResult = CtHttpClient.request(ctx, url, postInfo, setting, null, defaultNet, 0, "preLogin", reqId, IpResolver.getIp() != null, false);
        // The first request goes by IP only when getIp resolved the host; the retry passes false
        // so it goes by name.
        if (httpResult.ipRequestFailed) {
            info(TAG, "ip request failed, retry by host");
            httpResult = CtHttpClient.request(ctx, url, postInfo, setting, null, defaultNet, 0, "preLogin", reqId, false, false);
        }
        if (httpResult.code != 0) return httpResult.data;

        JSONObject answer = new JSONObject(httpResult.data);
        // A 200 answer that is itself a failure goes to the listener as it is.
        if (answer.optInt("result", -1) != 0) return httpResult.data.trim();
        JSONObject data = answer.getJSONObject("data");

        // 访问网关地址取 gwAuth，沿用同一 reqId
        HttpResult gwResult = CtHttpClient.fetchWithRedirect(ctx, data.getString("gwUrl"), null, reqId);
        // The failure answer is built from the report under this reqId; if nothing filled that
        // report, its code stays -1.
        if (gwResult.code != 0) {
            ReportRecorder.Report report = ReportRecorder.get(reqId);
            return ErrorMessages.build(report.getCode(), report.getMessage());
        }
        String gwAuth = new JSONObject(gwResult.data).getString("gwAuth");

        JSONObject resultData = new JSONObject()
                .put("accessCode", data.getString("accessCode"))
                .put("number", data.getString("number"))
                .put("gwAuth", gwAuth);
        return new JSONObject().put("result", 0).put("data", resultData).toString();
    }

    private static byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xff maps a negative byte into 0..255, so -1 prints as "ff" rather than a
            // sign-extended value.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static void info(String tag, String msg) {
        // Read once into a local, so a concurrent init that sets null between the check and the
        // call cannot cause a NullPointerException.
        TraceLogger l = logger;
        if (l != null) l.info(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable e) {
        TraceLogger l = logger;
        if (l != null) l.warn(tag, msg, e);
    }
}
