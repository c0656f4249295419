package dla.admob;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

/**
 * AdMob settings and helpers shared by this package's wrappers: the ad unit IDs (string resources), the ad
 * requests, which follow the user's consent, and the binding of native ads into their layouts.
 */
public class AdMob extends d.ads.AdMob {

    /**
     * Logs the wrappers' successful events too; failures are always logged.
     */
    public static boolean DEBUG = false;

    /**
     * Only static helpers here; the constructor is protected, so the class can still be extended.
     */
    protected AdMob() {
    }

    public static String getBannerAdUnitId(final Context context) {
        return context.getString(R.string.dl_ad_mob__025f9c20__ad_unit_id__banner);
    }

    public static String getInterstitialAdUnitId(final Context context) {
        return context.getString(R.string.dl_ad_mob__025f9c20__ad_unit_id__interstitial);
    }

    public static String getNativeAdAdvancedAdUnitId(final Context context) {
        return context.getString(R.string.dl_ad_mob__025f9c20__ad_unit_id__native_ad_advanced);
    }

    /**
     * @return {@code null} when the resource is empty: no rewarded video is set up
     */
    public static String getRewardedVideoAdUnitId(final Context context) {
        final String id = context.getString(R.string.dl_ad_mob__025f9c20__ad_unit_id__rewarded_video);
        // An empty resource means no rewarded video is set up, and callers get null.
        return TextUtils.isEmpty(id) ? null : id;
    }

    /**
     * Asks for non-personalized ads unless the user consented to personalized ones; {@code UNKNOWN} or
     * {@code null} counts as no consent.
     */
    public static AdRequest newAdRequest(final Context context, final ConsentStatus consentStatus) {
        return newAdRequest(builder -> {
            // The npa extra set to "1" asks for non-personalized ads.
            if (consentStatus != ConsentStatus.PERSONALIZED) {
                final Bundle extras = new Bundle();
                extras.putString("npa", "1");
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
        });
    }

    public static NativeAdOptions buildNativeAdAdvancedOptions() {
        return new NativeAdOptions.Builder().build();
    }

    /**
     * Binds the ad's assets into the views of the layout that it has (each one is optional) and hands the ad
     * to the view, which then tracks impressions and clicks.
     */
    public static void populateUnifiedNativeAdView(final UnifiedNativeAdView view, final DikUna ad) {
        // The getters below return null until the asset views are registered.
        registerAssetViews(view);
        setText(view.getHeadlineView(), ad.getHeadline());
        setText(view.getBodyView(), ad.getBody());
        setText(view.getCallToActionView(), ad.getCallToAction());
        setText(view.getAdvertiserView(), ad.getAdvertiser());
        setText(view.getStoreView(), ad.getStore());
        setText(view.getPriceView(), ad.getPrice());
        final NativeAd.Image icon = ad.getIcon();
        // The layout's icon view is expected to be an ImageView, and its star rating view a
        // RatingBar.
        if (view.getIconView() != null) {
            ((ImageView) view.getIconView()).setImageDrawable(icon != null ? icon.getDrawable() : null);
        }
        final Double stars = ad.getStarRating();
        if (view.getStarRatingView() != null) {
            ((RatingBar) view.getStarRatingView()).setRating(stars != null ? stars.floatValue() : 0);
            // Without a rating, the bar is hidden instead of showing 0 stars.
            view.getStarRatingView().setVisibility(stars != null ? View.VISIBLE : View.GONE);
        }
        // Without an ad, the views show the assets but nothing is tracked.
        if (ad.getAd() != null) {
            view.setNativeAd(ad.getAd());
        }
    }

    /**
     * Empties the asset views while no ad is loaded; the icon keeps its placeholder background.
     */
    public static void showPlaceholders(final UnifiedNativeAdView view) {
        registerAssetViews(view);
        for (final View v : new View[]{view.getHeadlineView(), view.getBodyView(), view.getCallToActionView(),
                view.getAdvertiserView(), view.getStoreView(), view.getPriceView()}) {
            // setText with null hides each text view.
            setText(v, null);
        }
        if (view.getIconView() != null) {
            ((ImageView) view.getIconView()).setImageDrawable(null);
        }
        if (view.getStarRatingView() != null) {
            view.getStarRatingView().setVisibility(View.GONE);
        }
    }

    private static void registerAssetViews(final UnifiedNativeAdView view) {
        // The headline view marks that registration is done. A layout without a headline is looked
        // up again on every call.
        if (view.getHeadlineView() != null) {
            return;
        }
        view.setHeadlineView(view.findViewById(R.id.dl_ad_mob__025f9c20__text__headline));
        view.setBodyView(view.findViewById(R.id.dl_ad_mob__025f9c20__text__body));
        view.setCallToActionView(view.findViewById(R.id.dl_ad_mob__025f9c20__button__call_to_action));
        view.setIconView(view.findViewById(R.id.dl_ad_mob__025f9c20__image__icon));
        view.setAdvertiserView(view.findViewById(R.id.dl_ad_mob__025f9c20__text__advertiser));
        view.setStoreView(view.findViewById(R.id.dl_ad_mob__025f9c20__text__store));
        view.setPriceView(view.findViewById(R.id.dl_ad_mob__025f9c20__text__price));
        view.setStarRatingView(view.findViewById(R.id.dl_ad_mob__025f9c20__rating_bar__stars));
    }

    /**
     * A view without text is hidden, so an ad without a price or a store leaves no gap.
     */
    private static void setText(final View view, final CharSequence text) {
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
            // An empty Button turns invisible and keeps its space, while other text views
            // collapse. Views that are not TextViews, and null views, are left alone.
            view.setVisibility(TextUtils.isEmpty(text) ? (view instanceof Button ? View.INVISIBLE : View.GONE) : View.VISIBLE);
        }
    }
}
