/*
 * Checks how CommandReceiver schedules pending intents on the AlarmManager and how
 * JobDispatcherService passes a pending intent on. Robolectric's alarm manager only records
 * alarms, so fire triggers one, runs the main looper so that whatever the alarm queued is
 * processed, and returns the service start that resulted. The tests cover the alarm's type,
 * trigger time and window, replacement of a command scheduled under the same UUID, a scheduled
 * foreground service start, and a job dispatched through the dispatcher service.
 */
package d.wls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.UUID;

import app.services.MediaVolumeUpdaterService;

@RunWith(RobolectricTestRunner.class)
public class CommandReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's alarm manager; it records each alarm that is set so the tests can
     * inspect and fire it.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    private PendingIntent raiser() {
        // Pending intent that starts the media volume service with the raise action; request code
        // and flags are both 0.
        return MediaVolumeUpdaterService.IntentBuilder.newMediaVolumeRaiser(app).buildPendingIntent(0, 0);
    }

    private PendingIntent lower() {
        return MediaVolumeUpdaterService.IntentBuilder.newMediaVolumeLower(app).buildPendingIntent(0, 0);
    }

    /** Fires the alarm as the AlarmManager does when it is due, and hands back the service start it caused */
    private Intent fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void scheduledCommandIsDeliveredWhenDue() {
        // One second ahead, so the alarm is not yet due when it is scheduled.
        long due = System.currentTimeMillis() + 1000;
        CommandReceiver.scheduleCommand(app, raiser(), UUID.randomUUID(), due, 3000);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The command is set as a wall-clock alarm that wakes the device, with the 3000 ms window
        // that was asked for.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(due, alarm.getTriggerAtMs());
        assertEquals(3000, alarm.getWindowLengthMs());
        // Nothing has started before the alarm fires.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(MediaVolumeUpdaterService.ACTION_ADJUST_MEDIA_VOLUME_UP, fire(alarm).getAction());
    }

    @Test
    public void schedulingUnderTheSameIdReplacesTheCommand() {
        UUID id = UUID.randomUUID();
        long due = System.currentTimeMillis() + 1000;
        CommandReceiver.scheduleCommand(app, raiser(), id, due, 3000);
        // Same UUID, a new intent and a time 5 s later: this replaces the first alarm rather than
        // adding a second one.
        CommandReceiver.scheduleCommand(app, lower(), id, due + 5000, 3000);
        // A different UUID adds its own alarm, so two remain: the replaced one and this one.
        CommandReceiver.scheduleCommand(app, raiser(), UUID.randomUUID(), due, 3000);

        assertEquals(2, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm replaced = alarms.getScheduledAlarms().stream()
                .filter(alarm -> alarm.getTriggerAtMs() == due + 5000).findFirst().get();
        assertEquals(MediaVolumeUpdaterService.ACTION_ADJUST_MEDIA_VOLUME_DOWN, fire(replaced).getAction());
    }

    @Test
    public void scheduledForegroundServiceIsStartedWhenDue() {
        Intent service = MediaVolumeUpdaterService.IntentBuilder.newMediaVolumeLower(app).build();
        // Takes a plain service intent and a string id rather than a pending intent and a UUID.
        CommandReceiver.scheduleForegroundService(app, service, "id", System.currentTimeMillis() + 1000, 5000);

        Intent started = fire(alarms.peekNextScheduledAlarm());
        assertEquals(MediaVolumeUpdaterService.ACTION_ADJUST_MEDIA_VOLUME_DOWN, started.getAction());
        // The started intent keeps the data URI of the service intent it was scheduled with.
        assertEquals(service.getData(), started.getData());
    }

    @Test
    public void dispatchedJobIsSentFromTheDispatcher() {
        // Dispatching starts only the dispatcher service; the target has not started yet, as the
        // next assertion checks.
        JobDispatcherService.dispatchJob(app, raiser());
        Intent dispatcher = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());

        // Running the dispatcher on the recorded intent sends the wrapped pending intent, which
        // starts the volume service.
        Robolectric.buildService(JobDispatcherService.class, dispatcher).create().startCommand(0, 1);

        assertEquals(MediaVolumeUpdaterService.ACTION_ADJUST_MEDIA_VOLUME_UP,
                shadowOf(app).getNextStartedService().getAction());
    }
}
