package d.wls;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts, from any thread
 */
public class ToastsService extends Service {
    private static final String EXTRA_TEXT = ToastsService.class.getName() + ".TEXT";

    /**
     * Starts this service, which shows the text as a short toast: for background work and binder threads
     */
    public static void startToShowShortToast(final Context context, final int textRes) {
        // The start hands the toast to onStartCommand, which runs on the main thread.
        context.startService(new Intent(context, ToastsService.class).putExtra(EXTRA_TEXT, textRes));
    }

    /**
     * Shows the text as a short toast at once on the main thread, or posts it there from another thread
     */
    public static void toastShort(final Context context, final int textRes) {
        final Runnable toast = () -> Toast.makeText(context, textRes, Toast.LENGTH_SHORT).show();
        // On the main thread the toast shows at once; any other thread posts it to the main
        // looper.
        if (Looper.myLooper() == Looper.getMainLooper()) toast.run();
        else new Handler(Looper.getMainLooper()).post(toast);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Without the extra nothing shows, so the default 0 is never used as a resource.
        if (intent != null && intent.hasExtra(EXTRA_TEXT)) toastShort(this, intent.getIntExtra(EXTRA_TEXT, 0));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
