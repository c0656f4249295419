// Stand-in for Google Analytics for Android (com.google.android.gms.analytics): its Tracker and
// HitBuilders live in play-services-analytics-impl, which no registry here serves, and the one
// served build that still holds them (8.4.0) fails against the Play services base the ads bring.
// Only the members this app calls. See README, "Stand-ins".
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/** Builds hits from the fields set on it; with no server to dispatch to, each hit is logged. */
public class Tracker {

    private final Map<String, String> fields = new HashMap<>();

    Tracker(String trackingId) {
        // The real tracker keys fields as "&tid" and "&cd".
        fields.put("trackingId", trackingId);
    }

    public void setScreenName(String screenName) {
        fields.put("screenName", screenName);
    }

    public void send(Map<String, String> hit) {
        final Map<String, String> all = new HashMap<>(fields);
        all.putAll(hit);
        Log.d("GAv4", "Hit not dispatched (no analytics server): " + all);
    }
}
