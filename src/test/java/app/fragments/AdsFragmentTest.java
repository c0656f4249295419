/*
 * Adds AdsFragment to a bare FragmentActivity, with AdMob banner and interstitial loads failing as
 * no-fill, and checks which banner view sits first in the fragment's content. The first test steps
 * the looper a second at a time and expects the view to move through the other networks and back
 * to AdMob. The second test shows that while a no-ads period runs, the fragment adds no ad view
 * and hides its content.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import app.R;
import app.ads.AdMobNoFill;
import app.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AdMobNoFill.ShadowBaseAdView.class, AdMobNoFill.ShadowInterstitialAd.class})
public class AdsFragmentTest {

    private static ViewGroup showAdsFragment(FragmentActivity activity) {
        // commitNow attaches the fragment and builds its view at once, so its content container
        // can be found on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new AdsFragment()).commitNow();
        return activity.findViewById(R.id.fragment__ads__content);
    }

    private static String adShown(ViewGroup content) {
        // Returns the class of the content's first child, which is the banner currently shown. It
        // needs at least one child to be present.
        return content.getChildAt(0).getClass().getName();
    }

    @Test
    public void eachFailedLoadMovesToTheNextNetwork() {
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final ViewGroup content = showAdsFragment(activity);
        final String[] banners = {
                "com.google.android.gms.ads.AdView",
                "com.facebook.ads.AdView",
                "com.startapp.android.publish.ads.banner.Banner",
                "com.google.android.gms.ads.AdView",
        };
        for (String banner : banners) {
            assertEquals(banner, adShown(content));
            // One second of looper time lets the current banner's failed load be delivered, so the
            // fragment moves on to the next network. After the third network it wraps back to
            // AdMob.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void nothingLoadsWhileAdsAreOff() {
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A no-ads period ending one minute ahead is stored before the fragment is added, so the
        // fragment starts in the ads-off state.
        AppSettings.Ads.setNoAdsRewardedVideosEnding(activity, System.currentTimeMillis() + 60_000);
        final ViewGroup content = showAdsFragment(activity);
        assertEquals(0, content.getChildCount());
        assertTrue(content.getVisibility() == View.GONE);
    }
}
