/*
 * Robolectric tests of the ads base screen, with the shadows listed below standing in for the ad
 * views, the interstitial and MobileAds, and exposing the interstitial load count, the last
 * interstitial and the rewarded video listener as static state. Each test resets that state,
 * stores a country and binds a real player, then drives the screen and advances the main looper's
 * clock with idleFor so that posted, delayed work runs. The tests cover the load retries over
 * time, their end once the screen is destroyed, close jobs, ads switched off, the reward unlock
 * period and the consent form.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import app.ads.AdMobNoFill;
import app.utils.AppSettings;

import com.google.ads.consent.ConsentStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AdMobNoFill.ShadowBaseAdView.class, AdMobNoFill.ShadowInterstitialAd.class, AdMobNoFill.ShadowMobileAds.class})
public class BaseAdsActivityTest {

    /**
     * A screen on the ads base that is not the main screen
     */
    public static class AdsHost extends BaseAdsActivity {
    }

    // Runs before each test; the counters are read as static fields, so they must start again at
    // zero or one test's loads would add to the next one's.
    @Before
    public void setUp() {
        AdMobNoFill.reset();
        // a country is chosen, so the main screen stays open
        AppSettings.setWebServiceCountryCode(RuntimeEnvironment.getApplication(), "GH");
        // The shared helper hands bindService a real player binder, which the screens bind.
        MainActivityTest.bindPlayer(RuntimeEnvironment.getApplication());
    }

    // Advances the paused main looper by the given time and runs whatever was posted for that
    // span.
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void eachNoFillMovesTheInterstitialsToTheNextNetwork() {
        Robolectric.buildActivity(AdsHost.class).setup();
        // AdMob first, for the interstitial and the news interstitial; then Audience Network, then StartApp
        assertEquals(2, AdMobNoFill.interstitialLoads);
        // After 2000 ms in all the count is still 2, and by 3000 ms it is 4, so the next loads
        // counted here fall between the second and third second after setup.
        idleFor(1000);
        idleFor(1000);
        assertEquals(2, AdMobNoFill.interstitialLoads);
        idleFor(1000);
        assertEquals(4, AdMobNoFill.interstitialLoads);
    }

    @Test
    public void noRetryLoadsAfterTheScreenIsDestroyed() {
        final ActivityController<AdsHost> controller = Robolectric.buildActivity(AdsHost.class).setup();
        assertEquals(2, AdMobNoFill.interstitialLoads);
        controller.pause().stop().destroy();
        // 4000 ms is more than the 3000 ms in which the previous test saw new loads, so any retry
        // still scheduled would have shown up in the count.
        idleFor(4000);
        assertEquals(2, AdMobNoFill.interstitialLoads);
    }

    @Test
    public void theCloseJobOfAShownInterstitialOutlivesAFailedLoad() {
        final AdsHost activity = Robolectric.buildActivity(AdsHost.class).setup().get();
        // Opening the last AdMob interstitial marks it as shown, so the news interstitial call
        // below takes the close job and returns true.
        AdMobNoFill.lastInterstitial.getAdListener().onAdOpened();
        final boolean[] ran = {false};
        assertTrue(activity.showInterstitialAdOfNews(() -> ran[0] = true));
        // the retries of both interstitials fail on the next networks meanwhile
        idleFor(2000);
        // The job must still run on this close even though both retries failed during the 2000 ms.
        AdMobNoFill.lastInterstitial.getAdListener().onAdClosed();
        assertTrue(ran[0]);
    }

    @Test
    public void nothingLoadsWhileAdsAreOff() {
        // An ending 60 s ahead keeps ads off for the whole test.
        AppSettings.Ads.setNoAdsRewardedVideosEnding(RuntimeEnvironment.getApplication(), System.currentTimeMillis() + 60_000);
        Robolectric.buildActivity(MainActivity.class).setup();
        idleFor(3000);
        assertEquals(0, AdMobNoFill.interstitialLoads);
        // No rewarded video listener was registered either.
        assertEquals(null, AdMobNoFill.rewardedVideoAdListener());
    }

    @Test
    public void aRewardUnlocksUntilItsPeriodEnds() throws InterruptedException {
        final android.content.Context context = RuntimeEnvironment.getApplication();
        AppSettings.Ads.setNoAdsRewardedVideosEnabled(context, true);
        AppSettings.Ads.setNoAdsRewardedVideosRewardedPeriod(context, 2000);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(AppSettings.areAllFeaturesUnlocked(context));

        final long before = System.currentTimeMillis();
        AdMobNoFill.rewardedVideoAdListener().onRewarded(null);
        assertTrue(AppSettings.areAllFeaturesUnlocked(context));
        final long ending = AppSettings.Ads.getNoAdsRewardedVideosEnding(context);
        // The stored ending must lie between the moment just before the reward plus the 2000 ms
        // period and the moment now plus that period.
        assertTrue(ending >= before + 2000 && ending <= System.currentTimeMillis() + 2000);
        assertFalse(AppSettings.Ads.isEnabled(context));
        assertTrue(activity.isFinishing());
        final Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // Waits just past the 2000 ms period so that the unlock has run out.
        Thread.sleep(2050);
        assertFalse(AppSettings.areAllFeaturesUnlocked(context));
        // the main screen that comes back after the period restarts once more, with the ads back on
        final MainActivity next = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertTrue(next.isFinishing());
        // The restart clears the ending to 0 and switches ads back on.
        assertEquals(0, AppSettings.Ads.getNoAdsRewardedVideosEnding(context));
        assertTrue(AppSettings.Ads.isEnabled(context));
    }

    @Test
    public void theConsentFormStoresTheChosenStatus() {
        final AdsHost activity = Robolectric.buildActivity(AdsHost.class).setup().get();
        activity.collectUserAdConsent();
        final AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(form);
        form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs what the click posted without moving the clock.
        idleFor(0);
        assertEquals(ConsentStatus.NON_PERSONALIZED, AppSettings.Ads.getAdMobConsentStatus(activity));
    }
}
