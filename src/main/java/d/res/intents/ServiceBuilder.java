package d.res.intents;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Thin wrapper that exposes the service-specific operations of IntentBuilder under shorter names;
 * every method delegates to the matching superclass call.
 */
public
class ServiceBuilder extends IntentBuilder {
    /** Get a new instance to create/configure an Intent used to start a service */
    public ServiceBuilder(final Context context, final Intent intent) {
        super(context, intent);
    }

    /**
     * Same as {@link #ServiceBuilder(Context, Intent)}, with an explicit {@link Intent} for the given service class
     */
    public ServiceBuilder(final Context context, final Class<? extends Service> clazz) {
        // The explicit Intent targets the given class directly, so no intent filter is needed to
        // resolve it.
        this(context, new Intent(context, clazz));
    }

    /**
     * Builds a {@link PendingIntent} which starts the service
     */
    public PendingIntent buildPendingIntent(final int requestCode, final int flags) {
        return buildServicePendingIntent(requestCode, flags);
    }

    /**
     * Starts the service
     */
    public ComponentName start() {
        return startService();
    }

    /**
     * Starts the service as a foreground service
     */
    public ComponentName startForeground() {
        return startForegroundService();
    }
}
