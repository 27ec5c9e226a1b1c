package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Stand-in for the banner view of Google Play services ads: it shows nothing and keeps the request. */
public class AdView extends View {
    public AdRequest loadedRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Any request is accepted here, unlike the real view, which throws unless the ad size and unit
     * ID are set first.
     */
    public void loadAd(AdRequest request) {
        loadedRequest = request;
    }
}
