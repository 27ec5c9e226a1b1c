package com.google.android.gms.maps.model;

import java.io.Serializable;

/** Stand-in for a marker icon of Google Play services maps: a default marker of one hue. */
public final class BitmapDescriptor implements Serializable {
    /**
     * The real descriptor exposes no hue.
     */
    public final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
