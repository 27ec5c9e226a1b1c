package com.bugsense.trace;

import android.util.Log;

/** Stand-in for BugSense crash reporting: a breadcrumb is logged. */
public final class BugSenseHandler {
    private BugSenseHandler() {
    }

    public static void leaveBreadcrumb(String breadcrumb) {
        Log.d("BugSense", breadcrumb);
    }
}
