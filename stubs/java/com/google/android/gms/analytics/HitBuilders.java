// Stand-in for Google Analytics for Android (com.google.android.gms.analytics): its Tracker and
// HitBuilders live in play-services-analytics-impl, which no registry here serves, and the one
// served build that still holds them (8.4.0) fails against the Play services base the ads bring.
// Only the members this app calls. See README, "Stand-ins".
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /** A screen-view hit. */
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            final Map<String, String> hit = new HashMap<>();
            // The real builder keys this as "&t".
            hit.put("hitType", "screenview");
            return hit;
        }
    }
}
