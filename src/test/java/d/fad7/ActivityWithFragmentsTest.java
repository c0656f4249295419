/*
 * Drives ActivityWithFragments through Robolectric, checking five behaviours. Dialogs report their
 * buttons to the host, and the IntentBuilder's extras pick the fragment, title and toolbar. Back
 * goes to the shown Fad7 first, and recreation keeps one fragment. Activities are built directly
 * or from the intent that an IntentBuilder's start() hands to the shadowed application, and the
 * shown fragment is found in the container by id. Tests idle the main looper after showing or
 * clicking a dialog, so queued work has run before the checks.
 */
package d.fad7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.activities.DialogWhenLargeActivity;
import app.ads.AdMobNoFill;

import java.util.ArrayList;
import java.util.List;

import d.fad7.fragments.RecyclerViewFragment;
import d.fad7.fragments.WebViewFragment;
import d.fad7.fragments.WideRecyclerViewFragment;

@RunWith(RobolectricTestRunner.class)
public class ActivityWithFragmentsTest {

    /** A host that keeps what its Fad7s report. */
    public static class HostActivity extends ActivityWithFragments {
        /**
         * Messages and task ids in the order they arrive, one pair per call.
         */
        final List<Message> messages = new ArrayList<>();
        final List<String> taskIds = new ArrayList<>();

        @Override
        public void handleFad7Msg(Fad7 fad7, String taskId, Message msg) {
            // The base handling runs first, so recording does not change what the activity does.
            super.handleFad7Msg(fad7, taskId, msg);
            taskIds.add(taskId);
            messages.add(msg);
        }
    }

    /** Handles Back once, as a screen with a page to go back from does. */
    public static class BackFragment extends Fad7 {
        int backs;

