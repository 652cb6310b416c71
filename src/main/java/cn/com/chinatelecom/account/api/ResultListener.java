package cn.com.chinatelecom.account.api;

/**
 * 结果回调，result 为 JSON 字符串；在工作线程上回调
 */
public interface ResultListener {

    void onResult(String result);
}
