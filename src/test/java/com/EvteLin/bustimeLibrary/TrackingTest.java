/*
 * Robolectric tests of tracking one bus. After the buses of a stop are listed, a bus marker's info
 * window opens its panel, and the panel's track button puts a magenta marker on the map, posts a
 * notification and, with sound on, speaks the distance. Markers are told apart only by hue and
 * snippet. Each 30-second idle of the main looper runs one tracking step, and the tracked bus is
 * then expected one stop nearer. The tests cover the bus leaving, cancelling from the notification
 * or the menu, activity recreation and tapping the notification, checking each time whether a step
 * is still queued on the tracking handler.
 */
package com.EvteLin.bustimeLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class TrackingTest extends AppTest {
    /**
     * Copy of the stop's bus markers, taken before tracking starts. bus() searches this copy, so a
     * test can later track another bus from that first listing after tracking has changed the
     * map's markers.
     */
    private List<Marker> shownBeforeTracking;

    /** Opens the buses of CENTRE ST/WORTH ST, where the bus of busSnippet is, and tracks it. */
    private void track(String busSnippet) throws Exception {
        start();
        findStops();
        showBuses("CENTRE ST/WORTH ST");
        shownBeforeTracking = new ArrayList<Marker>(map().markers);
        trackAgain(bus(busSnippet));
    }

    private Marker bus(String snippet) {
        for (Marker marker : shownBeforeTracking) {
            if (snippet.equals(marker.getSnippet())) {
                return marker;
            }
        }
        return null;
    }

    private void trackAgain(Marker bus) throws Exception {
        // Kept so the wait below passes only once a new panel replaces it, not on a BusFragment
        // that is already shown.
        Fragment before = panel();
        map().onInfoWindowClickListener.onInfoWindowClick(bus);
        waitFor(() -> panel() != before && panel() instanceof BusFragment);
        panel().getView().findViewById(R.id.track).performClick();
        // Tracking has started once any magenta marker exists.
        waitFor(() -> tracker() != null);
    }

    /** The magenta markers, oldest first. */
    private List<Marker> trackers() {
        List<Marker> trackers = new ArrayList<Marker>();
        // The map keeps markers in insertion order, so the trackers come out oldest first.
        for (Marker marker : map().markers) {
            if (marker.getIcon().hue == BitmapDescriptorFactory.HUE_MAGENTA) {
                trackers.add(marker);
            }
        }
        return trackers;
    }

    /** The newest magenta marker. */
    private Marker tracker() {
        List<Marker> trackers = trackers();
        return trackers.isEmpty() ? null : trackers.get(trackers.size() - 1);
    }

    private boolean trackerShows(String snippet) {
        return tracker() != null && snippet.equals(tracker().getSnippet());
    }

    private void tapNotification(String refreshedSnippet) throws Exception {
        // Replays the notification's content intent as a new intent to the running activity, as a
        // tap would.
        controller.newIntent(shadowOf(notifications().get(0).contentIntent).getSavedIntent());
        waitFor(() -> trackerShows(refreshedSnippet));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private void after30Seconds(String trackerSnippet) throws Exception {
        // Runs what the main looper has scheduled within the next 30 seconds, which includes one
        // tracking step. A null snippet means the step is expected to end tracking, which shows as
        // MainFragment.finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> trackerSnippet == null ? MainFragment.finish
                : trackerShows(trackerSnippet));
    }

    private boolean repeating() {
        // True while the next tracking step is still queued. Tests check it to see that ending
        // tracking stops the repeats.
        return activity.trackingHandler.hasCallbacks(activity.trackingStep);
    }

    @Test
    public void trackingShowsNotifiesSpeaksAndRepeats() throws Exception {
        // Sound is switched on before start so that the tracked distance is spoken.
        RuntimeEnvironment.getApplication().getSharedPreferences("sound", Context.MODE_PRIVATE).edit()
                .putBoolean("sound", true).commit();
        track("3 stops away");
        // The tracker shows a fresh reading, so its text need not match the snippet of the listing
        // it was picked from.
        assertEquals("0.6 miles away", tracker().getSnippet());
        Notification notification = notifications().get(0);
        assertEquals("Bus tracked: M15", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("0.6 miles away", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Cancel Tracking", notification.actions[0].title.toString());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("0.6 miles away", shadowOf(tts).getLastSpokenText());
        // One step later the bus is a stop nearer, and the new distance is both shown and spoken.
        after30Seconds("1 stop away");
        assertEquals("1 stop away", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void theBusLeavingEndsTrackingAndANewOneStarts() throws Exception {
        track("2 stops away");
        assertEquals("1 stop away", tracker().getSnippet());
        after30Seconds("approaching");
        after30Seconds("at stop");
        after30Seconds(null);
        assertEquals("The bus has left", ShadowToast.getTextOfLatestToast());
        assertNull(tracker());
        assertTrue(notifications().isEmpty());
        // A further 30 seconds must not bring back a step once tracking has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(repeating());

        trackAgain(bus("3 stops away"));
        assertEquals("0.6 miles away", tracker().getSnippet());
        assertTrue(repeating());
    }

    @Test
    public void cancelFromTheNotificationOrTheMenuEndsTracking() throws Exception {
        track("2 stops away");
        // Fires the notification's first action, Cancel Tracking.
        notifications().get(0).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(MainFragment.finish);
        assertTrue(notifications().isEmpty());
        assertNull(tracker());
        assertFalse(repeating());

        trackAgain(bus("3 stops away"));
        assertTrue(repeating());
        tapNotification("1 stop away");
        // Tracking must survive recreating the activity. The new activity gets its own marker for
        // the tracked bus, one step further on.
        controller.recreate();
        activity = controller.get();
        waitFor(() -> tracker() != null);
        assertEquals("approaching", tracker().getSnippet());
        after30Seconds("at stop");
        // Each step replaces the tracker marker rather than adding another.
        assertEquals(1, trackers().size());
        shadowOf(activity).clickMenuItem(R.id.stopTracking);
        assertFalse(repeating());
        assertTrue(notifications().isEmpty());
        assertNull(tracker());
    }

    @Test
    public void tappingTheNotificationShowsTheTrackedBusRefreshed() throws Exception {
        track("3 stops away");
        tapNotification("1 stop away");
        assertTrue(tracker().infoWindowShown);
        // Tapping the notification also centres the camera on the tracker.
        assertEquals(tracker().getPosition().latitude, map().getCameraPosition().target.latitude, 1e-9);
        assertNotNull(notifications().get(0));
        // Opening the tracker's info window must not start a second tracker, as the count below
        // checks.
        map().onInfoWindowClickListener.onInfoWindowClick(tracker());
        after30Seconds("approaching");
        assertEquals(1, trackers().size());
        tapNotification("at stop");
        shadowOf(activity).clickMenuItem(R.id.stopTracking);
        assertEquals(0, trackers().size());
    }
}
