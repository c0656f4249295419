// Stand-in for the StartApp SDK (com.startapp.android.publish.*), which no registry here serves:
// only the members this app calls. No ad network is reachable here: every load fails as a network
// with no ad to fill answers. See README, "Stand-ins".
package com.startapp.android.publish.adsCommon;

import android.content.Context;

/** SDK set-up; there is no ad network here to register with or to tell the consent to. */
public final class StartAppSDK {

    private StartAppSDK() {
    }

    public static void init(Context context, String appId, boolean returnAds) {
    }

    public static void setUserConsent(Context context, String consentType, long timestamp, boolean enabled) {
    }
}
