/*
 * Routes a login to the carrier provider that matches the operator in AuthConfig, then either asks
 * that provider for a token directly or opens OneLoginActivity. Failures and results go back
 * through CallbackDispatcher as a ResultBuilder result built from an ErrorCode and the config.
 * login creates and stores the provider, and cancel and stop both call cleanup on it, so they only
 * act after login has picked an operator. release works on the callback held by the
 * CallbackManager singleton, not on the provider.
 */
package com.geetest.onelogin.flow;

import android.content.Context;
import android.content.Intent;

import com.geetest.onelogin.config.AuthConfig;
import com.geetest.onelogin.activity.OneLoginActivity;
import com.geetest.onelogin.constant.ErrorCode;
import com.geetest.onelogin.carrier.BaseAuthProvider;
import com.geetest.onelogin.carrier.CmccAuth;
import com.geetest.onelogin.carrier.CtAuthProvider;
import com.geetest.onelogin.carrier.UniAuthProvider;
import com.geetest.onelogin.utils.CallbackManager;
import com.geetest.onelogin.listener.CallbackDispatcher;
import com.geetest.onelogin.listener.result.ResultBuilder;

import org.json.JSONObject;

/**
 *
 * 流程调度类，内部集成各大运营商
 *
 */
public class LoginDispatcher {
    private Context                          context;
    private AuthConfig                       config;
    /**
     * Assigned only by login for CM, CU or CT; it stays null if login returns early, which is why
     * cancel and stop check it.
     */
    private BaseAuthProvider operatorLogin;

    public LoginDispatcher(Context context,AuthConfig config){
        this.context = context;
        this.config = config;
    }

    /**
     * Pre-token success is required first. With isClient, the provider requests the token
     * directly. Otherwise OneLoginActivity is shown. An operator other than CM, CU or CT ends the
     * call with OPERATOR_ERROR.
     */
    public void login(boolean isClient){
        if (!config.isPreTokenSuccess()) {
            JSONObject builder = ResultBuilder.buildMessage("The preToken is not success");
            CallbackDispatcher.dispatchResult(config, ResultBuilder.build(ErrorCode.PRE_TOKEN_FAILED, config, builder));
            return;
        }

        // Matching is exact and case-sensitive, so for example "cm" falls to the default branch
        // and reports OPERATOR_ERROR.
        switch (config.getOperator()) {
            case "CM":
                operatorLogin = new CmccAuth(context,null, config);
                break;
            case "CU":
                operatorLogin = new UniAuthProvider(context,null, config);
                break;
            case "CT":
                operatorLogin = new CtAuthProvider(context,null, config);
                break;
            default:
                JSONObject builder = ResultBuilder.buildMessage("The operator is error" + config.getOperator());
                CallbackDispatcher.dispatchResult(config, ResultBuilder.build(ErrorCode.OPERATOR_ERROR, config, builder));
                return;
        }

        // Every case that reaches this point has assigned operatorLogin, so isClient alone chooses
        // between requesting the token in-process and opening the activity.
        if (isClient && operatorLogin != null) {
            operatorLogin.requestToken();
        } else {
            startActivity(OneLoginActivity.class);
        }
    }

    public void cancel() {
        if (operatorLogin != null) {
            operatorLogin.cleanup();
        }
    }

    private void startActivity(Class clz) {
        Intent intent = new Intent(context, clz);
        // FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity, such as an
        // application context, or startActivity throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 分发结果
     * @param result 结果数据
     * @param errorCode 结果码
     */
    public void sendResult(JSONObject result, String errorCode) {
        // Unlike the failure paths in login, the caller supplies both the code and the payload;
        // they are wrapped with the config in the same way.
        CallbackDispatcher.dispatchResult(config, ResultBuilder.build(errorCode, config, result));
    }

    /**
     * Same effect as cancel: cleanup is called on the provider, and operatorLogin stays set
     * afterwards.
     */
    public void stop(){
        if (operatorLogin != null) {
            operatorLogin.cleanup();
        }
    }

    public void release() {
        // Does nothing when the CallbackManager singleton holds no callback.
        if (CallbackManager.getInstance().getCallback() != null) {
            CallbackManager.getInstance().getCallback().release();
        }
    }
}
