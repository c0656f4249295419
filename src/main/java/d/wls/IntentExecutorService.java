package d.wls;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import java.util.UUID;

import d.res.intents.ServiceBuilder;

/**
 * Starts the intent that it carries, as an activity or as a service: a pending intent of this service can wrap any
 * target, and its UUID keeps it apart from every other one.
 */
public class IntentExecutorService extends Service {
    private static final String CLASSNAME = IntentExecutorService.class.getName();
    private static final String EXTRA_TARGET_INTENT = CLASSNAME + ".TARGET_INTENT";
    private static final String EXTRA_INTENT_TYPE = CLASSNAME + ".INTENT_TYPE";

    /**
     * How the target intent is started
     */
    public enum IntentType {
        ACTIVITY,
        SERVICE
    }

    public static class IntentBuilder extends ServiceBuilder {
        public IntentBuilder(final Context context, final UUID id) {
            // The UUID in the data keeps each pending intent apart, as extras do not count when
            // intents are compared.
            super(context, new Intent(context, IntentExecutorService.class).setData(Uri.fromParts("uuid", id.toString(), null)));
        }

        public <T extends IntentBuilder> T setTargetIntent(final Intent targetIntent, final IntentType intentType) {
            getIntent().putExtra(EXTRA_TARGET_INTENT, targetIntent).putExtra(EXTRA_INTENT_TYPE, intentType);
            // Unchecked cast: T must be the class of this builder, or the caller's assignment
            // fails with ClassCastException.
            return (T) this;
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final Intent target = (intent == null) ? null : intent.getParcelableExtra(EXTRA_TARGET_INTENT);
        if (target != null) {
            // A missing or other type starts the target as a service.
            if (intent.getSerializableExtra(EXTRA_INTENT_TYPE) == IntentType.ACTIVITY) {
                // A service has no task of its own, so the activity needs NEW_TASK; a copy is
                // started, leaving the carried intent unchanged.
                startActivity(new Intent(target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                startService(target);
            }
        }
        // stopSelf(startId) keeps the service running if a newer start has come in meanwhile.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
