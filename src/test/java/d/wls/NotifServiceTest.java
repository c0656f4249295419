/*
 * Tests NotifService, which posts and cancels notifications from intents; IntentExecutorService,
 * which starts a target intent as a service or an activity; and ToastsService with its toast
 * helpers. Robolectric only records pending-intent sends and service starts, so runStartedService
 * takes the next recorded start, checks it is for the expected class and runs it in a newly
 * created instance. Chained starts, such as an executor that starts NotifService, are run one at a
 * time in the order they were recorded.
 */
package d.wls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import app.R;

@RunWith(RobolectricTestRunner.class)
public class NotifServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the service start that the app recorded last, in a service of the class */
    private void runStartedService(Class<? extends Service> serviceClass) {
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails the test if the next start belongs to another service, so starts that come in an
        // unexpected order are caught.
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    private PendingIntent executor(Intent target, IntentExecutorService.IntentType type) {
        // When sent, the pending intent starts IntentExecutorService, which launches the target as
        // the given type.
        return new IntentExecutorService.IntentBuilder(app, UUID.randomUUID()).setTargetIntent(target, type)
                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Test
    public void notifServicePostsAndCancelsNotification() throws Exception {
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Android requires a small icon on a posted notification; the channel id only names a
        // channel here.
        Notification stopped = new NotificationCompat.Builder(app, "channel").setContentTitle("stopped")
                .setSmallIcon(android.R.drawable.ic_media_play).build();

        // Sending the pending intent only records a NotifService start; running it posts the
        // notification under id 1.
        NotifService.IntentBuilder.newNotifier(app, stopped, 1).buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
                .send();
        runStartedService(NotifService.class);
        assertEquals("stopped", notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE));

        // as the stopped notification's stop button does it: through an executor, whose UUID keeps its pending
        // intent apart from the next one
        PendingIntent stopButton = executor(NotifService.IntentBuilder.newCanceller(app, 1).build(),
                IntentExecutorService.IntentType.SERVICE);
        // Built after the stop button, with a canceller for id 2; sending the stop button must
        // still cancel id 1.
        executor(NotifService.IntentBuilder.newCanceller(app, 2).build(), IntentExecutorService.IntentType.SERVICE);
        stopButton.send();
        // The executor runs first and records a NotifService start with the canceller, which the
        // next call runs.
        runStartedService(IntentExecutorService.class);
        runStartedService(NotifService.class);
        assertNull(notifications.getNotification(1));
    }

    @Test
    public void executorStartsActivityInNewTask() throws Exception {
        // A bare VIEW intent, started as an activity from a service.
        executor(new Intent(Intent.ACTION_VIEW), IntentExecutorService.IntentType.ACTIVITY).send();
        runStartedService(IntentExecutorService.class);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // A service has no task of its own to launch an activity into, so the started activity
        // must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void toastsAskedForOffTheMainThreadAreShown() throws Exception {
        // Both toast helpers are called from a plain thread that has no looper.
        Thread worker = new Thread(() -> {
            ToastsService.startToShowShortToast(app, R.string.app_name);
            ToastsService.toastShort(app, R.string.app_name);
        });
        // The join makes sure both requests have been made before the service runs.
        worker.start();
        worker.join();

        // Runs the start recorded by startToShowShortToast; idling the main looper afterwards lets
        // both toasts be shown.
        runStartedService(ToastsService.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.app_name), ShadowToast.getTextOfLatestToast());
    }
}
