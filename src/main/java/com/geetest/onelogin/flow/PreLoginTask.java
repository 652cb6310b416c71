/*
 * Runs on an AsyncTask worker. doInBackground posts the custom id, operator and random to the API
 * server's pre_onelogin endpoint and blocks until the server answers or the call times out. A
 * failed call ends the flow with API_SERVER_ERROR and stops the timer. A good call stores the
 * process id, token id and token key in the shared config, then builds the operator's provider and
 * starts its pre-fetch, which reports by itself. release may run on another thread, hence the
 * volatile fields.
 */
package com.geetest.onelogin.flow;

import android.content.Context;
import android.os.AsyncTask;

import com.geetest.onelogin.carrier.BaseAuthProvider;
import com.geetest.onelogin.carrier.CmccAuth;
import com.geetest.onelogin.carrier.CtAuthProvider;
import com.geetest.onelogin.carrier.UniAuthProvider;
import com.geetest.onelogin.config.AuthConfig;
import com.geetest.onelogin.constant.ErrorCode;
import com.geetest.onelogin.listener.CallbackDispatcher;
import com.geetest.onelogin.listener.result.ResultBuilder;
import com.geetest.onelogin.utils.HttpClient;
import com.geetest.onelogin.utils.SdkLogger;

import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

/**
 * Gets the flow's process id and the carrier's app id and key from the API server, then starts
 * the pre-fetch of the operator's provider.
 */
public class PreLoginTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private ScheduledExecutorService scheduler;
    private AuthConfig config;
    private volatile BaseAuthProvider provider;
    private volatile boolean released;

    public PreLoginTask(Context context, ScheduledExecutorService scheduler, AuthConfig config) {
        this.context = context;
        this.scheduler = scheduler;
        this.config = config;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        JSONObject params = new JSONObject();
        try {
            params.put("app_id", config.getCustomId())
                    .put("operator", config.getOperator())
                    .put("random", config.getRandom())
                    .put("clienttype", "1");
        } catch (Exception ignored) {
        }
        SdkLogger.log("pre_onelogin接口开始请求,请求参数为:" + params);
        JSONObject response = HttpClient.post(config.getApiServer() + "/pre_onelogin", params, config.getSdkTimeout());
        SdkLogger.log("pre_onelogin接口返回:" + response);
        // Checked after the blocking post, so a release during the request discards its answer,
        // whether it succeeded or failed.
        if (released) {
            return null;
        }
        // HttpClient returns null for any transport, status or parse failure, so a null response
        // and a body status other than 200 both end here.
        if (response == null || response.optInt("status") != 200) {
            JSONObject builder = response != null ? response : ResultBuilder.buildMessage("The API server request failed");
            CallbackDispatcher.dispatchResultAndStopTimer(config, ResultBuilder.build(ErrorCode.API_SERVER_ERROR, config, builder), scheduler);
            return null;
        }
        config.setProcessId(response.optString("process_id"));
        config.setTokenId(response.optString("app_id"));
        config.setTokenKey(response.optString("app_key"));
        // Only CM and CU are matched; any other operator value, the empty string included, goes to
        // CtAuthProvider.
        switch (config.getOperator()) {
            case "CM":
                provider = new CmccAuth(context, scheduler, config);
                break;
            case "CU":
                provider = new UniAuthProvider(context, scheduler, config);
                break;
            default:
                provider = new CtAuthProvider(context, scheduler, config);
                break;
        }
        provider.preLogin();
        return null;
    }

    /**
     * Stops the flow: a pending API answer is dropped and the provider cleaned up.
     */
    public void release() {
        released = true;
        if (provider != null) {
            provider.cleanup();
        }
    }
}
