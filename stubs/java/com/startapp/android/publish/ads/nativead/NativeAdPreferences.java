// Stand-in for the StartApp SDK (com.startapp.android.publish.*), which no registry here serves:
// only the members this app calls. No ad network is reachable here: every load fails as a network
// with no ad to fill answers. See README, "Stand-ins".
package com.startapp.android.publish.ads.nativead;

/** What a native ad request asks for; no request reaches a network here, so nothing reads it. */
public class NativeAdPreferences {

    public NativeAdPreferences setAdsNumber(int adsNumber) {
        return this;
    }

    public NativeAdPreferences setAutoBitmapDownload(boolean autoBitmapDownload) {
        return this;
    }

    public NativeAdPreferences setPrimaryImageSize(int primaryImageSize) {
        return this;
    }
}
