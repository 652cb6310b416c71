package cn.com.chinatelecom.account.api;

/**
 * 请求超时设置（毫秒）；null 或非正数时使用默认值
 */
public class CtSetting {

    private static final int DEFAULT_TIMEOUT = 5000;

    private final int connTimeout;
    private final int readTimeout;

    /**
     * The total timeout is not kept: the caller's own timer bounds the whole pre-login.
     */
    public CtSetting(int connTimeout, int readTimeout, int totalTimeout) {
        this.connTimeout = connTimeout;
        this.readTimeout = readTimeout;
    }

    public static int getConnTimeout(CtSetting setting) {
        return setting != null && setting.connTimeout > 0 ? setting.connTimeout : DEFAULT_TIMEOUT;
    }

    public static int getReadTimeout(CtSetting setting) {
        return setting != null && setting.readTimeout > 0 ? setting.readTimeout : DEFAULT_TIMEOUT;
    }
}
