package d.fad7;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import d.fad7.utils.Themes;
import d.res.intents.ActivityBuilder;

import java.util.ArrayList;

/**
 * An activity that builds itself from its intent (see {@link IntentBuilder}): a layout or a plain container, an
 * optional toolbar used as the action bar, a title, and the fragments to show. It hands Back to its {@link Fad7}s
 * first.
 */
public class ActivityWithFragments extends AppCompatActivity implements Fad7Handler {

    private static final String ID = D.ID + ".ActivityWithFragments";

    /**
     * {@code true} to show a toolbar as the action bar
     */
    public static final String EXTRA_USE_TOOLBAR_AS_ACTION_BAR = ID + ".USE_TOOLBAR_AS_ACTION_BAR";
    public static final String EXTRA_HOME_AS_UP = ID + ".HOME_AS_UP";
    public static final String EXTRA_LAYOUT_ID = ID + ".LAYOUT_ID";
    /**
     * The main {@link FragmentInfo}, shown in the activity's own container
     */
    public static final String EXTRA_FRAGMENT = ID + ".FRAGMENT";
    /**
     * A list of {@link FragmentInfo}s, each shown in its own container of the layout
     */
    public static final String EXTRA_FRAGMENTS = ID + ".FRAGMENTS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // 0 means no layout. A plain FrameLayout then carries the container id that EXTRA_FRAGMENT
        // is added to.
        final int layoutId = intent.getIntExtra(EXTRA_LAYOUT_ID, 0);
        View content;
        if (layoutId != 0) {
            // A layout given here must hold the container id itself if EXTRA_FRAGMENT is set,
            // since the main fragment is added to that id.
            content = getLayoutInflater().inflate(layoutId, null);
        } else {
            content = new FrameLayout(this);
            content.setId(R.id.fad7_f5f48ccd__activity_with_fragments__container);
        }
        final boolean useToolbar = intent.getBooleanExtra(EXTRA_USE_TOOLBAR_AS_ACTION_BAR, false);
        // Wraps only when the layout has no toolbar of its own, so a layout may supply one under
        // the same id.
        if (useToolbar && content.findViewById(R.id.fad7_f5f48ccd__toolbar) == null) {
            final LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.addView(Themes.inflateToolbar(this, R.layout.fad7_f5f48ccd__toolbar, R.id.fad7_f5f48ccd__toolbar, true)[0],
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Height 0 with weight 1 makes the content fill everything below the toolbar.
            root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            content = root;
        }
        setContentView(content);
        if (useToolbar) {
            // Finds the toolbar from the layout or from the wrapper built above.
            setSupportActionBar(findViewById(R.id.fad7_f5f48ccd__toolbar));
            // Only applies with a toolbar; onSupportNavigateUp finishes the activity.
            if (intent.getBooleanExtra(EXTRA_HOME_AS_UP, false)) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The title may be a string resource id or text; any other type is ignored.
        final Object title = intent.getExtras() == null ? null : intent.getExtras().get(ActivityBuilder.EXTRA_TITLE);
        if (title instanceof Integer) {
            setTitle((Integer) title);
        } else if (title instanceof CharSequence) {
            setTitle((CharSequence) title);
        }

        // Restored fragments come back by themselves
        if (savedInstanceState != null) return;
        // Every fragment goes into one transaction, and commitNow makes them exist before onCreate
        // returns.
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        final FragmentInfo main = intent.getParcelableExtra(EXTRA_FRAGMENT);
        if (main != null) {
            // The main fragment always uses this container; its FragmentInfo's containerId is not
            // read.
            transaction.add(R.id.fad7_f5f48ccd__activity_with_fragments__container, main.newFragment());
        }
        final ArrayList<FragmentInfo> infos = intent.getParcelableArrayListExtra(EXTRA_FRAGMENTS);
        if (infos != null) {
            // Each containerId must exist in the layout, or adding the fragment fails.
            for (final FragmentInfo info : infos) transaction.add(info.containerId, info.newFragment());
        }
        transaction.commitNow();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Asks the {@link Fad7}s shown in this activity to handle Back; when none does, the activity does.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // The first Fad7 that returns true consumes Back, and later ones are not asked.
        for (final Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof Fad7 && ((Fad7) fragment).onBackPressed()) return;
        }
        super.onBackPressed();
    }

    public Context getContext() {
        return this;
    }

    /**
     * A builder over this activity's own intent: what it sets before {@code super.onCreate()} takes effect there.
     */
    protected IntentBuilder assignIntentBuilder() {
        // Wraps this activity's own intent, so what it sets changes getIntent() rather than a new
        // intent.
        return new IntentBuilder(this, getIntent());
    }

