/*
 * Keeps radio data current and resumes playback in response to four broadcasts. After boot it arms
 * a repeating wake-up alarm, dispatches an app-use reminder job and starts the radio-schedule
 * alarms updater. That alarm later comes back here as the internal update action, which dispatches
 * a forced all-regions channel update. A replaced package with one hard-coded name triggers a
 * similar update, and the phone going idle schedules a command that resumes the last played
 * channel.
 */
package app.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.services.JobService;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;

import d.wls.CommandReceiver;
import d.wls.JobDispatcherService;
import d.wls.WakeLockService;

import java.util.Calendar;
import java.util.UUID;

public final class CommonReceiver extends BroadcastReceiver {
    private static final String CLASSNAME = CommonReceiver.class.getName();
    /**
     * Prefixed with the class name; only the alarm armed in scheduleToUpdateRadioChannels sends
     * it, and that intent's explicit component routes it back here.
     */
    private static final String INTERNAL_ACTION_UPDATE_RADIO_CHANNELS = CLASSNAME + ".INTERNAL.UPDATE_RADIO_CHANNELS";

    /**
     * @see Intent#ACTION_BOOT_COMPLETED
     * @see #INTERNAL_ACTION_UPDATE_RADIO_CHANNELS
     * @see #scheduleToUpdateRadioChannels(Context)
     * @see Intent#ACTION_PACKAGE_REPLACED
     * @see TelephonyManager#ACTION_PHONE_STATE_CHANGED
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // AlarmManager alarms do not survive a reboot, so the update alarm is re-armed on
            // every boot.
            scheduleToUpdateRadioChannels(context);
            final PendingIntent appUseReminderUpdater = JobService.IntentBuilder.newAppUseReminderUpdater(context)
                    .buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
            JobDispatcherService.dispatchJob(context, appUseReminderUpdater);
            JobService.IntentBuilder.newAlarmsUpdaterForRadioSchedules(context)
                    .startForeground();
        } else if (INTERNAL_ACTION_UPDATE_RADIO_CHANNELS.equals(action)) {
            // The alarm fires as RTC_WAKEUP, so a partial wake lock is requested before the job is
            // dispatched.
            WakeLockService.acquirePartialWakeLock(context, CLASSNAME, 10000L);
            // Unlike the package-replaced branch, this update forces a fetch from the server.
            JobDispatcherService.dispatchJob(context, RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(context)
                    .setAlwaysUpdateFromServer(true)
                    .setUpdateOnAllAvailableNetworks(true)
                    .buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT));
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            final Uri uri = intent.getData();
            // For package broadcasts the data URI has the form package:<name>, so the
            // scheme-specific part is the package name; a missing URI gives null, which fails the
            // comparison below.
            final String pkgName = (uri == null) ? null : uri.getSchemeSpecificPart();
            if ("radio.Ghana.gratis".equals(pkgName)) {
                Log.i("RUY::ui8#46-4.5.3", "#onReceive() >> " + intent + " >> starting RadioChannelsUpdaterService to update databases...");
                JobDispatcherService.dispatchJob(context, RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(context)
                        .setUpdateOnAllAvailableNetworks(true)
                        .buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT));
            }
        } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            final TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Only the idle state leads to resuming; ringing and off-hook broadcasts are ignored.
            if (mgr.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                // resume playing a radio channel if there is any
                CommandReceiver.scheduleCommand(context, JobService.IntentBuilder.newPendingIntentRunner(context,
                        RadioChannelPlayerService.IntentBuilder.newLastPlayResumer(context).buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT)).buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT),
                        UUID.randomUUID(),
                        System.currentTimeMillis() + 1000L,
                        3000L);
            }
        }
    }

    /**
     * Arms a repeating RTC_WAKEUP alarm for the next 05:00 local time, repeating every 172800000
     * ms (two days), which broadcasts the internal update action back to this receiver. Request
     * code 0 with FLAG_CANCEL_CURRENT makes each call replace the previously armed alarm rather
     * than add another.
     */
    public static void scheduleToUpdateRadioChannels(Context context) {
        // set an alarm to update radio stations for regions which we use
        final Calendar cNow = Calendar.getInstance();
        final int[] zeroed = new int[]{Calendar.MILLISECOND, Calendar.SECOND, Calendar.MINUTE};
        for (final int field : zeroed) {
            cNow.set(field, 0);
        }
        cNow.set(Calendar.HOUR_OF_DAY, 5);
        // Example: at 07:30 the calendar reads today 05:00:00.000, which is past, so 86400000 ms
        // (one day) is added to give tomorrow 05:00; at 03:10 today's 05:00 is kept. Exactly
        // 05:00:00.000 also counts as past.
        if (cNow.getTimeInMillis() <= System.currentTimeMillis()) {
            cNow.add(Calendar.MILLISECOND, 86400000);
        }
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .setRepeating(AlarmManager.RTC_WAKEUP, cNow.getTimeInMillis(), 172800000L,
                        PendingIntent.getBroadcast(context, 0, new Intent(context, CommonReceiver.class)
                                        .setAction(INTERNAL_ACTION_UPDATE_RADIO_CHANNELS),
                                PendingIntent.FLAG_CANCEL_CURRENT)
                );
    }
}
