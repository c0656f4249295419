package app.ads;

import android.content.Context;

import app.ju.RoCycleIter;
import app.utils.AppSettings;

import d.ads.Layout;
import d.ads.admob.DSize;

import dla.ads.AdView;
import dla.ads.Interstitial;
import dla.ads.RewardedVideo;
import dla.fa.Fa;
import dla.start_app_ads.StartAppAds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The ad networks, in the order they are tried: each ad place cycles through the enabled ones, moving to the
 * next when a load fails. Each network makes its ads through the wrappers in dla.*.
 */
public enum AdProvider {
    /**
     * The declaration order is the order loadAll adds them, and so the order in which each ad
     * place tries them.
     */
    ADMOB,
    FACEBOOK,
    START_APP;

    /**
     * Picks a provider's native ad layout; {@code null} means that provider shows a banner instead.
     */
    public interface NativeAdLayoutPicker {
        Layout pick(AdProvider provider);
    }

    /**
     * @return a cycle over the enabled providers, empty when none is
     */
    public static RoCycleIter<AdProvider> loadAll(Context context) {
        // With no network enabled the list is empty, and so is the cycle; callers check hasNext
        // before asking for a provider.
        final List<AdProvider> providers = new ArrayList<>();
        if (AdMob.isSupported(context)) providers.add(ADMOB);
        if (Fa.isEnabled(context)) providers.add(FACEBOOK);
        if (StartAppAds.isEnabled(context)) providers.add(START_APP);
        return new RoCycleIter<>(providers);
    }

    /**
     * @param next {@code true} to move on to the next provider, {@code false} to keep the current one
     */
    public static AdProvider currentOrNext(RoCycleIter<AdProvider> providers, boolean next) {
        // Pass false for the first load of an ad place and true after a failure, to move on.
        return next ? providers.next() : providers.currentOrNext();
    }

    /**
     * @return each provider's layout as the picker gives it, for {@link app.fragments.AdsFragment}'s arguments
     */
    public static HashMap<AdProvider, Layout> makeNativeAdLayoutMap(RoCycleIter<AdProvider> providers, NativeAdLayoutPicker picker) {
        final HashMap<AdProvider, Layout> map = new HashMap<>();
        for (AdProvider provider : providers) {
            // A null layout is stored as well; AdsFragment then shows a banner for that provider.
            map.put(provider, picker.pick(provider));
        }
        return map;
    }

    public AdView newBigNativeAd(Context context) {
        switch (this) {
            case ADMOB: return newNativeAd(context, dla.admob.NativeAdView.BIG_LAYOUT);
            case FACEBOOK: return newNativeAd(context, dla.fa.NativeAdView.BIG_LAYOUT);
            // StartApp has a single native ad class, sized by its own layout enum.
            default: return new dla.start_app_ads.NativeAd(context, dla.start_app_ads.NativeAd.Layout.BIG);
        }
    }

    public AdView newNativeAdForLists(Context context) {
        switch (this) {
            case ADMOB: return newNativeAd(context, dla.admob.NativeAdView.SMALL_LAYOUT_FOR_LISTS);
            case FACEBOOK: return newNativeAd(context, dla.fa.NativeAdView.SMALL_LAYOUT);
            default: return new dla.start_app_ads.NativeAd(context, dla.start_app_ads.NativeAd.Layout.SMALL);
        }
    }

    /**
     * @param layout a layout of this provider's native ads (StartApp's take no other layout than its own)
     */
    public AdView newNativeAd(Context context, Layout layout) {
        switch (this) {
            case ADMOB: return new dla.admob.NativeAdView(context, AppSettings.Ads.getAdMobConsentStatus(context), layout);
            case FACEBOOK: return new dla.fa.NativeAdView(context, layout, null);
            // The given layout is ignored for StartApp; it always gets its small layout for lists.
            default: return newNativeAdForLists(context);
        }
    }

    /**
     * @param size AdMob's banner size, {@code null} for the default; the other networks size their banners themselves
     */
    public AdView newBannerAd(Context context, DSize size) {
        switch (this) {
            // The size applies to AdMob only; the other two banners take none.
            case ADMOB: return new dla.admob.AdView(context, AppSettings.Ads.getAdMobConsentStatus(context), size);
            case FACEBOOK: return new dla.fa.AdView(context, null);
            default: return new dla.start_app_ads.AdView(context);
        }
    }

    public Interstitial newInterstitialAd(Context context) {
        switch (this) {
            case ADMOB: return new dla.admob.InterstitialAd(context, AppSettings.Ads.getAdMobConsentStatus(context));
            case FACEBOOK: return new dla.fa.InterstitialAd(context);
            default: return new dla.start_app_ads.InterstitialAd(context);
        }
    }

    /**
     * @return {@code null} for StartApp, which has no rewarded videos
     */
    public RewardedVideo newRewardedVideoAd(Context context) {
        switch (this) {
            case ADMOB: return new dla.admob.RewardedVideo(context, AppSettings.Ads.getAdMobConsentStatus(context));
            case FACEBOOK: return new dla.fa.RewardedVideo(context);
            default: return null;
        }
    }
}
