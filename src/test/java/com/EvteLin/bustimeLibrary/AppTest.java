package com.EvteLin.bustimeLibrary;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.Callable;

import transit.TransitServer;

/** Starts the transit stand-in and MainActivity as the app runs them, and waits for answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    TransitServer server;
    ActivityController<? extends MainActivity> controller;
    MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new TransitServer(0, new File("stubs/transit/transit-data.json"));
        System.setProperty("server.url", server.url());
        MainFragment.finish = false;
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("server.url");
    }

    MainActivity start(Intent intent) {
        return start(MainActivity.class, intent);
    }

    MainActivity start(Class<? extends MainActivity> type, Intent intent) {
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller.get();
        return activity;
    }

    MainActivity start() {
        return start(new Intent());
    }

    MainFragment mainFragment() {
        return (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    GoogleMap map() {
        return ((SupportMapFragment) mainFragment().getChildFragmentManager()
                .findFragmentById(R.id.map)).getMap();
    }

    Marker marker(String title) {
        for (Marker marker : map().markers) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    Fragment panel() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    String panelText(int id) {
        return ((TextView) panel().getView().findViewById(id)).getText().toString();
    }

    /** The find-stops button, around the camera target. */
    void findStops() throws Exception {
        int shown = map().markers.size();
        activity.findViewById(R.id.fab_1).performClick();
        waitFor(() -> map().markers.size() > shown);
    }

    /** Taps a stop's info window, of a stop with one line, and waits for its buses and route. */
    void showBuses(String stop) throws Exception {
        Fragment before = panel();
        map().onInfoWindowClickListener.onInfoWindowClick(marker(stop));
        waitFor(() -> panel() != before && panel() instanceof BusFragment && !map().polylines.isEmpty());
    }

    void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
