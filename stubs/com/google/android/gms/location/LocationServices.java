package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services location (a device service). The fused last location hands on
 * to the platform LocationManager: the newest last known fix of any provider, or null.
 */
public final class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    public static final class FusedLocationProviderApi {
        /**
         * Works whether or not the client is connected, whereas the real call throws
         * IllegalStateException for a client that is not yet connected.
         */
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = (LocationManager) client.getContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            Location last = null;
            for (String provider : manager.getAllProviders()) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
            return last;
        }
    }
}
