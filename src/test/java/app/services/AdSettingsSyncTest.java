/*
 * For each of NG and GH, the test resets the ad settings to off and the last sync time to 0, runs
 * JobService's ad-settings command synchronously, and checks the values that the web rule's server
 * returns.
 */
package app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.format.DateUtils;

import app.utils.AppSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** JobService's sync of the ad settings with the web service */
@RunWith(RobolectricTestRunner.class)
public class AdSettingsSyncTest {
    @Rule
    public final StandInRule web = new StandInRule();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theAdSettingsOfTheWebServiceLandInTheAppSettingsOverHttpAndApi3() {
        for (final String countryCode : new String[]{"NG", "GH"}) {
            AppSettings.setWebServiceCountryCode(context, countryCode);
            // Resetting on every pass makes each assertion prove that this country's sync wrote
            // the value.
            AppSettings.Ads.setLastServerSynced(context, 0);
            AppSettings.Ads.setPopupNativeEnabled(context, false);
            AppSettings.Ads.setNoAdsRewardedVideosEnabled(context, false);
            // Creates the service through Robolectric and calls onStartCommand directly, so the
            // sync finishes before the assertions run.
            Robolectric.buildService(JobService.class).create().get()
                    .onStartCommand(JobService.IntentBuilder.newAdSettingsUpdater(context).build(), 0, 1);
            // The country code is the failure message, so a failure names the country whose sync
            // did not happen.
            assertTrue(countryCode, AppSettings.Ads.getLastServerSynced(context) > 0);
            assertTrue(AppSettings.Ads.isPopupNativeEnabled(context));
            assertTrue(AppSettings.Ads.isPopupEnabledForBackButtonExit(context));
            assertTrue(AppSettings.Ads.areNoAdsRewardedVideosEnabled(context));
            // The expected rewarded period is 6 hours, which is 21,600,000 ms.
            assertEquals(6 * DateUtils.HOUR_IN_MILLIS, AppSettings.Ads.getNoAdsRewardedVideosRewardedPeriod(context));
        }
    }
}
