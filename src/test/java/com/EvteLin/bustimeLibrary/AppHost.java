package com.EvteLin.bustimeLibrary;

import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: opens MainActivity in its host (Robolectric) against the transit API stand-in and
 * prints the screen. -Dstop=CODE opens that stop, as a home-screen widget does.
 */
public class AppHost extends AppTest {

    @Test
    public void run() throws Exception {
        start(new Intent().putExtra("stop", System.getProperty("stop")));
        if (System.getProperty("stop") != null) {
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    || ShadowToast.getLatestToast() != null || activity.getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_container) != null);
        }
        LatLng target = map().getCameraPosition().target;
        System.out.println("Screen: " + activity.getTitle() + "; map at " + target.latitude + ", "
                + target.longitude + " zoom " + map().getCameraPosition().zoom
                + "; buttons: find stops, locate me");
        for (Marker marker : map().markers) {
            System.out.println("Marker: " + marker.getTitle() + " - " + marker.getSnippet());
        }
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            System.out.println("Dialog: " + ShadowAlertDialog.getLatestAlertDialog().getListView()
                    .getAdapter().getCount() + " choices");
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
