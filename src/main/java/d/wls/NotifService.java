/*
 * Posts or cancels a notification in a started service. IntentBuilder makes the start intent, with
 * the action, the notification id and, for posting, the Notification itself. onStartCommand reads
 * those back, calls NotificationManager and then stops the service with START_NOT_STICKY.
 */
package d.wls;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import d.res.intents.ServiceBuilder;

/**
 * Posts or cancels a notification when started, so that a pending intent can do either
 */
public class NotifService extends Service {
    private static final String CLASSNAME = NotifService.class.getName();
    private static final String ACTION_NOTIFY = CLASSNAME + ".NOTIFY";
    private static final String ACTION_CANCEL = CLASSNAME + ".CANCEL";
    private static final String EXTRA_NOTIFICATION = CLASSNAME + ".NOTIFICATION";
    private static final String EXTRA_ID = CLASSNAME + ".ID";

    public static class IntentBuilder extends ServiceBuilder {
        /**
         * Posts the notification under the id
         */
        public static IntentBuilder newNotifier(final Context context, final Notification notification, final int id) {
            // Same action and id as a canceller for that id, plus the Notification extra.
            final IntentBuilder builder = new IntentBuilder(context, ACTION_NOTIFY, id);
            builder.getIntent().putExtra(EXTRA_NOTIFICATION, notification);
            return builder;
        }

        /**
         * Cancels the notification of the id
         */
        public static IntentBuilder newCanceller(final Context context, final int id) {
            return new IntentBuilder(context, ACTION_CANCEL, id);
        }

        private IntentBuilder(final Context context, final String action, final int id) {
            // The action picks the branch in onStartCommand, and the id goes in as an int extra.
            super(context, new Intent(context, NotifService.class).setAction(action).putExtra(EXTRA_ID, id));
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // A missing id extra reads as 0.
            final int id = intent.getIntExtra(EXTRA_ID, 0);
            if (ACTION_NOTIFY.equals(intent.getAction())) {
                final Notification notification = intent.getParcelableExtra(EXTRA_NOTIFICATION);
                // A notify intent without a Notification posts nothing.
                if (notification != null) notificationManager.notify(id, notification);
            } else if (ACTION_CANCEL.equals(intent.getAction())) {
                notificationManager.cancel(id);
            }
        }
        // Reached for every start, including a null intent or an unknown action, so the service
        // never stays running.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
