/*
 * Stand-in for the Unicom carrier SDK (com.unicom.xiaowo.login), a sign-in service that can't be
 * had here: the log sink that UniAuthHelper writes to.
 */
package com.unicom.xiaowo.login;

public interface TraceLogger {
    void verbose(String tag, String msg);

    void debug(String tag, String msg);

    void info(String tag, String msg);

    void warn(String tag, String msg, Throwable e);

    void error(String tag, String msg, Throwable e);
}
