/*
 * Static helpers used to build backend requests: an MD5 hex digest, a User-Agent string, a cookie
 * string of app and device fields, URL-safe Base64, and a delayed location lookup that adds an
 * x-location header. The location helpers share two static fields. locationListener is
 * unregistered and cleared by both OneShotLocationListener and LocationHeaderTask, whichever acts
 * first. locationProvider names the provider whose last known fix LocationHeaderTask reads.
 */
package com.welronia.yp.onelogin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class SdkUtils {
    /**
     * Each byte is masked to 0..255 and padded to two hex digits, so byte 0x0A gives "0a" rather
     * than "a" and the result is always 32 characters. It returns null if MD5 or UTF-8 is
     * unavailable.
     */
    public static String md5Hex(final String text) {
        try {
            final MessageDigest messageDigest = MessageDigest.getInstance("MD5");

            final byte[] digest = messageDigest.digest(text.getBytes("UTF-8"));
            final StringBuilder sb = new StringBuilder(2 * digest.length);
            for (final byte aDigest : digest) {
                if ((aDigest & 0xFF) < 0x10) {
                    sb.append("0");
                }

                sb.append(Integer.toHexString(aDigest & 0xFF));
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Built from the OS release, model, device name, SDK version and language. Non-ASCII
     * characters are removed, so a model name with Chinese characters keeps only its ASCII parts.
     * If anything throws, a fixed browser-style string is returned instead.
     */
    public static String getUserAgent() {
        try {
            String userAgent = "Mozilla/5.0 " + "(Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " " + Build.DEVICE + ") " + QPOneLogin.getInstance().getSDKVersion() + " Language/" + Locale.getDefault().getLanguage();

            return userAgent.replaceAll("[^\\x00-\\x7F]", "");
        } catch (Exception e) {
        }

        return "Mozilla/5.0 (Linux; Android 9; MI 6 Build/PKQ1.190118.001; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/74.0.3729.136 Mobile Safari/537.36";
    }

    /**
     * Every value put here is a String, which getCookieString relies on when it casts. Both prefs
     * lookups default to "". An exception stops the filling, so a partly filled object can be
     * returned.
     */
    private static JSONObject getDeviceInfo(Context context) {
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("captchaId", PrefsStore.getInstance(context).getString("KEY_STRING_APP_ID", ""));
            deviceInfo.put("clientId", PrefsStore.getInstance(context).getString("KEY_STRING_CLIENT_ID", ""));
            deviceInfo.put("appVersion", getAppVersion(context));
            deviceInfo.put("sdkVersion", QPOneLogin.getInstance().getSDKVersion());
            deviceInfo.put("systemVersion", Build.VERSION.RELEASE);
            deviceInfo.put("os", "Android");
            deviceInfo.put("packageName", context.getPackageName());
            deviceInfo.put("appName", getAppName(context));
            deviceInfo.put("device_brand", Build.BRAND);
            deviceInfo.put("phoneModel", Build.BRAND + " " + Build.MODEL + " " + Build.DEVICE);

        } catch (Exception e) {
        }

        return deviceInfo;
    }

    /**
     * Produces key=value; pairs with a trailing semicolon after each pair. Only appName is
     * URL-encoded, because an app label may hold spaces or non-ASCII text. Any exception ends the
     * loop and keeps the pairs appended so far, which can leave an empty string.
     */
    public static String getCookieString(Context context) {
        StringBuilder cookie = new StringBuilder();
        try {
            JSONObject deviceInfo = getDeviceInfo(context);
            for (Iterator<String> keys = deviceInfo.keys(); keys.hasNext();) {
                String key = keys.next();
                String value = (String) deviceInfo.get(key);
                if (TextUtils.equals(key, "appName"))
                    value = URLEncoder.encode(value, "UTF-8");
                cookie.append(key).append("=").append(value).append(";");
            }
        } catch (Exception e) {
        }
        return cookie.toString();
    }

    /**
     * Returns the package's versionName, or "unknown" when the package lookup fails.
     */
    private static String getAppVersion(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "unknown";
    }

    /**
     * The label is cast to String, so a label that is some other CharSequence, like any lookup
     * failure, gives "unknown".
     */
    private static String getAppName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            return (String) pm.getApplicationLabel(applicationInfo);
        } catch (Exception e) {
            return "unknown";
        }
    }

    public static String encodeBase64(String input) {
        try {
            // URL-safe alphabet with no line breaks, padding kept. Returns an empty string if UTF-8
            // is unavailable.
            return Base64.encodeToString(input.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Name of the provider whose last known location LocationHeaderTask reads.
     */
    static String locationProvider;

    /**
     * The listener currently registered for location updates. It is null once either class below
     * has removed it.
     */
    static LocationListener locationListener = null;

    /**
     * Ends updates after the first fix. It removes whatever listener the static field holds, not
     * necessarily itself, and clears the field. The fix itself is ignored, and the other callbacks
     * do nothing.
     */
    static final class OneShotLocationListener implements LocationListener {
        final LocationManager locationManager;

        OneShotLocationListener(LocationManager manager) {
            this.locationManager = manager;
        }

        public final void onLocationChanged(Location location) {
            LocationListener listener = SdkUtils.locationListener;
            if (listener != null) {
                this.locationManager.removeUpdates(listener);
            }

            SdkUtils.locationListener = null;
        }

        public final void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public final void onProviderEnabled(String provider) {
        }

        public final void onProviderDisabled(String provider) {
        }
    }

    /**
     * Waits one second to give a fresh fix time to arrive, stops updates, then adds the last known
     * location to the header map, for example "lat=1.5,lon=2.25". The sleep blocks, so it belongs
     * off the main thread. If interrupted, it continues early. With no known location the map is
     * left unchanged.
     */
    static final class LocationHeaderTask implements Runnable {
        final LocationManager locationManager;

        final Map<String, String> params;

        LocationHeaderTask(LocationManager manager, Map<String, String> headers) {
            this.locationManager = manager;
            this.params = headers;
        }

        public final void run() {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Read once: a fix on the main thread may clear the field meanwhile.
            LocationListener listener = SdkUtils.locationListener;
            if (listener != null) {
                this.locationManager.removeUpdates(listener);
                SdkUtils.locationListener = null;
            }

            Location lastKnownLocation;
            if ((lastKnownLocation = this.locationManager.getLastKnownLocation(SdkUtils.locationProvider)) != null) {
                this.params.put("x-location", "lat=" + lastKnownLocation.getLatitude() + ",lon=" + lastKnownLocation.getLongitude());
            }

        }
    }
}
