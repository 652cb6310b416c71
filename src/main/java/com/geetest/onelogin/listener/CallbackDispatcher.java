/*
 * Routes SDK events to the business-side callbacks held by OneLoginManager and CallbackManager,
 * and logs each delivery through SdkLogger. A result goes from dispatchResultAndStopTimer, which
 * marks the config state and stops the timer, to dispatchResult, which drops null or cancelled
 * configs and moves to the main thread, and then to handleResult, which sets the pre-fetch and
 * token flags before calling onResult. Click and page-creation events are delivered on the
 * caller's thread. The onResult, privacy, checkbox, button and page-creation calls sit in try
 * blocks, so an exception there becomes an error log line.
 */
package com.geetest.onelogin.listener;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.AnyThread;

import com.geetest.onelogin.config.AuthConfig;
import com.geetest.onelogin.manager.OneLoginManager;
import com.geetest.onelogin.utils.CallbackManager;
import com.geetest.onelogin.utils.SdkLogger;

import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

public class CallbackDispatcher {
    /**
     * Bound to the main looper when the class loads, so every Runnable posted through it runs on
     * the UI thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A background thread without a looper has a null myLooper(), so it counts as not the main
     * thread.
     */
    private static boolean isMainThread() {
        //判断是否是主线程
        if (Looper.getMainLooper() == Looper.myLooper()) {
            return true;
        }
        return false;
    }
    public static void dismissAuthPage() {
        try {
            // Posted even when already on the main thread, so the dismiss runs in a later turn of
            // the message loop; the surrounding try guards only the post, not the callback's own
            // run.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // When CallbackManager holds no callback, nothing is dismissed.
                    if (CallbackManager.getInstance().getCallback() != null) {
                        CallbackManager.getInstance().getCallback().dismissAuthPage();
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * 将 <code>JSONObject</code>结果通过回调传递到业务方.
     *
     * @param authConfig <code>AuthConfig</code>
     * @param result     <code>JSONObject</code>授权结果实体对象
     */
    @AnyThread
    public static void dispatchResult(AuthConfig authConfig, final JSONObject result) {
        // A null or cancelled config drops the result after an error log, so onResult is not
        // called at all.
        if (authConfig == null) {
            SdkLogger.error("提交 onResult 接口失败," + "原因为: OneLoginBean is null");
            return;
        } else if (authConfig.isCanceled()) {
            SdkLogger.error("提交 onResult 接口失败," + "原因为: isCanceled is true");
            return;
        }
        // On the main thread the result is delivered before this method returns; from any other
        // thread it is queued and delivered later.
        if (isMainThread()) {
            handleResult(result);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleResult(result);
                }
            });
        }
    }


    /**
     * 先停止定时器再将结果传递到业务方。
     *
     * @param authConfig              <code>AuthConfig</code>
     * @param result                  <code>JSONObject</code>授权结果实体对象
     * @param scheduledExecutorService <code>ScheduledExecutorService</code> 定时器
     */
    @AnyThread
    public static void dispatchResultAndStopTimer(AuthConfig authConfig, final JSONObject result, final ScheduledExecutorService scheduledExecutorService) {
        // This guard checks the timeout flag, and dispatchResult then checks isCanceled, so a
        // result must pass both checks to be delivered.
        if (authConfig == null) {
            SdkLogger.error("提交 onResult 接口失败," + "原因为: OneLoginBean is null");
            return;
        } else if (authConfig.isTimeout()) {
            SdkLogger.error("提交 onResult 接口失败," + "原因为: isTimeout is true");
            return;
        }
        // The state is set before the timer stops, even when dispatchResult later drops the result
        // for cancellation.
        authConfig.setState(true);

        // shutdownNow interrupts running tasks and discards queued ones; a null or already
        // shut-down executor is skipped.
        if (scheduledExecutorService != null && !scheduledExecutorService.isShutdown()) {
            scheduledExecutorService.shutdownNow();
        }
        dispatchResult(authConfig, result);
    }

