package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the options of a line on the map of Google Play services maps. */
public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<LatLng>();
    /**
     * Starts at 0, which is transparent, whereas the real default is opaque black.
     */
    int color;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }
}
