// Stand-in for Facebook Audience Network 5.x (com.facebook.ads), which cannot run here: its views need
// the old Android support library (android.support.v7.widget.RecyclerView), which no registry here
// serves; its class files carry no stack map frames, so the JVM refuses them; and its loads bind its
// own IPC service. Only the members this app calls. No ad network is reachable here: every load
// fails as a network with no ad to fill answers. See README, "Stand-ins".
package com.facebook.ads;

/** A native ad, whose assets the app lays out itself; no ad is ever filled, so it has none. */
public abstract class NativeAdBase implements Ad {

    /** Which media a load fetches before it reports. */
    public enum MediaCacheFlag {
        ALL
    }

    private NativeAdListener listener;

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(MediaCacheFlag mediaCacheFlag) {
        NoFill.report(this, listener);
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void unregisterView() {
    }

    public void destroy() {
        listener = null;
    }

    public boolean hasCallToAction() {
        return false;
    }

    public String getAdCallToAction() {
        return null;
    }

    public String getAdvertiserName() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public String getSponsoredTranslation() {
        return null;
    }

    public String getAdBodyText() {
        return null;
    }
}
