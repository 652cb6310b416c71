/*
 * Queries TelephonyManager for the SIM state and the mobile data state.
 */
package com.geetest.onelogin.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneUtils {

    public static boolean hasSimCard(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_READY counts; absent, locked or unknown states return false.
        return tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public static boolean isMobileDataEnabled(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Reflects the mobile data setting, not whether a connection is up.
        return tm.isDataEnabled();
    }
}
