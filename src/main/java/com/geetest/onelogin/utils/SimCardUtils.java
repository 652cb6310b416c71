package com.geetest.onelogin.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SimCardUtils {

    /**
     * "CM", "CU" or "CT" for the SIM's operator code (MCC and MNC); any other code is returned as
     * it is, and no SIM gives an empty string.
     */
    public static String getOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String code = tm.getSimOperator();
        if (code == null) {
            return "";
        }
        switch (code) {
            case "46000":
            case "46002":
            case "46007":
                return "CM";
            case "46001":
            case "46006":
            case "46009":
                return "CU";
            case "46003":
            case "46005":
            case "46011":
                return "CT";
            default:
                return code;
        }
    }
}
