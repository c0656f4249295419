/*
 * Broadcasts BOOT_COMPLETED, finds the scheduled alarm that repeats every two days, and checks
 * that it triggers at hour 5 local time. It then fires the alarm's PendingIntent, runs the
 * services it starts, and expects two regions with positive ids in the provider, fetched for
 * country NG.
 */
package app.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.text.format.DateUtils;

import app.providers.RadioChannelsProvider;
import app.services.StandInRule;
import app.utils.AppSettings;

import d.sp.SimpleContract;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CommonReceiverTest {
    @Rule
    public final StandInRule web = new StandInRule();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void afterBootAnAlarmAt5EveryTwoDaysUpdatesTheChannelsFromTheWebService() throws Exception {
        // The country is set before the boot, so the update fetches NG's regions.
        AppSettings.setWebServiceCountryCode(app, "NG");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast, and runStartedServices runs any service
        // it started.
        shadowOf(Looper.getMainLooper()).idle();
        web.runStartedServices();
        ShadowAlarmManager.ScheduledAlarm update = null;
        for (final ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.getIntervalMs() == 2 * DateUtils.DAY_IN_MILLIS) update = alarm;
        }
        final Calendar at = Calendar.getInstance();
        at.setTimeInMillis(update.getTriggerAtMs());
        assertEquals(5, at.get(Calendar.HOUR_OF_DAY));
        // Firing the alarm only starts work; the looper idle and the service run that follow carry
        // it out.
        update.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        web.runStartedServices();
        // The filter _id > 0 leaves out the special regions, which have ids of 0 or less.
        try (Cursor cursor = app.getContentResolver().query(SimpleContract.getContentUri(app, RadioChannelsProvider.class,
                RadioChannelsProvider.Regions.class), new String[]{"display_name"}, "_id > 0", null, null)) {
            assertEquals(2, cursor.getCount());
        }
    }
}
