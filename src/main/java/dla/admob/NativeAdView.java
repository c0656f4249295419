/*
 * Shows a unified native ad in a view inflated from a given Layout and implements dla.ads.AdView
 * for it. The constructor inflates the view and builds one AdLoader. Its ad unit ID comes from the
 * layout when the layout names one, and from AdMob otherwise. loadAd() then requests ads through
 * that loader. Each loaded ad is wrapped in a DikUna stored in adData, which drives isLoaded(),
 * view population and destroy(); a failed load clears adData and shows placeholders.
 */
package dla.admob;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import d.ads.Layout;

import dla.ads.AdViewEventListener;

public final class NativeAdView implements dla.ads.AdView {

    public static final Layout BIG_LAYOUT = new Layout(R.layout.dl_ad_mob__025f9c20__ad_mob__native_ad__unified, null);
    public static final Layout SMALL_LAYOUT_FOR_LISTS = new Layout(R.layout.dl_ad_mob__025f9c20__ad_mob__native_ad__unified__for__lists, null);

    private final Context context;
    private final ConsentStatus consentStatus;
    private final UnifiedNativeAdView unifiedNativeAdView;
    private final AdLoader adLoader;
    private DikUna adData;
    private AdViewEventListener eventListener;

    public NativeAdView(final Context context, final ConsentStatus consentStatus, final Layout layout) {
        this.context = context.getApplicationContext();
        this.consentStatus = consentStatus;
        // The root element of the layout must be a UnifiedNativeAdView, or this cast throws
        // ClassCastException.
        this.unifiedNativeAdView = (UnifiedNativeAdView) LayoutInflater.from(this.context).inflate(layout.resId, null);
        // A layout's own ad unit string resource overrides the default native ad unit ID from
        // AdMob.
        final AdLoader.Builder builder = new AdLoader.Builder(this.context, layout.adUnitId != null
                ? context.getString(layout.adUnitId.resId)
                : AdMob.getNativeAdAdvancedAdUnitId(this.context));
        builder.forUnifiedNativeAd(ad -> {
            // adData is set before the view is populated and before onLoaded(), so isLoaded() is
            // already true when listeners run. The ad it replaces is destroyed once the view shows
            // the new one.
            final DikUna oldAdData = this.adData;
            this.adData = new DikUna(ad);
            // Video end events go to the listener that is current when the video ends, which may
            // differ from the one set when the ad loaded.
            ad.getVideoController().setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                    final AdViewEventListener l = NativeAdView.this.eventListener;
                    if (l != null) {
                        l.onVideoEnded();
                    }
                }
            });
            AdMob.populateUnifiedNativeAdView(this.unifiedNativeAdView, this.adData);
            if (oldAdData != null) {
                oldAdData.destroy();
            }
            // Reading the field once into a local means the null check and the call see the same
            // listener, even if it is swapped in between.
            final AdViewEventListener l = this.eventListener;
            if (l != null) {
                l.onLoaded();
            }
        });
        builder.withNativeAdOptions(AdMob.buildNativeAdAdvancedOptions());
        // The loader is built once with these callbacks, so changing the listener never rebuilds
        // or re-registers it.
        this.adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(final int errorCode) {
                Log.e("dla-admob::24ac2662::0.7.0", NativeAdView.this.getClass() + "::AdListener::onAdFailedToLoad() -> " + errorCode);
                // A failed load clears adData, so isLoaded() turns false and the old content is
                // replaced by placeholders; the old ad is then destroyed.
                final DikUna oldAdData = NativeAdView.this.adData;
                NativeAdView.this.adData = null;
                NativeAdView.this.showPlaceholders();
                if (oldAdData != null) {
                    oldAdData.destroy();
                }
                final AdViewEventListener l = NativeAdView.this.eventListener;
                if (l != null) {
                    l.onFailedToLoad(errorCode);
                }
            }

            @Override
            public void onAdLoaded() {
                Log.d("dla-admob::24ac2662::0.7.0", NativeAdView.this.getClass() + "::AdListener::onAdLoaded()");
                // Repopulates the view from adData; fillAdContent() does nothing while adData is
                // null.
                NativeAdView.this.fillAdContent();
            }
        })
                .build();
    }

    @Override
    public String name() {
        return "AdMob NativeAdView";
    }

    @Override
    public void setEventListener(final AdViewEventListener eventListener) {
        // Only the field changes: the loader callbacks look it up when they fire, so no SDK
        // registration is needed here, unlike the banner, interstitial and rewarded types.
        if (this.eventListener != eventListener) {
            this.eventListener = eventListener;
        }
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void destroy() {
        final DikUna adData = this.adData;
        if (adData != null) {
            adData.destroy();
        }
    }

    @Override
    public void loadAd() {
        this.adLoader.loadAd(AdMob.newAdRequest(this.context, this.consentStatus));
    }

    @Override
    public boolean isLoaded() {
        // True from the moment an ad arrives until a load fails.
        return this.adData != null;
    }

    @Override
    public View getView() {
        return this.unifiedNativeAdView;
    }

    @Override
    public void fillAdContent() {
        // Any Throwable from populating is logged and swallowed, so an error in the view or the ad
        // does not propagate out of the callback that triggered the fill.
        try {
            if (this.unifiedNativeAdView != null && this.adData != null) {
                AdMob.populateUnifiedNativeAdView(this.unifiedNativeAdView, this.adData);
            }
        } catch (final Throwable e) {
            Log.e("dla-admob::24ac2662::0.7.0", e.getMessage(), e);
        }
    }

    /**
     * Delegates to AdMob.showPlaceholders on this view; the failure path calls it after clearing
     * adData.
     */
    public void showPlaceholders() {
        AdMob.showPlaceholders(this.unifiedNativeAdView);
    }

    @Override
    public int getWidth() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }
}
