/*
 * Holds a unified native ad together with a copy of its headline, body, call to action, icon,
 * price, store, star rating and advertiser, taken when it is constructed. Each getter returns null
 * when there is no ad. Otherwise it asks the ad for the current value and falls back to the copy
 * only when that value is null. destroy() forwards to the ad when one is present, and NativeAdView
 * creates one of these for each loaded ad.
 */
package dla.admob;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public final class DikUna {

    private final UnifiedNativeAd ad;

    private final String headline;
    private final String body;
    private final String callToAction;
    private final NativeAd.Image icon;
    private final String price;
    private final String store;
    private final Double starRating;
    private final String advertiser;

    public DikUna(final UnifiedNativeAd ad) {
        this.ad = ad;
        // A null ad is allowed: every copied field is then null and every getter returns null.
        if (ad != null) {
            this.headline = ad.getHeadline();
            this.body = ad.getBody();
            this.callToAction = ad.getCallToAction();
            this.icon = ad.getIcon();
            this.price = ad.getPrice();
            this.store = ad.getStore();
            this.starRating = ad.getStarRating();
            this.advertiser = ad.getAdvertiser();
        } else {
            this.headline = null;
            this.body = null;
            this.callToAction = null;
            this.icon = null;
            this.price = null;
            this.store = null;
            this.starRating = null;
            this.advertiser = null;
        }
    }

    public UnifiedNativeAd getAd() {
        return this.ad;
    }

    public String getHeadline() {
        // For example, if the headline was "Sale" at construction and the ad now returns null, the
        // check below falls through to the copy and "Sale" is returned; with no ad at all, null is
        // returned before the ad is touched.
        if (this.ad == null) {
            return null;
        }
        final String headline = this.ad.getHeadline();
        return headline != null ? headline : this.headline;
    }

    public String getBody() {
        if (this.ad == null) {
            return null;
        }
        final String body = this.ad.getBody();
        return body != null ? body : this.body;
    }

    public String getCallToAction() {
        if (this.ad == null) {
            return null;
        }
        final String callToAction = this.ad.getCallToAction();
        return callToAction != null ? callToAction : this.callToAction;
    }

    public NativeAd.Image getIcon() {
        if (this.ad == null) {
            return null;
        }
        final NativeAd.Image icon = this.ad.getIcon();
        return icon != null ? icon : this.icon;
    }

    public String getPrice() {
        if (this.ad == null) {
            return null;
        }
        final String price = this.ad.getPrice();
        return price != null ? price : this.price;
    }

    public String getStore() {
        if (this.ad == null) {
            return null;
        }
        final String store = this.ad.getStore();
        return store != null ? store : this.store;
    }

    public Double getStarRating() {
        if (this.ad == null) {
            return null;
        }
        final Double starRating = this.ad.getStarRating();
        return starRating != null ? starRating : this.starRating;
    }

    public String getAdvertiser() {
        if (this.ad == null) {
            return null;
        }
        final String advertiser = this.ad.getAdvertiser();
        return advertiser != null ? advertiser : this.advertiser;
    }

    /**
     * Does nothing when there is no ad.
     */
    public void destroy() {
        if (this.ad != null) {
            this.ad.destroy();
        }
    }
}
