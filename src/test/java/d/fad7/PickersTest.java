/*
 * Drives two picker activities under Robolectric. Each one is started through its IntentBuilder,
 * and the intent it fires is taken from the shadow application. The activity is then rebuilt from
 * that intent so the test can work it. ActivityPicker should forward an ACTION_PICK_ACTIVITY
 * request that carries the title and the target, then finish with the component that the system
 * picker handed back. PackagePickerActivity should list installed packages by label, with Alpha
 * ahead of zulu, and should return a package: URI for the row that is clicked.
 */
package d.fad7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes the next intent the application was asked to start and removes it from the queue, so
     * each call must follow the start() it belongs to.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void activityPickerForwardsToTheSystemPickerAndReturnsItsPick() {
        Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse("https://radio.example/"));
        ActivityPicker.IntentBuilder.newPicker(app, "Open with", target).start();
        // setup() runs create, start and resume, so the picker may already have sent its request
        // when this returns.
        ActivityPicker picker = Robolectric.buildActivity(ActivityPicker.class, started()).setup().get();
        // Moves the main looper half a second forward so that any work the picker has posted,
        // delayed or not, runs before its request is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.intent.getAction());
        assertEquals("Open with", pick.intent.getCharSequenceExtra(Intent.EXTRA_TITLE));
        // Intent has no value equality, so the forwarded target is compared by its data URI.
        assertEquals(target.getData(), ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getData());

        Intent choice = new Intent().setComponent(new ComponentName("com.example.viewer", "com.example.viewer.Main"));
        // Hands the chosen component back as if the system picker had returned it, keyed by the
        // request intent.
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, choice);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(choice.getComponent(), shadowOf(picker).getResultIntent().getComponent());
        assertTrue(picker.isFinishing());
    }

    /**
     * Adds a fake package to the shadow package manager, and nonLocalizedLabel gives it a label
     * without any resources.
     */
    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void packagePickerListsTheInstalledAppsAndReturnsThePick() {
        install("com.example.zulu", "zulu");
        install("com.example.alpha", "Alpha");
        // Makes any AsyncTask run inline on the calling thread, so a package list loaded that way
        // is ready once the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PackagePickerActivity.IntentBuilder.newPicker(app, "Pick a player").start();
        PackagePickerActivity activity = Robolectric.buildActivity(PackagePickerActivity.class, started()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        PackagePickerActivity.PackagePickerFragment fragment =
            (PackagePickerActivity.PackagePickerFragment) activity.getSupportFragmentManager().getFragments().get(0);
        RecyclerView.Adapter<?> adapter = fragment.getRecyclerView().getAdapter();
        List<String> names = new ArrayList<>();
        RecyclerView.ViewHolder zulu = null;
        // Binds each position into a fresh view-type-0 holder, collects the name it shows, and
        // keeps the zulu holder for the click below.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            PackagePickerActivity.PackagePickerFragment.PackageAdapter.ViewHolder holder =
                (PackagePickerActivity.PackagePickerFragment.PackageAdapter.ViewHolder) adapter.createViewHolder(new FrameLayout(activity), 0);
            ((RecyclerView.Adapter) adapter).bindViewHolder(holder, i);
            names.add(holder.textName.getText().toString());
            if (names.get(i).equals("zulu")) zulu = holder;
        }
        // The list can hold other packages as well, so only the relative order of the two is
        // checked. On failure the whole list is printed.
        assertTrue(names.toString(), names.indexOf("Alpha") >= 0 && names.indexOf("Alpha") < names.indexOf("zulu"));

        // The click should set RESULT_OK with the chosen package as a package: URI and then finish
        // the activity.
        zulu.itemView.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("package:com.example.zulu", shadowOf(activity).getResultIntent().getDataString());
        assertTrue(activity.isFinishing());
    }
}
