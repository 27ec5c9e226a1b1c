package com.google.android.gms.maps.model;

/** Stand-in for the marker icon factory of Google Play services maps. */
public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;
    public static final float HUE_YELLOW = 60.0f;
    public static final float HUE_GREEN = 120.0f;
    public static final float HUE_AZURE = 210.0f;
    public static final float HUE_VIOLET = 270.0f;
    public static final float HUE_MAGENTA = 300.0f;

    private BitmapDescriptorFactory() {
    }

    /**
     * Needs no maps initialization, unlike the real factory.
     */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
