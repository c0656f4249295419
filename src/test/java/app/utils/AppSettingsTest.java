/*
 * Checks that the app's settings are written to their preferences file and read back, that unset
 * values give their defaults, and how the time-limited ad setting and the combined feature flag
 * behave. Each test runs on a fresh application, so the fresh-install test sees no stored values.
 */
package app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Drops the preferences the process holds, so the next read loads them from their file, as a new process does. */
    private static void forgetLoadedPreferences() throws ClassNotFoundException {
        // Clears the platform's private cache of loaded preferences by reflection, so the next
        // getSharedPreferences reads the XML file again.
        ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null);
    }

    @Test
    public void valuesSurviveANewProcess() throws Exception {
        AppSettings.setWebServiceCountryCode(context, "gh");
        // The first increment on a fresh install makes the count 1.
        AppSettings.incrementAppStartCount(context);
        AppSettings.setUserLastPlayingStreamId(context, 42L);
        AppSettings.setRadioChannelsSortBy(context, 1);
        AppSettings.Ads.setNoAdsRewardedVideosRewardedPeriod(context, 7200000L);
        AppSettings.Firebase.setEventUserKeptAppFor3plusDaysLastSent(context, 5L);
        AppSettings.Player.setStreamType(context, AudioManager.STREAM_RING);

        // Every value read below must now come from the file, not from memory.
        forgetLoadedPreferences();

        assertEquals("gh", AppSettings.getWebServiceCountryCode(context));
        // Gives 2 only if the stored count of 1 was read back from the file.
        assertEquals(2, AppSettings.incrementAppStartCount(context));
        assertEquals(42L, AppSettings.getUserLastPlayingStreamId(context));
        assertEquals(1, AppSettings.getRadioChannelsSortBy(context));
        // 7200000 differs from the default 3600000 checked in the next test, so a stored value can
        // be told apart from a default.
        assertEquals(7200000L, AppSettings.Ads.getNoAdsRewardedVideosRewardedPeriod(context));
        assertEquals(5L, AppSettings.Firebase.getEventUserKeptAppFor3plusDaysLastSent(context));
        assertEquals(AudioManager.STREAM_RING, AppSettings.Player.getStreamType(context));
    }

    @Test
    public void freshInstallIsLockedWithAdsAndNothingPlaying() {
        assertNull(AppSettings.getWebServiceCountryCode(context));
        assertFalse(AppSettings.areAllFeaturesUnlocked(context));
        assertFalse(AppSettings.Features.areAllFeaturesEnabled(context));
        assertFalse(AppSettings.Features.areAudioEffectsEnabled(context));
        assertTrue(AppSettings.Ads.isEnabled(context));
        // -1 is what the test expects when no stream has been played.
        assertEquals(-1L, AppSettings.getUserLastPlayingStreamId(context));
        assertEquals(AudioManager.STREAM_MUSIC, AppSettings.Player.getStreamType(context));
        assertEquals(3600000L, AppSettings.Ads.getNoAdsRewardedVideosRewardedPeriod(context));
    }

    @Test
    public void adsStayOffOnlyUntilTheRewardedPeriodEnds() {
        // currentTimeMillis is in milliseconds, so this ending lies one minute ahead and ads stay
        // off.
        AppSettings.Ads.setNoAdsRewardedVideosEnding(context, System.currentTimeMillis() + 60000L);
        assertFalse(AppSettings.Ads.isEnabled(context));
        // One millisecond past the ending, so ads are on again.
        AppSettings.Ads.setNoAdsRewardedVideosEnding(context, System.currentTimeMillis() - 1L);
        assertTrue(AppSettings.Ads.isEnabled(context));
    }

    @Test
    public void allFeaturesAreEnabledOnlyWhenEachIs() {
        AppSettings.Features.setAudioEffectsEnabled(context, true);
        AppSettings.Features.setSchedulesEnabled(context, true);
        // Two of the three features enabled are not enough.
        assertFalse(AppSettings.Features.areAllFeaturesEnabled(context));
        AppSettings.Features.setNewsEnabled(context, true);
        assertTrue(AppSettings.Features.areAllFeaturesEnabled(context));
    }
}
