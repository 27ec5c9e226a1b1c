package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Play services map, a renderer. It draws nothing: it keeps its markers,
 * lines, camera, traffic flag and listeners where a test can read them.
 */
public class GoogleMap {

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public final List<Marker> markers = new ArrayList<Marker>();
    public final List<Polyline> polylines = new ArrayList<Polyline>();
    public boolean trafficEnabled;
    public boolean myLocationEnabled;
    public OnMyLocationButtonClickListener onMyLocationButtonClickListener;
    public OnMarkerClickListener onMarkerClickListener;
    public OnInfoWindowClickListener onInfoWindowClickListener;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    /**
     * Moves the camera at once, whereas the real map animates over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** The animation finishes at once. */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update);
        callback.onFinish();
    }

    /**
     * Null until the camera is first moved, whereas the real map always reports a current
     * position.
     */
    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    /**
     * No permission check here, whereas the real map throws SecurityException without location
     * permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }
}
