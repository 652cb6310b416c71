package cn.com.chinatelecom.account.api.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络与网关地址
 */
public class NetworkHelper {

    /**
     * True when the active network is the mobile one (so requests go out over the carrier's
     * network by default). Needs ACCESS_NETWORK_STATE.
     */
    public static boolean isDefaultNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * The gateway host, from the "ctauth.host" system property; may carry a ":port".
     */
    public static String getHost() {
        return System.getProperty("ctauth.host", "gateway.ctaccount.example");
    }
}
