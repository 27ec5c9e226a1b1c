package com.google.android.gms.location;

import android.location.Location;

/** Stand-in for the location listener of Google Play services location. */
public interface LocationListener {
    void onLocationChanged(Location location);
}
