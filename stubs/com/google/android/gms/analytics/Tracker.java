package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for a Google Analytics tracker: each hit is kept, with the screen name set at the time. */
public class Tracker {
    public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&cd", screenName);
        hits.add(hit);
    }
}
