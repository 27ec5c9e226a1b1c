package com.EvteLin.bustimeLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.signin.internal.HashAccumulator;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void startShowsMapAndButtonsAndKeepsTheCamera() {
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_gps).getVisibility());
        CameraPosition camera = map().getCameraPosition();
        assertEquals(40.714623, camera.target.latitude, 1e-9);
        assertEquals(-74.006605, camera.target.longitude, 1e-9);
        assertEquals(15, camera.zoom, 0);
        assertNull(((AdView) activity.findViewById(R.id.adView)).loadedRequest);

        map().moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(new LatLng(40.72, -74.01)).zoom(15).build()));
        controller.pause().stop().destroy();
        start();
        assertEquals(40.72, map().getCameraPosition().target.latitude, 1e-9);
        assertEquals(-74.01, map().getCameraPosition().target.longitude, 1e-9);
    }

    /** The free edition: the same app reported under the package com.EvteLin.bustimefree. */
    public static class FreeActivity extends MainActivity {
        @Override
        public String getPackageName() {
            return "com.EvteLin.bustimefree";
        }
    }

    @Test
    public void freeEditionLoadsAnAd() {
        start(FreeActivity.class, new Intent());
        assertNotNull(((AdView) activity.findViewById(R.id.adView)).loadedRequest);
    }

    @Test
    public void runningHashAddsBooleansAndObjectHashes() {
        assertEquals(((32 * 31 + "a".hashCode()) * 31) * 31,
                new HashAccumulator().addBoolean(true).addObject("a").addObject(null).addBoolean(false).hash());
    }
}
