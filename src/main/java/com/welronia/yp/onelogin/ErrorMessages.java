/*
 * Maps the negative SDK status codes -2 to -6 to fixed message text; any other code, including -1,
 * gets "unknown error".
 */
package com.welronia.yp.onelogin;

final class ErrorMessages {

    static String messageFor(int code) {
        switch (code) {
            case -2:
                return "need init first";
            case -3:
                return "init fail";
            case -4:
                return "preGetToken error";
            case -5:
                return "requestToken error";
            case -6:
                return "method busy";
            default:
                return "unknown error";
        }
    }
}
