package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** Stand-in for the camera update factory of Google Play services maps. */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /**
     * Needs no maps initialization, unlike the real factory, which throws until the maps library
     * is initialized.
     */
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }
}
