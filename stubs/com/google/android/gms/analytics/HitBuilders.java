package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the hit builders of Google Analytics. */
public class HitBuilders {

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
