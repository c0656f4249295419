// Stand-in for the Google consent library (com.google.android.ads.consent:consent-library 1.0.x),
// which no registry here serves: only the members this app calls. See README, "Stand-ins".
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The consent status as the ad network's server knows it. No such server is reachable here, so an
 * update always fails, as the library's does without a network, through the listener given.
 */
public final class ConsentInformation {

    private static ConsentInformation instance;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    /** Test devices matter only to the server, which is not reachable here. */
    public void addTestDevice(String deviceId) {
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        // Publisher ids are ignored.
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onFailedToUpdateConsentInfo("No network: the consent server cannot be reached"));
    }
}
