package com.welronia.yp.onelogin;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * One-shot listener. The first fix unregisters the shared listener and clears it, so updates stop
 * after a single location.
 */
final class SdkUtils$1 implements LocationListener {
    final LocationManager locationManager;

    SdkUtils$1(LocationManager manager) {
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
