package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

/** Stand-in for a line on the map of Google Play services maps. */
public final class Polyline {
    private final GoogleMap map;
    private final PolylineOptions options;

    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return options.points;
    }

    public int getColor() {
        return options.color;
    }

    public void remove() {
        map.polylines.remove(this);
    }
}
