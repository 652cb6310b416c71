package com.welronia.yp.onelogin;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.Map;

/**
 * Waits one second for a fix, stops any pending updates, then writes the last known location into
 * params as "x-location: lat=..,lon=..". If no location is known, nothing is added.
 */
final class SdkUtils$2 implements Runnable {
    final LocationManager locationManager;

    final Map            params;

    SdkUtils$2(LocationManager manager, Map headers) {
        this.locationManager = manager;
        this.params = headers;
    }

    public final void run() {
        try {
            // An interrupt only cuts the wait short; the location is still read.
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
