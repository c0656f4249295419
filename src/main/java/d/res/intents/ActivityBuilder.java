/*
 * Adds activity handling to the shared intent builder: a title extra, flags that restart the task,
 * a pending intent through getActivity, and starting from a context, activity or fragment. Setters
 * change the one intent that start and buildPendingIntent read, so they must be called first.
 */
package d.res.intents;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import d.res.D;

/**
 * Builds an {@link Intent} that starts an activity
 */
public
class ActivityBuilder extends IntentBuilder {
    /**
     * The title of the activity: an {@link Integer} string resource id, or a {@link CharSequence}
     */
    public static final String EXTRA_TITLE = D.ID + ".TITLE";

    public ActivityBuilder(final Context context, final Intent intent) {
        super(context, intent);
    }

    public ActivityBuilder(final Context context, final Class<? extends Activity> clazz) {
        this(context, new Intent(context, clazz));
    }

    public <T extends ActivityBuilder> T setTitle(final int titleRes) {
        // The title is stored as an int here, so a receiver tells an id from text by the extra's
        // type.
        getIntent().putExtra(EXTRA_TITLE, titleRes);
        // The unchecked cast returns this builder as the caller's chosen subtype; choosing a type
        // it is not fails at the assignment site.
        return (T) this;
    }

    public <T extends ActivityBuilder> T setTitle(final CharSequence title) {
        getIntent().putExtra(EXTRA_TITLE, title);
        return (T) this;
    }

    /**
     * The activity starts as the root of a new task, clearing the old one
     */
    public <T extends ActivityBuilder> T makeRestartTask() {
        getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return (T) this;
    }

    @Override
    public PendingIntent buildPendingIntent(final int requestCode, final int flags) {
        // buildForPendingIntent may add a derived data uri before the intent is wrapped.
        return PendingIntent.getActivity(getContext(), requestCode, buildForPendingIntent(), flags);
    }

    public void start() {
        final Intent intent = build();
        // A context that is not an Activity needs NEW_TASK to start one; the flag stays on the
        // intent for later calls.
        if (!(getContext() instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    public void startForResult(final Activity activity, final int requestCode) {
        activity.startActivityForResult(build(), requestCode);
    }

    public void startForResult(final Fragment fragment, final int requestCode) {
        fragment.startActivityForResult(build(), requestCode);
    }
}
