package app.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Proxy;

/**
 * The ad network that tests run against: under these shadows an AdMob load fails as no-fill, later on the main thread,
 * through the listener the app gave (the real SDK never answers a load under Robolectric). The stand-ins of the other
 * networks answer so by themselves. A test that wants a reward calls the rewarded video's listener itself.
 */
public final class AdMobNoFill {

    /**
     * AdMob interstitial loads since {@link #reset()}
     */
    public static int interstitialLoads;

    /**
     * The last AdMob interstitial loaded, whose listener a test may call to open or close it
     */
    public static InterstitialAd lastInterstitial;

    /**
     * Every getRewardedVideoAdInstance call hands out this one object until reset() clears it.
     */
    private static RewardedVideoAd rewardedVideoAd;

    private static RewardedVideoAdListener rewardedVideoAdListener;

    private AdMobNoFill() {
    }

    /**
     * A test that counts loads or reads the last interstitial calls this first. The rewarded video
     * is made anew on the next getRewardedVideoAdInstance call.
     */
    public static void reset() {
        interstitialLoads = 0;
        lastInterstitial = null;
        rewardedVideoAd = null;
        rewardedVideoAdListener = null;
    }

    /**
     * @return the listener that the app gave AdMob's rewarded video, {@code null} if none
     */
    public static RewardedVideoAdListener rewardedVideoAdListener() {
        return rewardedVideoAdListener;
    }

    @Implements(className = "com.google.android.gms.ads.BaseAdView")
    public static class ShadowBaseAdView extends ShadowViewGroup {
        @RealObject
        private ViewGroup view;

        @Implementation
        public void loadAd(AdRequest request) {
            // Only AdView instances can be loaded under this shadow. Any other BaseAdView subclass
            // fails this cast.
            final AdView adView = (AdView) view;
            // the class's own post: a shadow view's post waits until the view is attached to a window
            AdMobNoFill.post(() -> adView.getAdListener().onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
        }
    }

    @Implements(InterstitialAd.class)
    public static class ShadowInterstitialAd {
        @RealObject
        private InterstitialAd ad;

        @Implementation
        public void loadAd(AdRequest request) {
            // Counts and records the ad before answering, so a test can read both as soon as
            // loadAd returns.
            interstitialLoads++;
            lastInterstitial = ad;
            post(() -> ad.getAdListener().onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
        }
    }

    /**
     * The app's one rewarded video, which keeps the app's listener and answers its loads with no fill
     */
    @Implements(MobileAds.class)
    public static class ShadowMobileAds {
        @Implementation
        public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
            if (rewardedVideoAd == null) {
                // A dynamic proxy over the interface. Only the listener setter, the listener
                // getter and loadAd do anything.
                rewardedVideoAd = (RewardedVideoAd) Proxy.newProxyInstance(RewardedVideoAd.class.getClassLoader(),
                        new Class<?>[]{RewardedVideoAd.class}, (proxy, method, args) -> {
                            switch (method.getName()) {
                                case "setRewardedVideoAdListener":
                                    rewardedVideoAdListener = (RewardedVideoAdListener) args[0];
                                    return null;
                                case "getRewardedVideoAdListener":
                                    return rewardedVideoAdListener;
                                case "loadAd":
                                    // The listener is captured when loadAd is called. A listener
                                    // set after that call is not the one told of the failure.
                                    final RewardedVideoAdListener listener = rewardedVideoAdListener;
                                    post(() -> listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
                                    return null;
                                default:
                                    // Every other call does nothing and returns false where a
                                    // boolean is expected, null otherwise.
                                    return method.getReturnType() == boolean.class ? false : null;
                            }
                        });
            }
            return rewardedVideoAd;
        }
    }

    /**
     * Each answer goes to the end of the main looper's queue, so it runs only once the test idles
     * or advances that looper.
     */
    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
