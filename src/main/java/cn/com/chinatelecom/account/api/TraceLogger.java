/*
 * Logging sink stored by CtAuth.init; CtAuth's info and warn helpers forward to it.
 */
package cn.com.chinatelecom.account.api;

/**
 * 日志输出接口，由调用方在 CtAuth.init 时传入
 */
public interface TraceLogger {

    void debug(String tag, String msg);

    void info(String tag, String msg);

    void warn(String tag, String msg, Throwable e);
}
