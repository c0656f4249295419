package app.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.R;
import app.ads.AdProvider;
import app.ju.RoCycleIter;
import app.utils.AppSettings;

import d.ads.Layout;
import d.ads.admob.DSize;

import dla.ads.AdView;
import dla.ads.AdViewEventListener;

import java.util.Map;

/**
 * Shows one ad in the view {@code R.id.fragment__ads__content}: a banner of the size given in {@link #EXTRA_D_SIZE},
 * or, for the providers that {@link #EXTRA_NATIVE_AD_LAYOUT_MAP} gives a layout, a native ad. While ads are enabled it
 * loads from the first ad network and moves to the next one each time a load fails.
 */
public class AdsFragment extends BaseFragment {

    private static final String ID = "bba001a9-1af41659-e869b2b1-df4ea86b.AdsFragment";

    /**
     * value: {@link DSize}; the banner's size, AdMob's default if absent
     */
    public static final String EXTRA_D_SIZE = ID + ".d_size";

    /**
     * value: {@link AdProvider#makeNativeAdLayoutMap}'s map; providers without a layout show a banner
     */
    public static final String EXTRA_NATIVE_AD_LAYOUT_MAP = ID + ".native_ad_layout_map";

    /**
     * Runs the retries on the thread that created the fragment; onDestroyView clears its pending
     * callbacks.
     */
    private final Handler handler = new Handler();

    private DSize dSize;

    private Map<AdProvider, Layout> nativeAdLayouts;

    private RoCycleIter<AdProvider> adProviders;

    private ViewGroup container;

    private AdView adView;

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dSize = (DSize) getArguments().getSerializable(EXTRA_D_SIZE);
        nativeAdLayouts = (Map<AdProvider, Layout>) getArguments().getSerializable(EXTRA_NATIVE_AD_LAYOUT_MAP);
        // Null while ads are disabled, and then the ad place is hidden.
        adProviders = AppSettings.Ads.isEnabled(getContext()) ? AdProvider.loadAll(getContext()) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment__ads, root, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        container = view.findViewById(R.id.fragment__ads__content);
        // With no container, ads disabled, or no enabled provider, the ad place is hidden and
        // nothing loads.
        if (container != null && adProviders != null && adProviders.hasNext()) {
            loadAd(false);
        } else {
            showBannerAdContainer(false);
        }
    }

    private void loadAd(boolean next) {
        // Only one ad lives at a time: the previous one is destroyed before its replacement is
        // made.
        destroyAd();
        final AdProvider provider = AdProvider.currentOrNext(adProviders, next);
        // A provider missing from the map, or mapped to null, shows a banner.
        final Layout layout = nativeAdLayouts != null ? nativeAdLayouts.get(provider) : null;
        // adView is set before the listener is attached, so the retry check compares against this
        // very ad.
        final AdView ad = adView = layout != null
                ? provider.newNativeAd(getContext(), layout)
                : provider.newBannerAd(getContext(), dSize);
        ad.setEventListener(new AdViewEventListener() {
            @Override
            public void onLoaded() {
            }

            @Override
            public void onFailedToLoad(int errorCode) {
                Log.d("RUY::ui8#46-4.5.3", ID + " -> " + ad.name() + " failed to load: " + errorCode);
                // Retry after one second with the next provider, unless this ad was replaced meanwhile.
                handler.postDelayed(() -> {
                    if (adView == ad) loadAd(true);
                }, 1000);
            }

            @Override
            public void onVideoEnded() {
            }
        });
        container.removeAllViews();
        // The ad sets the width; the height wraps its content.
        container.addView(ad.getView(), ad.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        ad.loadAd();
    }

    private void destroyAd() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    /**
     * Shows or hides the ad place, e.g. while the soft keyboard is up.
     */
    protected void showBannerAdContainer(boolean show) {
        if (container != null) {
            container.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    @Override
    public void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Pending retries are dropped first, so none can call loadAd after the view is gone.
        handler.removeCallbacksAndMessages(null);
        destroyAd();
        super.onDestroyView();
    }
}
