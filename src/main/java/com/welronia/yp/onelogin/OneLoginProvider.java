/*
 * The operations QPOneLogin delegates to after init: token pre-fetch, token request, closing the
 * auth screen, cancel and the SDK version query.
 */
package com.welronia.yp.onelogin;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.geetest.onelogin.config.OneLoginThemeConfig;
import com.welronia.yp.onelogin.callback.AbsQPResultCallback;
import com.welronia.yp.onelogin.callback.QPResultCallback;

public interface OneLoginProvider {
    /**
     * 预取号
     */
    void preGetToken(@Nullable QPResultCallback callback);

    /**
     * 执行取号请求
     */
    void requestToken(@NonNull OneLoginThemeConfig config, @NonNull AbsQPResultCallback callback);

    void dismissAuthActivity();

    void cancel();

    String getSDKVersion();
}
