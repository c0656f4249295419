package d.wls;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.UUID;

/**
 * Runs commands at a later time: an {@link AlarmManager} alarm ({@link AlarmManager#RTC_WAKEUP}, within a window)
 * brings the command to this receiver, which then sends it. Alarms are keyed by their id: scheduling again under the
 * same id replaces the earlier command.
 */
public class CommandReceiver extends BroadcastReceiver {
    private static final String CLASSNAME = CommandReceiver.class.getName();
    private static final String ACTION_SEND_PENDING_INTENT = CLASSNAME + ".SEND_PENDING_INTENT";
    private static final String ACTION_START_FOREGROUND_SERVICE = CLASSNAME + ".START_FOREGROUND_SERVICE";
    private static final String EXTRA_PENDING_INTENT = CLASSNAME + ".PENDING_INTENT";
    private static final String EXTRA_SERVICE_INTENT = CLASSNAME + ".SERVICE_INTENT";

    /**
     * Sends the command at about {@code triggerAtMillis} (wall clock), within {@code windowMillis}
     */
    public static void scheduleCommand(final Context context, final PendingIntent command, final UUID id,
                                       final long triggerAtMillis, final long windowMillis) {
        schedule(context, new Intent(context, CommandReceiver.class).setAction(ACTION_SEND_PENDING_INTENT)
                .putExtra(EXTRA_PENDING_INTENT, command), id.toString(), triggerAtMillis, windowMillis);
    }

    /**
     * Starts the service as a foreground service at about {@code triggerAtMillis} (wall clock), within
     * {@code windowMillis}
     */
    public static void scheduleForegroundService(final Context context, final Intent serviceIntent, final String id,
                                                 final long triggerAtMillis, final long windowMillis) {
        // The action differs from that of scheduleCommand, so the same id there and here gives two
        // separate alarms.
        schedule(context, new Intent(context, CommandReceiver.class).setAction(ACTION_START_FOREGROUND_SERVICE)
                .putExtra(EXTRA_SERVICE_INTENT, serviceIntent), id, triggerAtMillis, windowMillis);
    }

    private static void schedule(final Context context, final Intent intent, final String id,
                                 final long triggerAtMillis, final long windowMillis) {
        // The id in the data makes the pending intent, and so the alarm, one per id
        intent.setData(Uri.fromParts("command", id, null));
        // Request code 0 for all: intents differ only by action and id. FLAG_UPDATE_CURRENT puts
        // the newest extras into an existing pending intent, and setting an alarm again with an
        // equal pending intent replaces the earlier alarm.
        final PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // setWindow exists from API 19 on; before that the alarm is set for triggerAtMillis and
        // windowMillis is unused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, triggerAtMillis, windowMillis, operation);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (ACTION_SEND_PENDING_INTENT.equals(action)) {
            final PendingIntent command = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
            // A broadcast without a command is dropped quietly.
            if (command == null) return;
            try {
                command.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled command is only logged; it is not scheduled again.
                Log.e(WakeLockService.TAG, e.getMessage(), e);
            }
        } else if (ACTION_START_FOREGROUND_SERVICE.equals(action)) {
            final Intent serviceIntent = intent.getParcelableExtra(EXTRA_SERVICE_INTENT);
            // ContextCompat calls startForegroundService from API 26 on, and the started service
            // must then call startForeground soon.
            if (serviceIntent != null) ContextCompat.startForegroundService(context, serviceIntent);
        }
    }
}
