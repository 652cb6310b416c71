/*
 * Carries one flow's state between the API task, the carrier provider and the result builders.
 * Settings such as the custom id and the SDK timeout go in first, the provider writes the
 * carrier's answers and timings, and the builders read them back. The flags are volatile because
 * carrier callbacks and worker threads write them while other threads read them. Whether the
 * access code is still valid is derived from the pre-fetch success time and the token flag, not
 * stored.
 */
package com.geetest.onelogin.config;

/**
 * State of one pre-fetch and login flow: its settings, the carrier's answers and its flags.
 */
public class AuthConfig {
    /**
     * A pre-fetched access code lapses this long after it was fetched.
     */
    private static final long ACCESS_CODE_LIFETIME = 2 * 60 * 1000;

    private String customId;
    /**
     * In milliseconds: HttpClient uses it for both its connect and read timeouts, and the carrier
     * SDK receives it too.
     */
    private int sdkTimeout;
    private String oneloginOperator;
    private String operator;
    private String random;
    private String processId;
    private String tokenId;
    private String tokenKey;
    private String accessCode;
    private String number;
    private String gwAuth;
    private String ctPreResult;
    /**
     * Holds the carrier's last resultCode as CmccAuth writes it; Success copies it into the msg
     * field.
     */
    private String message;
    private String token;
    private OneLoginThemeConfig themeConfig;
    /**
     * Elapsed milliseconds of the pre-fetch and of the token request, set by the provider when
     * each answer arrives.
     */
    private long preGetTokenTime;
    private long requestTokenTime;
    /**
     * Wall-clock time of the last setPreTokenSuccess call, and 0 until the first call.
     */
    private long preTokenSuccessAt;
    private volatile boolean preTokenSuccess;
    private volatile boolean requestTokenSuccess;
    private volatile boolean state;
    private volatile boolean timeout;
    private volatile boolean canceled;

    /**
     * The API server's base URL: the onelogin.apiServer system property, else the default.
     */
    public String getApiServer() {
        // The property is read on every call, so a value set at run time takes effect for the next
        // request.
        return System.getProperty("onelogin.apiServer", "https://api.onelogin.example");
    }

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public int getSdkTimeout() {
        return sdkTimeout;
    }

    public void setSdkTimeout(int sdkTimeout) {
        this.sdkTimeout = sdkTimeout;
    }

    public String getOneloginOperator() {
        return oneloginOperator;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getRandom() {
        return random;
    }

    public void setRandom(String random) {
        this.random = random;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public String getTokenKey() {
        return tokenKey;
    }

    public void setTokenKey(String tokenKey) {
        this.tokenKey = tokenKey;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setGwAuth(String gwAuth) {
        this.gwAuth = gwAuth;
    }

    public String getCtPreResult() {
        return ctPreResult;
    }

    public void setCtPreResult(String ctPreResult) {
        this.ctPreResult = ctPreResult;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public OneLoginThemeConfig getThemeConfig() {
        return themeConfig;
    }

    public void setThemeConfig(OneLoginThemeConfig themeConfig) {
        this.themeConfig = themeConfig;
    }

    public long getPreGetTokenTime() {
        return preGetTokenTime;
    }

    public void setPreGetTokenTime(long preGetTokenTime) {
        this.preGetTokenTime = preGetTokenTime;
    }

    public long getRequestTokenTime() {
        return requestTokenTime;
    }

    public void setRequestTokenTime(long requestTokenTime) {
        this.requestTokenTime = requestTokenTime;
    }

    public boolean isPreTokenSuccess() {
        return preTokenSuccess;
    }

    /**
     * Marking success also notes when the access code was fetched.
     */
    public void setPreTokenSuccess(boolean preTokenSuccess) {
        this.preTokenSuccess = preTokenSuccess;
        // The time is taken for any value passed, false included.
        preTokenSuccessAt = System.currentTimeMillis();
    }

    /**
     * A code that gave a token is spent, as is one past its lifetime.
     */
    public boolean isAccessCodeExpired() {
        // With a code fetched at time t, a check at t + 119999 ms returns false and one at t +
        // 120000 ms returns true; a config never marked has preTokenSuccessAt 0, so the difference
        // is huge and the code counts as expired.
        return requestTokenSuccess || System.currentTimeMillis() - preTokenSuccessAt >= ACCESS_CODE_LIFETIME;
    }

    public void setRequestTokenSuccess(boolean requestTokenSuccess) {
        this.requestTokenSuccess = requestTokenSuccess;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    /**
     * CmccAuth.preLogin checks this flag and discards a pre-fetch answer that arrives once it is
     * true.
     */
    public boolean isTimeout() {
        return timeout;
    }

    public void setTimeout(boolean timeout) {
        this.timeout = timeout;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