    private static void handleResult(JSONObject object) {
        try {
            // A null result makes toString() throw here; the outer catch logs it and onResult is
            // not reached.
            SdkLogger.info("提交 onResult 接口成功," + "构造信息为:" + object.toString());

            // 将预取号和一键登录的flag改为true
            try{
                // Failures here are swallowed by their own catch, so a missing state manager never
                // stops the onResult call below.
                OneLoginManager.getInstance().getStateManager().setPreGetTokenComplete(true);
                OneLoginManager.getInstance().getStateManager().setRequestTokenComplete(true);
            } catch (Exception e){
            }

            OneLoginManager.getInstance().getCallback().onResult(object);

        } catch (Exception e) {
            SdkLogger.error("提交 onResult 接口时发生错误," + "错误信息为:" + e.toString());
        }
    }

    /**
     * 将 <code>隐私条款点击回调接口</code>通过回调传递到业务方.
     *
     * @param privacyName <code>隐私条款名称</code>
     * @param path     <code>隐私条款目标链接路径</code>
     */
    @AnyThread
    public static void dispatchPrivacyClick(final String privacyName, final String path) {
        // Uses the same thread switch as dispatchResult but has no config check, so privacy clicks
        // are forwarded whatever the auth state.
        if (isMainThread()) {
            handlePrivacyClick(privacyName, path);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handlePrivacyClick(privacyName,path);
                }
            });
        }
    }

    private static void handlePrivacyClick(String privacyName, String path) {
        try {
            SdkLogger.info("提交 onPrivacyClick 接口成功," + "隐私条款名为:" + privacyName+" 路径为:"+path);
            OneLoginManager.getInstance().getCallback().onPrivacyClick(privacyName, path);
        } catch (Exception e) {
            SdkLogger.error("提交 onPrivacyClick 接口时发生错误," + "错误信息为:" + e.toString());
        }
    }

    /**
     * 将 <code>checkbox点击回调接口</code>通过回调传递到业务方.
     */
    public static void dispatchPrivacyCheckBoxClick(boolean isChecked) {
        // Unlike the result and privacy paths, this runs on the caller's thread without going
        // through mainHandler.
        try {
            SdkLogger.info("提交 onPrivacyCheckBoxClick 接口成功," + "checkbox是否是选择" + isChecked);
            OneLoginManager.getInstance().getCallback().onPrivacyCheckBoxClick(isChecked);
        } catch (Exception e) {
            SdkLogger.error("提交 onPrivacyCheckBoxClick 接口时发生错误," + "错误信息为:" + e.toString());
        }
    }

    /**
     * 将 <code>登录按钮点击回调</code>通过回调传递到业务方.
     */
    public static void dispatchLoginButtonClick() {
        try {
            SdkLogger.info("提交 onLoginButtonClick 接口成功");
            OneLoginManager.getInstance().getCallback().onLoginButtonClick();
        } catch (Exception e) {
            SdkLogger.error("提交 onLoginButtonClick 接口时发生错误," + "错误信息为:" + e.toString());
        }
    }

    /**
     * 将 <code>授权Activity创建回调</code>通过回调传递到业务方.
     *
     * @param activity 授权页面Activity
     */
    public static void dispatchAuthActivityCreate(Activity activity) {
        try {
            // A null activity makes getClass() throw before the callback, so the error is logged
            // and onAuthActivityCreate is skipped.
            SdkLogger.info("提交 onAuthActivityCreate 接口成功," + "当前的授权页面名为:" + activity.getClass().getSimpleName());
            OneLoginManager.getInstance().getCallback().onAuthActivityCreate(activity);
        } catch (Exception e) {
            SdkLogger.error("提交 onAuthActivityCreate 接口时发生错误," + "错误信息为:" + e.toString());
        }
    }

    /**
     * 将 <code>隐私条款Webview授权页面创建回调</code>通过回调传递到业务方.
     *
     * @param activity 隐私条款授权页面 Activity
     */
    public static void dispatchAuthWebActivityCreate(Activity activity) {
        try {
            // A null activity is handled as in dispatchAuthActivityCreate: logged, and the
            // callback is not called.
            SdkLogger.info("提交 onAuthWebActivityCreate 接口成功," + "当前的隐私条款页面名为:" + activity.getClass().getSimpleName());
            OneLoginManager.getInstance().getCallback().onAuthWebActivityCreate(activity);
        } catch (Exception e) {
            SdkLogger.error("提交 onAuthWebActivityCreate 接口时发生错误," + "错误信息为:" + e.toString());
        }

    }


}