        @Override
        public boolean onBackPressed() {
            // The first call makes backs 1 and returns true; the second makes it 2 and returns
            // false, leaving Back to the activity.
            return ++backs == 1;
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the intent that a builder's start() hands to the system. */
    private static <A extends ActivityWithFragments> ActivityController<A> startedBy(Class<A> clazz, ActivityWithFragments.IntentBuilder builder) {
        // Robolectric's application shadow records the started intent instead of launching
        // anything; setup then takes the activity through create, start, resume and becoming
        // visible.
        builder.start();
        final Intent started = shadowOf(app()).getNextStartedActivity();
        return Robolectric.buildActivity(clazz, started).setup();
    }

    private static <F extends Fragment> F shown(ActivityWithFragments activity) {
        // Unchecked: the caller's variable picks the type, and a wrong type fails with a
        // ClassCastException there.
        return (F) activity.getSupportFragmentManager().findFragmentById(R.id.fad7_f5f48ccd__activity_with_fragments__container);
    }

    @Test
    public void dialogReportsItsButtonToTheActivity() {
        final HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The task id set here comes back with each message the dialog sends to the handlers
        // added.
        new Fad7().setTaskId("confirm").addFad7Handlers(activity)
                .setMessage("Sure?").setPositiveButton(android.R.string.ok).setNegativeButton(android.R.string.cancel)
                .show(activity.getSupportFragmentManager());
        // Showing the dialog is a fragment transaction committed through the main looper, so the
        // dialog exists only after idle.
        shadowOf(Looper.getMainLooper()).idle();

        // The host was built without a fragment of its own, so the dialog is taken to be its first
        // fragment.
        final Fad7 dialog = (Fad7) activity.getSupportFragmentManager().getFragments().get(0);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // One click gives one message, carrying the positive-button code and the task id.
        assertEquals(1, activity.messages.size());
        assertEquals(Fad7.MSG_POSITIVE_BUTTON_CLICKED, activity.messages.get(0).what);
        assertEquals("confirm", activity.taskIds.get(0));
    }

    @Test
    @Config(shadows = {AdMobNoFill.ShadowBaseAdView.class, AdMobNoFill.ShadowInterstitialAd.class, AdMobNoFill.ShadowMobileAds.class})
    public void fragmentStartedThroughTheBuilderIsShownWithItsTitle() {
        final Bundle args = new Bundle();
        args.putCharSequence(WebViewFragment.EXTRA_TARGET, "https://news.example/page");
        final ActivityWithFragments activity = startedBy(DialogWhenLargeActivity.class,
                new ActivityWithFragments.IntentBuilder(app(), DialogWhenLargeActivity.class)
                        .setHomeAsUp().setUseToolbarAsActionBar()
                        .setFragment(WebViewFragment.class, args)
                        .setTitle("News")).get();

        final WebViewFragment fragment = shown(activity);
        assertTrue(fragment.isResumed());
        // The target passed in the fragment's arguments is what its WebView loaded.
        assertEquals("https://news.example/page", shadowOf((WebView) fragment.getView().findViewById(R.id.fad7_f5f48ccd__web)).getLastLoadedUrl());
        assertEquals("News", activity.getSupportActionBar().getTitle().toString());

        // Up closes the screen
        assertTrue(activity.onSupportNavigateUp());
        // onSupportNavigateUp returned true and finishing has begun.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedActivityKeepsOneFragment() {
        final ActivityController<ActivityWithFragments> controller = startedBy(ActivityWithFragments.class,
                new ActivityWithFragments.IntentBuilder(app(), ActivityWithFragments.class).setFragment(BackFragment.class));
        // Recreation destroys the activity and builds it again from saved state; the restored
        // fragment must not be joined by a second one from the intent.
        controller.recreate();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void toolbarStaysOffWhenTheBuilderSaysFalse() {
        final Intent intent = new Intent(app(), ActivityWithFragments.class);
        // Writes the extra into the given intent, even for false.
        new ActivityWithFragments.IntentBuilder(app(), intent).setUseToolbarAsActionBar(false);
        // BaseActivity turns the toolbar on for an intent without the extra
        assertTrue(intent.hasExtra(ActivityWithFragments.EXTRA_USE_TOOLBAR_AS_ACTION_BAR));

        final ActivityWithFragments activity = Robolectric.buildActivity(ActivityWithFragments.class, intent).setup().get();
        // With the extra set to false there is neither an action bar nor a toolbar view.
        assertNull(activity.getSupportActionBar());
        assertNull(activity.findViewById(R.id.fad7_f5f48ccd__toolbar));
    }

    @Test
    public void backGoesToTheFad7ThatHandlesIt() {
        final ActivityWithFragments activity = startedBy(ActivityWithFragments.class,
                new ActivityWithFragments.IntentBuilder(app(), ActivityWithFragments.class).setFragment(BackFragment.class)).get();
        final BackFragment fragment = shown(activity);

        // The first Back is taken by the fragment, so the activity stays.
        activity.onBackPressed();
        assertEquals(1, fragment.backs);
        assertFalse(activity.isFinishing());

        // Not handled: the activity goes
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listShowsProgressThenEmptyTextThenItems() {
        final ActivityWithFragments activity = startedBy(ActivityWithFragments.class,
                new ActivityWithFragments.IntentBuilder(app(), ActivityWithFragments.class).setFragment(WideRecyclerViewFragment.class)).get();
        final RecyclerViewFragment fragment = shown(activity);
        final View view = fragment.getView();
        // An array, so the anonymous adapter reads the count that the test changes later.
        final int[] count = {0};
        fragment.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}
            @Override public int getItemCount() { return count[0]; }
        });
        // Before any text or items, the progress bar shows.
        assertEquals(View.VISIBLE, view.findViewById(R.id.fad7_f5f48ccd__fragment__recycler_view__progress_bar).getVisibility());

        // An empty list with empty text shows the message in place of the progress bar.
        fragment.setEmptyText("Nothing here");
        assertEquals(View.VISIBLE, view.findViewById(R.id.fad7_f5f48ccd__fragment__recycler_view__text__message).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.fad7_f5f48ccd__fragment__recycler_view__progress_bar).getVisibility());

        // Three items and a data change show the list and hide the message.
        count[0] = 3;
        fragment.getRecyclerView().getAdapter().notifyDataSetChanged();
        assertEquals(View.VISIBLE, fragment.getRecyclerView().getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.fad7_f5f48ccd__fragment__recycler_view__text__message).getVisibility());

        // A wide list in a full window takes the configured number of columns
        assertEquals(app().getResources().getInteger(R.integer.fad7_f5f48ccd__fragment__wide_recycler_view__columns),
                ((GridLayoutManager) fragment.getRecyclerView().getLayoutManager()).getSpanCount());
    }
}
