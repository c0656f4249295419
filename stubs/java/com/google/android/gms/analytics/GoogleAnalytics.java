// Stand-in for Google Analytics for Android (com.google.android.gms.analytics): its Tracker and
// HitBuilders live in play-services-analytics-impl, which no registry here serves, and the one
// served build that still holds them (8.4.0) fails against the Play services base the ads bring.
// Only the members this app calls. See README, "Stand-ins".
package com.google.android.gms.analytics;

import android.content.Context;

/** Hands out trackers; there is no analytics server here to dispatch their hits to. */
public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
