// Stand-in for the StartApp SDK (com.startapp.android.publish.*), which no registry here serves:
// only the members this app calls. No ad network is reachable here: every load fails as a network
// with no ad to fill answers. See README, "Stand-ins".
package com.startapp.android.publish.ads.nativead;

import android.content.Context;

import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.util.ArrayList;

/** Loads native ads; the list of loaded ones stays empty, as no ad is ever filled. */
public class StartAppNativeAd extends Ad {

    private final ArrayList<NativeAdDetails> nativeAds = new ArrayList<>();

    public StartAppNativeAd(Context context) {
    }

    public boolean loadAd(NativeAdPreferences preferences, AdEventListener listener) {
        nativeAds.clear();
        failToLoad(listener);
        return true;
    }

    public ArrayList<NativeAdDetails> getNativeAds() {
        return nativeAds;
    }
}
