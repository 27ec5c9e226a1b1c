package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/** Stand-in for a marker on the map of Google Play services maps. */
public final class Marker {
    private final GoogleMap map;
    private final MarkerOptions options;
    public boolean infoWindowShown;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    public void setIcon(BitmapDescriptor icon) {
        options.icon(icon);
    }

    public void showInfoWindow() {
        // Sets a flag that nothing clears, whereas the real marker draws the info window.
        infoWindowShown = true;
    }

    public void remove() {
        map.markers.remove(this);
    }
}
