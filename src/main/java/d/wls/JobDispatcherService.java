/*
 * Sends a PendingIntent from a short-lived started service. dispatchJob packs the job into the
 * start intent, and onStartCommand sends it and then stops the service.
 */
package d.wls;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Sends jobs, given as pending intents, from a service of their own
 */
public class JobDispatcherService extends Service {
    private static final String EXTRA_JOB = JobDispatcherService.class.getName() + ".JOB";

    public static void dispatchJob(final Context context, final PendingIntent job) {
        context.startService(new Intent(context, JobDispatcherService.class).putExtra(EXTRA_JOB, job));
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent or a missing extra leaves job null, and the service just stops.
        final PendingIntent job = (intent == null) ? null : intent.getParcelableExtra(EXTRA_JOB);
        if (job != null) {
            try {
                job.send();
            } catch (PendingIntent.CanceledException e) {
                Log.e(WakeLockService.TAG, e.getMessage(), e);
            }
        }
        // stopSelf(startId) stops the service only if no later start has arrived, so a job
        // dispatched meanwhile is still handled.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
