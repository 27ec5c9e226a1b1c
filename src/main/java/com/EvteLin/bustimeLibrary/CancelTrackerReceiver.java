package com.EvteLin.bustimeLibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The tracking notification's Cancel Tracking action: it ends tracking, so no more updates are
 * requested, and takes the notification and the tracked markers away.
 */
public class CancelTrackerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MainFragment.finish = true;
        MainFragment.cancelTracking();
    }
}