    @Override
    public String fad7HandlerId() {
        return getClass().getName();
    }

    @Override
    public void handleFad7Msg(Fad7 fad7, String taskId, Message msg) {
        // for subclasses
    }

    /**
     * A fragment to create: its class, its container (0 for the activity's own) and its arguments.
     */
    public static class FragmentInfo implements Parcelable {

        public final String className;
        public final int containerId;
        public final Bundle args;

        public FragmentInfo(Class<? extends Fragment> clazz) {
            this(clazz, 0, null);
        }

        public FragmentInfo(Class<? extends Fragment> clazz, int containerId, Bundle args) {
            this(clazz.getName(), containerId, args);
        }

        private FragmentInfo(String className, int containerId, Bundle args) {
            this.className = className;
            this.containerId = containerId;
            this.args = args;
        }

        /**
         * @return a new instance of the fragment, with the arguments if there are some
         */
        public Fragment newFragment() {
            final Fragment fragment;
            try {
                // Needs a public no-argument constructor; a failure is rethrown with the class
                // name as the message.
                fragment = (Fragment) Class.forName(className).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(className, e);
            }
            // With null args the fragment has no arguments. ScheduleItemFragment then treats the
            // schedule as new.
            if (args != null) fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order (string, int, bundle) must match the read order in createFromParcel.
            dest.writeString(className);
            dest.writeInt(containerId);
            dest.writeBundle(args);
        }

        public static final Creator<FragmentInfo> CREATOR = new Creator<FragmentInfo>() {
            @Override
            public FragmentInfo createFromParcel(Parcel source) {
                // This class loader is used to unparcel whatever the arguments bundle holds.
                return new FragmentInfo(source.readString(), source.readInt(), source.readBundle(FragmentInfo.class.getClassLoader()));
            }

            @Override
            public FragmentInfo[] newArray(int size) {
                return new FragmentInfo[size];
            }
        };
    }

    /**
     * Builds the intent of an {@link ActivityWithFragments}.
     */
    public static class IntentBuilder extends ActivityBuilder {

        public IntentBuilder(Context context, Class<? extends Activity> clazz) {
            super(context, clazz);
        }

        public IntentBuilder(Context context, Intent intent) {
            super(context, intent);
        }

        /**
         * Returns this typed as the caller's chosen builder type for chaining; a wrong T fails
         * with ClassCastException at the caller.
         */
        public <T extends IntentBuilder> T setHomeAsUp() {
            getIntent().putExtra(EXTRA_HOME_AS_UP, true);
            return (T) this;
        }

        public <T extends IntentBuilder> T setLayoutId(int layoutId) {
            getIntent().putExtra(EXTRA_LAYOUT_ID, layoutId);
            return (T) this;
        }

        public <T extends IntentBuilder> T setUseToolbarAsActionBar() {
            return setUseToolbarAsActionBar(true);
        }

        /**
         * Stores the flag either way: an intent that says {@code false} is not one that says nothing.
         */
        public <T extends IntentBuilder> T setUseToolbarAsActionBar(boolean use) {
            getIntent().putExtra(EXTRA_USE_TOOLBAR_AS_ACTION_BAR, use);
            return (T) this;
        }

        /**
         * Sets the fragment shown in the activity's own container; it goes without a layout of
         * {@link #setLayoutId(int)}.
         */
        public <T extends IntentBuilder> T setFragment(Class<? extends Fragment> clazz) {
            return setFragment(clazz, null);
        }

        public <T extends IntentBuilder> T setFragment(Class<? extends Fragment> clazz, Bundle args) {
            getIntent().putExtra(EXTRA_FRAGMENT, new FragmentInfo(clazz, 0, args));
            return (T) this;
        }

        /**
         * Adds a fragment to a container of the layout set with {@link #setLayoutId(int)}.
         */
        public <T extends IntentBuilder> T addFragment(Class<? extends Fragment> clazz, int containerId, Bundle args) {
            // Reads the current list, appends, and writes it back, so repeated calls add up in
            // call order.
            ArrayList<FragmentInfo> infos = getIntent().getParcelableArrayListExtra(EXTRA_FRAGMENTS);
            if (infos == null) infos = new ArrayList<>();
            infos.add(new FragmentInfo(clazz, containerId, args));
            getIntent().putParcelableArrayListExtra(EXTRA_FRAGMENTS, infos);
            return (T) this;
        }
    }
}
