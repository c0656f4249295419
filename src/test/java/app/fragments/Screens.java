/*
 * Test helpers for screens run under Robolectric. They seed RadioChannelsProvider through the
 * application's content resolver, start an activity that hosts a fragment, lay out a RecyclerView
 * at a fixed size so its rows exist, and pump the main looper. The order matters: after every
 * start or click, `idle` runs the main-thread work those calls posted. Results that the screens
 * load off the main thread are polled with `waitFor` until a caller-supplied condition holds. All
 * state lives in Robolectric's application and main looper; the class keeps none of its own.
 */
package app.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.providers.RadioChannelsProvider;

import d.fad7.ActivityWithFragments;
import d.sp.SimpleContract;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helpers: channels stored in RadioChannelsProvider, a screen hosted as the app hosts it, its
 * lists' rows, and waits for the cursors that the screens query in the background.
 */
final class Screens {
    /**
     * Only static helpers, so the constructor is private and never called.
     */
    private Screens() {
    }

    /** The activity started with ActivityWithFragments.IntentBuilder, showing the fragment. */
    static FragmentActivity host(Class<? extends FragmentActivity> activity, Class<? extends Fragment> fragment, Bundle args) {
        // The builder wraps the activity class, the fragment class and its arguments in one
        // intent, so the activity builds the fragment itself, as it would when the app opens it.
        return start(activity, new ActivityWithFragments.IntentBuilder(RuntimeEnvironment.getApplication(), activity).setFragment(fragment, args).build());
    }

    static FragmentActivity start(Class<? extends FragmentActivity> activity, Intent intent) {
        // `setup()` drives the activity through create, start and resume and makes it visible, so
        // the fragment's view exists when this returns.
        final FragmentActivity started = Robolectric.buildActivity(activity, intent).setup().get();
        // Runs what the lifecycle callbacks posted to the main looper, such as adapter updates,
        // before the caller inspects views.
        idle();
        return started;
    }

    /**
     * The cast is unchecked: F is whatever the caller assigns to, so a wrong type fails with
     * ClassCastException at the call site, and an empty container gives null.
     */
    @SuppressWarnings("unchecked")
    static <F extends Fragment> F mainFragment(Activity activity) {
        return (F) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fad7_f5f48ccd__activity_with_fragments__container);
    }

    static int rowsOf(RecyclerView list) {
        // Returns -1 when no adapter is set yet, which keeps "not loaded" apart from an empty list
        // (0).
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    static String rowText(RecyclerView list, int position, int textId) {
        // Fails with NullPointerException or ClassCastException if the row is off screen or
        // `textId` is not a TextView in it.
        return ((TextView) row(list, position).findViewById(textId)).getText().toString();
    }

    static View row(RecyclerView list, int position) {
        // A RecyclerView has no view holders until it is measured and laid out. A fixed 1080×1920
        // pass creates holders only for the rows that fit in those 1920 px; for a position below
        // that, `findViewHolderForAdapterPosition` returns null and this line throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void click(RecyclerView list, int position) {
        // Clicks the real row view so the adapter's own listener runs, then idles so that work it
        // posted, such as starting an activity, happens before the caller checks.
        row(list, position).performClick();
        idle();
    }

    /** Picks an item of the popup menu that shows, as a tap on it does. */
    static void clickPopupMenuItem(int position) {
        // Idles first so that a popup shown by a posted action exists before Robolectric is asked
        // for the latest popup window.
        idle();
        final ListView items = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        // The item view is passed as null; the id comes from the adapter at that position, so the
        // list's item-click listener sees what a real tap would give it.
        items.performItemClick(null, position, items.getItemIdAtPosition(position));
        idle();
    }

    static <V extends View> V find(View view, Class<V> type) {
        // Depth-first, pre-order: the view itself is checked first, then each child in order, so
        // the first match in layout order wins; null when nothing matches.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the cursors that the screens query in the background arrive. */
    static void waitFor(BooleanSupplier condition) {
        // Polls at most 300 times with 10 ms sleeps (about 3 s plus idle time), idling each time
        // so results posted to the main thread get delivered. It stops as soon as the condition
        // holds.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure rather than leaving it unnoticed.
                throw new AssertionError(e);
            }
        }
        // Checks once more after the loop, so a condition that never became true fails the test
        // here.
        assertTrue(condition.getAsBoolean());
    }

    // the data

    /** Stores a region in RadioChannelsProvider, updated just now. */
    static void region(long id, String name, int channelCount) {
        final ContentValues values = new ContentValues();
        // The keys are the provider's column names; `_id` is given explicitly so that tests can
        // refer to the region by a known id.
        values.put("_id", id);
        values.put("display_name", name);
        values.put("sub_channel_count", channelCount);
        // `last_update` is wall-clock milliseconds.
        values.put("last_update", System.currentTimeMillis());
        RuntimeEnvironment.getApplication().getContentResolver().insert(SimpleContract.getContentUri(RuntimeEnvironment.getApplication(), RadioChannelsProvider.class, RadioChannelsProvider.Regions.class), values);
    }

    /** Stores a channel in RadioChannelsProvider. */
    static void channel(long channelId, String name, long regionId, int favorite, long lastPlayed, int listenedTimes) {
        final ContentValues values = new ContentValues();
        // Channels are keyed by `channel_id` rather than `_id`; `region_id` links the channel to a
        // row stored by `region`.
        values.put("channel_id", channelId);
        values.put("display_name", name);
        values.put("region_id", regionId);
        values.put("favorite", favorite);
        values.put("last_played", lastPlayed);
        values.put("listened_times", listenedTimes);
        RuntimeEnvironment.getApplication().getContentResolver().insert(SimpleContract.getContentUri(RuntimeEnvironment.getApplication(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class), values);
    }

    /** A column of a stored channel. */
    static long column(long channelId, String column) {
        // Selects only the requested column for rows whose `channel_id` matches, bound as a string
        // argument. Try-with-resources closes the cursor even when the assertion fails.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(SimpleContract.getContentUri(RuntimeEnvironment.getApplication(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class),
                new String[]{column}, "channel_id = ?", new String[]{Long.toString(channelId)}, null)) {
            // No matching row fails the test; with several matches, only the first one is read.
            assertTrue(cursor.moveToFirst());
            return cursor.getLong(0);
        }
    }
}
