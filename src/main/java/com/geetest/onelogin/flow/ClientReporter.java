/*
 * Sends a client flow result report to the API server off the calling thread: report hands
 * TaskExecutor a task that builds a JSON body from the given code and metadata plus AuthConfig
 * values, posts it to the clientreport_onelogin endpoint and logs both the request and the
 * response.
 */
package com.geetest.onelogin.flow;

import com.geetest.onelogin.config.AuthConfig;
import com.geetest.onelogin.utils.HttpClient;
import com.geetest.onelogin.utils.SdkLogger;
import com.geetest.onelogin.utils.TaskExecutor;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientReporter {

    /**
     * 上报客户端流程结果
     * @param config 请求授权配置
     */
    public static void report(final AuthConfig config, final String code, final JSONObject metadata) {
        // The body is built and posted inside the Runnable, so report itself returns without doing
        // any network work.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                JSONObject params = new JSONObject();
                try {
                    // Both timing values become strings by appending an empty string; if a
                    // JSONException is thrown, params keeps only the fields added before it and is
                    // still posted.
                    params.put("process_id", config.getProcessId())
                            .put("code", code)
                            .put("metadata", metadata)
                            .put("app_id", config.getCustomId())
                            .put("clienttype", "1")
                            .put("sdk", "0.8.1")
                            .put("operatorType", config.getOperator())
                            .put("client_time",formatTime(System.currentTimeMillis()))
                            .put("pre_token_time",config.getPreGetTokenTime()+"")
                            .put("request_token_time",config.getRequestTokenTime()+"");
                } catch (JSONException ignore) {
                }
                SdkLogger.log("client_report接口开始请求,请求参数为:"+params.toString());
                // 15 * 1000 gives a 15000 ms timeout; the response is only logged and is not
                // passed back to the caller.
                JSONObject jsonObject = HttpClient.post(config.getApiServer() + "/clientreport_onelogin", params, 15 * 1000);
                SdkLogger.log("client_report接口返回:"+jsonObject);
            }
        });
    }

    /**
     * 时间戳--》格式化日期
     */
    public static String formatTime(long time) {
        Date date = new Date(time);
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
        // report runs on executor threads; the default time zone applies.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }
}
