/*
 * Runs the checks and setup that come before pre-login. start checks network, SIM card and mobile
 * data, then settles the operator, using either the configured value or a CM, CU or CT code
 * detected from the SIM. It stores a random value in AuthConfig and launches PreLoginTask
 * alongside a single-thread scheduler that fires an SDK timeout. Each failing check reports its
 * ErrorCode through CallbackDispatcher and returns before the scheduler exists. The timeout job
 * and stop both end in cancelTasks, which releases the task and cancels it if it is still running.
 */
package com.geetest.onelogin.flow;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.geetest.onelogin.config.AuthConfig;
import com.geetest.onelogin.constant.ErrorCode;
import com.geetest.onelogin.crypto.util.RandomUtils;
import com.geetest.onelogin.utils.NetworkUtils;
import com.geetest.onelogin.utils.PhoneUtils;
import com.geetest.onelogin.utils.SdkLogger;
import com.geetest.onelogin.utils.SimCardUtils;
import com.geetest.onelogin.listener.CallbackDispatcher;
import com.geetest.onelogin.listener.result.ResultBuilder;

import org.json.JSONObject;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 一键登录调度管理类
 *
 */
public class LoginManager {
    /**
     * Names each thread "OneLogin" plus the first three hex characters of a random UUID, for
     * example OneLogin3f2, so names are short but not guaranteed unique.
     */
    private ThreadFactory threadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(@NonNull Runnable r) {
            Thread thread = new Thread(r);
            thread.setName("OneLogin" + UUID.randomUUID().toString().substring(0, 3));
            return thread;
        }
    };
    private Context context;
    private AuthConfig config;
    /**
     * Created anew on each start call that passes every check.
     */
    private ScheduledExecutorService scheduler;
    private PreLoginTask preLoginTask;

    public LoginManager(Context context, AuthConfig config) {
        this.context = context;
        this.config = config;
    }

    public void start() {
        // 判断网络是否可用
        if (!NetworkUtils.isNetworkAvailable(context)) {
            JSONObject builder = ResultBuilder.buildMessage("Current network is unavailable");
            CallbackDispatcher.dispatchResult(config, ResultBuilder.build(ErrorCode.NETWORK_UNAVAILABLE, config, builder));
            return;
        }

        // 判断是否存在sim卡
        if (!PhoneUtils.hasSimCard(context)) {
            JSONObject builder = ResultBuilder.buildMessage("Current phone does not have a calling card");
            CallbackDispatcher.dispatchResult(config, ResultBuilder.build(ErrorCode.NO_SIM_CARD, config, builder));
            return;
        }

        // 判断是否打开数据流量
        if (!PhoneUtils.isMobileDataEnabled(context)) {
            JSONObject builder = ResultBuilder.buildMessage("The current mobile phone has a calling card but no data network");
            CallbackDispatcher.dispatchResultAndStopTimer(config, ResultBuilder.build(ErrorCode.NO_DATA_NETWORK, config, builder), scheduler);
            return;
        }

        // A null or empty configured operator means auto-detect; a configured value is used as it
        // is, with no CM, CU or CT check here.
        if (TextUtils.isEmpty(config.getOneloginOperator())) {
            String operator = SimCardUtils.getOperator(context);
            SdkLogger.log("当前判断的运营商为：" + operator);
            // 开发者没有设置运营商,自动判断
            if (TextUtils.isEmpty(operator)) {
                JSONObject builder = ResultBuilder.buildMessage("Currently not getting operators");
                CallbackDispatcher.dispatchResult(config, ResultBuilder.build(ErrorCode.NO_OPERATOR, config, builder));
                return;
            } else if ("CM".equals(operator) || "CU".equals(operator) || "CT".equals(operator)) {
                config.setOperator(operator);
            } else {
                JSONObject builder = ResultBuilder.buildMessage("Currently getting operators error:" + operator);
                CallbackDispatcher.dispatchResult(config, ResultBuilder.build(ErrorCode.OPERATOR_ERROR, config, builder));
                return;
            }
        } else {
            SdkLogger.log("当前设置的运营商为："+config.getOneloginOperator());
            config.setOperator(config.getOneloginOperator());
        }

        // Set before PreLoginTask is created, so the value is already in config when the task
        // runs.
        config.setRandom(RandomUtils.generate(16));

        // 初始化调度器
        scheduler = new ScheduledThreadPoolExecutor(1,threadFactory);

        // 超时处理
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                // When config.isState() is true the job does nothing; otherwise it marks config as
                // timed out, reports TIMEOUT and cancels the task. For example, with
                // getSdkTimeout() at 8000 it runs 8000 ms after start.
                if (config.isState()) return;
                config.setTimeout(true);
                JSONObject builder = ResultBuilder.buildMessage("Time out");
                CallbackDispatcher.dispatchResult(config, ResultBuilder.build(ErrorCode.TIMEOUT, config, builder));
                cancelTasks();
            }
        }, config.getSdkTimeout(), TimeUnit.MILLISECONDS);

        preLoginTask = new PreLoginTask(context, scheduler, config);
        // Passing a new cached pool keeps the task off AsyncTask's default serial executor, so it
        // does not wait behind other AsyncTasks.
        preLoginTask.executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * 中断
     */
    public void stop() {
        if (scheduler!=null && !scheduler.isShutdown()) {
            // shutdownNow removes the timeout job if it has not yet run; the isShutdown check lets
            // stop be called more than once.
            scheduler.shutdownNow();
        }
        cancelTasks();
    }

    private void cancelTasks() {
        if (preLoginTask != null) {
            // release runs whatever the task's state; cancel(true) is applied only while the
            // status is RUNNING, and it interrupts the worker thread.
            preLoginTask.release();
        }
        if (preLoginTask != null && !preLoginTask.isCancelled()
                && preLoginTask.getStatus() == AsyncTask.Status.RUNNING) {
            preLoginTask.cancel(true);
        }
    }
}
