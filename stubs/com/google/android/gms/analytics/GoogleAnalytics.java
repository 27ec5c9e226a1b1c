package com.google.android.gms.analytics;

import android.content.Context;

/** Stand-in for Google Analytics: it hands out trackers that keep their hits. */
public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The ID is ignored here, whereas a real tracker sends its hits under that property ID.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
