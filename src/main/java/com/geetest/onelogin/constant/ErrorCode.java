/*
 * Flow-level failures use -202xx and the user's cancel uses -20301. Carrier failures use -40nxx,
 * where n is 1, 2 or 3 for the CM, UNI and CT constants, and the last digit separates the
 * pre-fetch (1) from the token request (2). The codes are strings and go as they are into the
 * errorCode field.
 */
package com.geetest.onelogin.constant;

/**
 * Error codes of the flow's results.
 */
public class ErrorCode {
    public static final String NETWORK_UNAVAILABLE = "-20201";
    public static final String NO_SIM_CARD = "-20202";
    public static final String NO_DATA_NETWORK = "-20203";
    public static final String NO_OPERATOR = "-20204";
    public static final String OPERATOR_ERROR = "-20205";
    public static final String TIMEOUT = "-20206";
    public static final String API_SERVER_ERROR = "-20207";
    public static final String PRE_TOKEN_FAILED = "-20208";
    public static final String USER_CANCEL = "-20301";
    public static final String CM_PRE_LOGIN = "-40101";
    public static final String CM_REQUEST_TOKEN = "-40102";
    public static final String UNI_PRE_LOGIN = "-40201";
    public static final String UNI_REQUEST_TOKEN = "-40202";
    public static final String CT_PRE_LOGIN = "-40301";
    public static final String CT_REQUEST_TOKEN = "-40302";
}
