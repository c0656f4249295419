package app.ads;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The ad network that tests run against: under these shadows an AdMob load fails as no-fill, later on the main thread,
 * through the listener the app gave (the real SDK never answers a load under Robolectric). The stand-ins of the other
 * networks answer so by themselves.
 */
public final class AdMobNoFill {

    private AdMobNoFill() {
    }

    @Implements(className = "com.google.android.gms.ads.BaseAdView")
    public static class ShadowBaseAdView extends ShadowViewGroup {
        @RealObject
        private ViewGroup view;

        @Implementation
        public void loadAd(AdRequest request) {
            final AdView adView = (AdView) view;
            post(() -> adView.getAdListener().onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
        }
    }

    @Implements(InterstitialAd.class)
    public static class ShadowInterstitialAd {
        @RealObject
        private InterstitialAd ad;

        @Implementation
        public void loadAd(AdRequest request) {
            post(() -> ad.getAdListener().onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
        }
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
