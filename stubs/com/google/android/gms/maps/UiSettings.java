package com.google.android.gms.maps;

/** Stand-in for the map's UI settings (Google Play services maps): it keeps the two flags. */
public class UiSettings {
    public boolean myLocationButtonEnabled = true;
    public boolean zoomControlsEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
