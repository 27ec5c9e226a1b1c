package com.EvteLin.bustimeLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StopJobsTest extends AppTest {

    private Set<String> titles() {
        Set<String> titles = new HashSet<String>();
        for (Marker marker : map().markers) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    private Set<String> snippets() {
        Set<String> snippets = new HashSet<String>();
        for (Marker marker : map().markers) {
            snippets.add(marker.getSnippet());
        }
        return snippets;
    }

    private Marker markerWithSnippet(String snippet) {
        for (Marker marker : map().markers) {
            if (snippet.equals(marker.getSnippet())) {
                return marker;
            }
        }
        return null;
    }

    @Test
    public void findStopsShowsTheStopsNearTheCameraTarget() throws Exception {
        start();
        findStops();
        assertEquals(Set.of("PEARL ST/JOHN ST", "BROADWAY/CHAMBERS ST", "CENTRE ST/WORTH ST",
                "CHURCH ST/CHAMBERS ST", "CHAMBERS ST/CENTRE ST"), titles());
        assertEquals("Retrieving stops", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void findStopsWithoutConnectionSaysSo() {
        start();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        activity.findViewById(R.id.fab_1).performClick();
        assertEquals("No internet connection, please try again", ShadowToast.getTextOfLatestToast());
        assertTrue(map().markers.isEmpty());
    }

    @Test
    public void locateMeMovesToTheLastLocationAndLoadsItsStops() throws Exception {
        start();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7100);
        fix.setLongitude(-74.0110);
        fix.setTime(1);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        activity.findViewById(R.id.fab_gps).performClick();
        waitFor(() -> !map().markers.isEmpty());
        assertEquals(40.7100, map().getCameraPosition().target.latitude, 1e-9);
        assertEquals(17, map().getCameraPosition().zoom, 0);
        assertEquals(Set.of("LIBERTY ST/CHURCH ST", "WATER ST/WALL ST"), titles());
        assertEquals("Retrieving stops", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locateMeWithoutAFixMovesNothing() {
        start();
        activity.findViewById(R.id.fab_gps).performClick();
        assertEquals(40.714623, map().getCameraPosition().target.latitude, 1e-9);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void tappingAStopOpensItsPanelAndSendsAScreenView() throws Exception {
        start();
        findStops();
        map().onMarkerClickListener.onMarkerClick(marker("BROADWAY/CHAMBERS ST"));
        waitFor(() -> panel() instanceof StopFragment);
        assertEquals("BROADWAY/CHAMBERS ST", panelText(R.id.stopName));
        List<Map<String, String>> hits = ((AnalyticsApp) activity.getApplication()).getDefaultTracker().hits;
        assertEquals("Stop: BROADWAY/CHAMBERS ST", hits.get(hits.size() - 1).get("&cd"));
    }

    @Test
    public void busesAtAStopWithOneLine() throws Exception {
        start();
        findStops();
        showBuses("CENTRE ST/WORTH ST");
        assertEquals(Set.of("CENTRE ST/WORTH ST", "M15"), titles());
        assertEquals(Set.of("N", "2 stops away", "3 stops away"), snippets());
        assertEquals(1, map().polylines.size());
        assertEquals(Color.parseColor("#40c4ff"), map().polylines.get(0).getColor());
        Marker first = markerWithSnippet("2 stops away");
        assertEquals(first.getPosition().latitude, map().getCameraPosition().target.latitude, 1e-9);
        assertTrue(first.infoWindowShown);
        assertEquals("M15", panelText(R.id.busName));
        assertEquals("2 stops away", panelText(R.id.arrival));
    }

    @Test
    public void busesAtAStopWithSeveralLinesAfterPickingAll() throws Exception {
        start();
        findStops();
        map().onInfoWindowClickListener.onInfoWindowClick(marker("BROADWAY/CHAMBERS ST"));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select Bus Line", shadowOf(picker).getTitle());
        List<Object> lines = new ArrayList<Object>();
        for (int i = 0; i < picker.getListView().getAdapter().getCount(); i++) {
            lines.add(picker.getListView().getAdapter().getItem(i).toString());
        }
        assertEquals(List.of("M15", "M22", "All"), lines);
        assertEquals(Set.of("BROADWAY/CHAMBERS ST"), titles());
        shadowOf(picker).clickOnItem(2);
        waitFor(() -> map().polylines.size() == 2);
        assertEquals(Set.of("BROADWAY/CHAMBERS ST", "M15", "M22"), titles());
        Set<Integer> colors = new HashSet<Integer>();
        for (Polyline line : map().polylines) {
            colors.add(line.getColor());
        }
        assertEquals(Set.of(Color.parseColor("#40c4ff"), Color.YELLOW), colors);
        Set<String> recoloured = new HashSet<String>();
        for (Marker m : map().markers) {
            if (m.getIcon().hue == 60) {
                recoloured.add(m.getTitle());
            } else if (m.getIcon().hue != BitmapDescriptorFactory.HUE_AZURE) {
                assertEquals("BROADWAY/CHAMBERS ST", m.getTitle());
            }
        }
        assertEquals(1, recoloured.size());
    }

    @Test
    public void aStopWithNoBusComingSaysSo() throws Exception {
        start();
        map().moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(new LatLng(40.7100, -74.0110)).zoom(15).build()));
        findStops();
        map().onInfoWindowClickListener.onInfoWindowClick(marker("LIBERTY ST/CHURCH ST"));
        waitFor(() -> "No Buses at this time".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(panel());
    }

    @Test
    public void tappingABusOpensItsDetails() throws Exception {
        start();
        findStops();
        showBuses("CENTRE ST/WORTH ST");
        Fragment before = panel();
        map().onInfoWindowClickListener.onInfoWindowClick(markerWithSnippet("3 stops away"));
        waitFor(() -> panel() != before && panel() instanceof BusFragment);
        assertEquals("M15", panelText(R.id.busName));
        assertEquals("0.8 miles away", panelText(R.id.arrival));
    }

    @Test
    public void refreshQueriesTheStopAgain() throws Exception {
        start();
        findStops();
        showBuses("CENTRE ST/WORTH ST");
        map().markers.clear();
        map().polylines.clear();
        Fragment before = panel();
        before.getView().findViewById(R.id.refresh).performClick();
        waitFor(() -> panel() != before && panel() instanceof BusFragment && !map().polylines.isEmpty());
        assertEquals(Set.of("CENTRE ST/WORTH ST", "M15"), titles());
        assertEquals(Set.of("N", "2 stops away", "3 stops away"), snippets());
    }

    @Test
    public void rotationKeepsMarkersSelectionAndLines() throws Exception {
        start();
        CameraPosition camera = map().getCameraPosition();
        findStops();
        showBuses("CHURCH ST/CHAMBERS ST");
        map().moveCamera(CameraUpdateFactory.newCameraPosition(camera));
        findStops();
        showBuses("CENTRE ST/WORTH ST");
        controller.recreate();
        controller.recreate();
        activity = controller.get();
        waitFor(() -> panel() instanceof BusFragment);
        assertEquals(3, map().markers.size());
        assertEquals(Set.of("CENTRE ST/WORTH ST", "M15"), titles());
        assertEquals(Set.of("N", "2 stops away", "3 stops away"), snippets());
        assertTrue(markerWithSnippet("2 stops away").infoWindowShown);
        assertEquals(1, map().polylines.size());
        assertEquals("M15", panelText(R.id.busName));
    }
}
