package com.google.android.gms.maps.model;

import java.io.Serializable;

/** Stand-in for a map coordinate (Google Play services maps), in degrees. */
public final class LatLng implements Serializable {
    public final double latitude;
    public final double longitude;

    /**
     * Kept as given, whereas the real LatLng clamps latitude and wraps longitude.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
