package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the map fragment of Google Play services maps. Its view is an empty frame; the map
 * it hands out draws nothing and keeps what is put on it.
 */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /**
     * Never null here, even before the view exists, whereas the real getMap gives null until the
     * map is ready.
     */
    public GoogleMap getMap() {
        return map;
    }
}
