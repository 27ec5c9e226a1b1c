package com.EvteLin.bustimeLibrary;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application, which holds the one analytics Tracker that the screens report to.
 */
public class AnalyticsApp extends Application {
    private Tracker mTracker;

    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
        }
        return mTracker;
    }
}
