package cn.com.chinatelecom.account.api.http;

/**
 * 从响应头中读取的字段
 */
public class ResponseInfo {
    public String extra;
    public String headerData;
    public String reportInfo;
    // "p-method" header: empty or "0" makes the redirect hop a GET, anything else a POST.
    public String methodFlag;
}
