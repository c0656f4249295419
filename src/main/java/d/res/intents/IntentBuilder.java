package d.res.intents;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.TreeSet;

import d.res.D;

/**
 * Base of the builders that configure an {@link Intent} for a component, then start it or wrap it in a
 * {@link PendingIntent}.
 */
public abstract
class IntentBuilder {
    /**
     * The pending intents to be sent after the intent's work is done
     */
    public static final String EXTRA_POST_PENDING_INTENTS = D.ID + ".POST_PENDING_INTENTS";

    private final Context context;
    private final Intent intent;
    /**
     * Off by default: pending intents use the intent as it is.
     */
    private boolean autoBuildUriForPendingIntent;

    public IntentBuilder(final Context context, final Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The intent being built (the same object on every call)
     */
    public Intent getIntent() {
        return intent;
    }

    /**
     * build returns the builder's own intent, not a copy, so later changes, including flags added
     * by start(), show in earlier results.
     */
    public Intent build() {
        return intent;
    }

    public <T extends IntentBuilder> T setAction(final String action) {
        intent.setAction(action);
        return (T) this;
    }

    /**
     * When set, a pending intent built from an intent that has no data gets a data uri made of its action and
     * extras, so that pending intents of different commands do not replace each other.
     */
    public <T extends IntentBuilder> T setAutoBuildUriForPendingIntent(final boolean flag) {
        autoBuildUriForPendingIntent = flag;
        return (T) this;
    }

    /**
     * Adds pending intents that the receiver sends after it has done the intent's work
     */
    public <T extends IntentBuilder> T addPostPendingIntents(final PendingIntent... pendingIntents) {
        // An existing list is kept, so repeated calls append. Null entries are skipped.
        ArrayList<Parcelable> list = intent.getParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS);
        if (list == null) list = new ArrayList<>();
        for (final PendingIntent pendingIntent : pendingIntents) if (pendingIntent != null) list.add(pendingIntent);
        intent.putParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS, list);
        return (T) this;
    }

    /**
     * Sends the pending intents that {@link #addPostPendingIntents(PendingIntent...)} stored in the intent
     */
    public static void sendPostPendingIntents(final Intent intent) {
        if (intent == null) return;
        final ArrayList<Parcelable> list = intent.getParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS);
        if (list == null) return;
        // Every entry is cast to PendingIntent. A cancelled one is logged, and the rest are still
        // sent.
        for (final Parcelable parcelable : list) {
            try {
                ((PendingIntent) parcelable).send();
            } catch (PendingIntent.CanceledException e) {
                Log.e(D.TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * The intent for a pending intent: with a derived data uri where {@link #setAutoBuildUriForPendingIntent(boolean)}
     * asks for one
     */
    protected Intent buildForPendingIntent() {
        final Intent result = build();
        // An intent that already has a data uri keeps it.
        if (autoBuildUriForPendingIntent && result.getData() == null) {
            final Uri.Builder builder = new Uri.Builder().scheme("intent").authority(D.ID);
            if (result.getAction() != null) builder.appendPath(result.getAction());
            final Bundle extras = result.getExtras();
            if (extras != null) {
                for (final String key : new TreeSet<>(extras.keySet())) {
                    // Values become text through String.valueOf, so a null extra reads "null".
                    builder.appendQueryParameter(key, String.valueOf(extras.get(key)));
                }
            }
            // This sets the data on the builder's own intent, so later build() calls carry the uri
            // too.
            result.setData(builder.build());
        }
        return result;
    }

    public abstract PendingIntent buildPendingIntent(final int requestCode, final int flags);

    public PendingIntent buildServicePendingIntent(final int requestCode, final int flags) {
        return PendingIntent.getService(context, requestCode, buildForPendingIntent(), flags);
    }

    public ComponentName startService() {
        return context.startService(build());
    }

    public ComponentName startForegroundService() {
        // Before Android O there is no startForegroundService, so a plain start is used. From O
        // on, the service must call startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return context.startForegroundService(build());
        return context.startService(build());
    }
}
