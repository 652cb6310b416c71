package cn.com.chinatelecom.account.api.http;

/**
 * 一次请求的结果：code 为 0 表示成功，失败时 data 为 ErrorMessages 的 JSON
 */
public class HttpResult {
    // Starts as a failure; only a 200 answer sets it to 0.
    public int code = -1;
    public String data;
    public String extra;
    public String headerData;
    // Set when a request sent to the resolved IP failed, so the caller retries by host name.
    public boolean ipRequestFailed;
}
