package com.EvteLin.bustimeLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SavedTest extends AppTest {

    private void saveStop(String name) throws Exception {
        map().onMarkerClickListener.onMarkerClick(marker(name));
        waitFor(() -> panel() instanceof StopFragment && name.equals(panelText(R.id.stopName)));
        panel().getView().findViewById(R.id.save).performClick();
    }

    private ListView savedList() {
        shadowOf(activity).clickMenuItem(R.id.savedStops);
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) panel().getView().findViewById(R.id.saved_list);
    }

    private List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i).toString());
        }
        rows.sort(null);
        return rows;
    }

    private Map<String, String> savedMap() {
        return new Gson().fromJson(
                activity.getSharedPreferences("saved", Context.MODE_PRIVATE).getString("saved", null),
                MapWrapper.class).getMyMap();
    }

    /** Taps the row, then the contextual bar's item. */
    private void onRow(ListView list, String name, int action) throws Exception {
        int position = 0;
        while (!name.equals(list.getAdapter().getItem(position).toString())) {
            position++;
        }
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        contextualBar().getMenu().performIdentifierAction(action, 0);
    }

    private ActionMode contextualBar() throws Exception {
        Field mode = SavedFragment.class.getDeclaredField("mActionMode");
        mode.setAccessible(true);
        return (ActionMode) mode.get(panel());
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startWithTwoSavedStops() throws Exception {
        start();
        findStops();
        saveStop("BROADWAY/CHAMBERS ST");
        saveStop("CENTRE ST/WORTH ST");
    }

    @Test
    public void savedStopsAreListed() throws Exception {
        startWithTwoSavedStops();
        assertEquals(List.of("BROADWAY/CHAMBERS ST", "CENTRE ST/WORTH ST"), rows(savedList()));
        assertEquals(Map.of("BROADWAY/CHAMBERS ST", "308209", "CENTRE ST/WORTH ST", "308211"), savedMap());
    }

    @Test
    public void renameKeepsTheCode() throws Exception {
        startWithTwoSavedStops();
        ListView list = savedList();
        onRow(list, "CENTRE ST/WORTH ST", R.id.editStop);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals("CENTRE ST/WORTH ST", input.getText().toString());
        input.setText("Work");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("BROADWAY/CHAMBERS ST", "Work"), rows(list));
        assertEquals(Map.of("BROADWAY/CHAMBERS ST", "308209", "Work", "308211"), savedMap());
        onRow(list, "Work", R.id.editStop);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Map.of("BROADWAY/CHAMBERS ST", "308209", "Work", "308211"), savedMap());
    }

    @Test
    public void deleteAsksFirst() throws Exception {
        startWithTwoSavedStops();
        ListView list = savedList();
        onRow(list, "BROADWAY/CHAMBERS ST", R.id.deleteStop);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, savedMap().size());
        onRow(list, "BROADWAY/CHAMBERS ST", R.id.deleteStop);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("CENTRE ST/WORTH ST"), rows(list));
        assertEquals(Map.of("CENTRE ST/WORTH ST", "308211"), savedMap());
        assertNull(contextualBar());
    }

    @Test
    public void trafficSwitchesAtOnceAndHoldsAfterARestart() {
        start();
        shadowOf(activity).clickMenuItem(R.id.traffic);
        assertTrue(map().trafficEnabled);
        controller.pause().stop().destroy();
        start();
        assertTrue(map().trafficEnabled);
        shadowOf(activity).clickMenuItem(R.id.traffic);
        assertFalse(map().trafficEnabled);
        assertFalse(activity.getSharedPreferences("traffic", Context.MODE_PRIVATE).getBoolean("traffic", true));
    }

    @Test
    public void soundOffKeepsTrackingSilent() throws Exception {
        start();
        shadowOf(activity).clickMenuItem(R.id.sound);
        assertTrue(mainFragment().sound);
        shadowOf(activity).clickMenuItem(R.id.sound);
        assertFalse(mainFragment().sound);
        assertFalse(activity.getSharedPreferences("sound", Context.MODE_PRIVATE).getBoolean("sound", true));
        findStops();
        showBuses("CENTRE ST/WORTH ST");
        panel().getView().findViewById(R.id.track).performClick();
        NotificationManager notifications = (NotificationManager) activity
                .getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void startedWithAStopCodeShowsThatStopAndItsBuses() throws Exception {
        start(new Intent().putExtra("stop", "308211"));
        waitFor(() -> panel() instanceof BusFragment && !map().polylines.isEmpty());
        assertEquals("CENTRE ST/WORTH ST", map().markers.get(0).getTitle());
        assertEquals("M15", panelText(R.id.busName));
    }

    @Test
    public void aStopCodeWithoutConnectionSaysSo() {
        start();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        controller.newIntent(new Intent().putExtra("stop", "308211"));
        assertEquals("No internet connection, please try again", ShadowToast.getTextOfLatestToast());
        assertTrue(map().markers.isEmpty());
    }
}
