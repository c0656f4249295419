package app.start;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import app.fragments.DeviceAudioEffects;
import radiowebservice.StandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * One run of the app under Robolectric, its host here; {@link Start} runs it. The host's part: it starts the radio
 * web service stand-in and points the app at it, launches the manifest's launcher activity, and then, as time goes
 * by, starts the activities the app starts (and hands back their results), runs its services ({@link ServiceHost}),
 * and delivers its broadcasts and due alarms, on a device's parts ({@link Device}). It does what {@code start.taps}
 * names in turn, as a user would (a tap, a long press, Back, typing, a menu's item), and writes each screen that
 * shows (an image, or its view tree as text) and the log under {@code target/start}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ServiceHost.class, DeviceAudioEffects.Equalizer.class, DeviceAudioEffects.Effect.class })
public final class Host {

    // Shares ServiceHost's tag, so host and service lines read together in the log.
    private static final String TAG = ServiceHost.TAG;
    // Each loop turn both sleeps and advances the main looper by this step.
    private static final long STEP_MILLIS = 50;
    // A screen must stay unchanged this long before it is written, and taps come at least this far
    // apart.
    private static final long SETTLE_MILLIS = 2000;

    /**
     * The platform's permissions that a user grants at run time (API 30), without their "android.permission." prefix
     */
    private static final List<String> DANGEROUS_PERMISSIONS = Arrays.asList(("READ_CALENDAR WRITE_CALENDAR CAMERA"
            + " READ_CONTACTS WRITE_CONTACTS GET_ACCOUNTS ACCESS_FINE_LOCATION ACCESS_COARSE_LOCATION"
            + " ACCESS_BACKGROUND_LOCATION RECORD_AUDIO READ_PHONE_STATE READ_PHONE_NUMBERS CALL_PHONE ANSWER_PHONE_CALLS"
            + " READ_CALL_LOG WRITE_CALL_LOG ADD_VOICEMAIL USE_SIP PROCESS_OUTGOING_CALLS BODY_SENSORS SEND_SMS RECEIVE_SMS"
            + " READ_SMS RECEIVE_WAP_PUSH RECEIVE_MMS READ_EXTERNAL_STORAGE WRITE_EXTERNAL_STORAGE ACCESS_MEDIA_LOCATION"
            + " ACTIVITY_RECOGNITION").split(" "));

    // The activity stack, top first: push and peek work at its head.
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final File out = new File("target/start");
    private int screens;
    // The empty name matches no screen, so the first screen counts as a change.
    private String shownScreen = "";
    private long shownSince;
    // Starts true so launch writes nothing before any screen has shown.
    private boolean written = true;

    @Test
    public void run() throws Exception {
        out.mkdirs();
        // Only this run's screens are there.
        for (final File earlier : out.listFiles()) earlier.delete();
        // Autoflush keeps the log on disk even if the run dies part way.
        try (PrintStream log = new PrintStream(new FileOutputStream(new File(out, "log.txt")), true, "UTF-8")) {
            ShadowLog.stream = log;
            final StandIn standIn = new StandIn(new File("stubs/radio-web-service"));
            // At its default address, which the embedded database's streams and logos name
            standIn.start(8080, 8443);
            System.setProperty("radio_web_service.http", "127.0.0.1:" + standIn.httpPort());
            System.setProperty("radio_web_service.api3", "127.0.0.1:" + standIn.api3Port());
            try {
                // Runs 30 s unless start.seconds says otherwise; start.taps is a comma-separated
                // list, and empty means no taps.
                host(Long.getLong("start.seconds", 30), split(System.getProperty("start.taps", "")));
            } finally {
                standIn.stop();
            }
        }
    }

    private void host(final long seconds, final Deque<String> taps) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        Device.setUp(app);
        // What an install grants: the permissions asked for in the manifest, but those a user must allow
        final PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        for (final String permission : packageInfo.requestedPermissions) {
            // The names are compared without the platform prefix; any other name never matches, so
            // it is granted.
            if (!DANGEROUS_PERMISSIONS.contains(permission.replace("android.permission.", ""))) {
                shadowOf(app).grantPermissions(permission);
            }
        }
        final Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Log.i(TAG, "launching " + launcher);
        launch(launcher);
        final long end = System.currentTimeMillis() + seconds * 1000;
        long lastTap = now();
        while (System.currentTimeMillis() < end) {
            // Runs what is due on the main thread before looking for started activities and
            // finished ones.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) launch(started);
            endFinishedActivities();
            ServiceHost.collectStoppedServices();
            deliverDueAlarms(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)));
            // The run ends early once the last activity has finished.
            if (activities.isEmpty()) break;
            final String screen = describeScreen();
            // A changed screen restarts the settle timer and is written only after SETTLE_MILLIS
            // unchanged.
            if (!screen.equals(shownScreen)) {
                shownScreen = screen;
                shownSince = now();
                written = false;
            } else if (!written && now() - shownSince >= SETTLE_MILLIS) {
                writeScreen();
            } else if (written && !taps.isEmpty() && now() - lastTap >= SETTLE_MILLIS && tap(taps.peek())) {
                Log.i(TAG, "tap: " + taps.pop());
                lastTap = now();
                // After a tap the screen is written again once settled, even when its name is
                // unchanged, since its content may differ.
                shownSince = now();
                written = false;
            }
            // The app's clock goes with the real one, so its delays and its background threads keep pace.
            try {
                Thread.sleep(STEP_MILLIS);
            } catch (InterruptedException e) {
                break;
            }
            // Advances the main looper's clock by the same step the thread slept, keeping the
            // app's clock near real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
        }
        // The last screen is written at the end, again if it was already written, under a new
        // number.
        if (!activities.isEmpty()) writeScreen();
        if (!taps.isEmpty()) Log.w(TAG, "not tapped, not found: " + taps);
        final CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) Log.i(TAG, "last toast: " + toast);
    }

    /**
     * Sends the alarms whose time has come: by the wall clock, or by the time since boot, as their type says
     */
    private static void deliverDueAlarms(final ShadowAlarmManager alarms) {
        for (final ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // RTC alarms are due by the wall clock; the ELAPSED types are due by the time since
            // boot.
            final boolean wallClock = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
            if (alarm.getTriggerAtMs() <= (wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                Log.i(TAG, "alarm: " + alarm.operation);
                alarms.fireAlarm(alarm);
            }
        }
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private void launch(final Intent intent) throws IOException {
        // The screen that it covers is written as it was.
        if (!written && !activities.isEmpty()) writeScreen();
        final Class<? extends Activity> activityClass;
        try {
            activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException | NullPointerException e) {
            Log.w(TAG, "no activity of the app: " + intent);
            return;
        }
        // With FLAG_ACTIVITY_CLEAR_TASK every activity below finishes before the new one is
        // created.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (final ActivityController<? extends Activity> controller : activities) controller.get().finish();
            endFinishedActivities();
        }
        final ActivityController<? extends Activity> top = activities.peek();
        // The platform's order: the old top pauses, the new one is created, started and resumed,
        // then the old one stops.
        if (top != null && !top.get().isFinishing()) top.pause();
        Log.i(TAG, "activity started: " + intent);
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).create();
        // One that finishes while it is created is never shown.
        if (controller.get().isFinishing()) {
            Log.i(TAG, "activity finished: " + activityClass.getName());
            controller.destroy();
            // The covered activity was only paused, so it simply resumes.
            if (top != null && !top.get().isFinishing()) top.resume();
            return;
        }
        activities.push(controller.start().postCreate(null).resume().visible());
        if (top != null && !top.get().isFinishing()) top.stop();
    }

    /**
     * Destroys the activities that finished, hands each one's result to the one below, and brings that one back
     */
    private void endFinishedActivities() throws IOException {
        // Written before destroying, since afterwards describeScreen would show the activity
        // below.
        if (!written && !activities.isEmpty() && activities.peek().get().isFinishing()) writeScreen();
        // Iterates over a copy so the stack can be changed inside the loop.
        for (final ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            final Activity activity = controller.get();
            if (!activity.isFinishing()) continue;
            // Only a finished top hands its result on; one that finishes under the top gives no
            // result.
            final boolean wasTop = controller == activities.peek();
            activities.remove(controller);
            Log.i(TAG, "activity finished: " + activity.getClass().getName());
            controller.pause().stop().destroy();
            final ActivityController<? extends Activity> below = activities.peek();
            if (wasTop && below != null) {
                shadowOf(below.get()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
                // The one below was stopped when covered, so it restarts before resuming.
                below.restart().resume();
            }
        }
    }

    /**
     * @return what is on screen: the top activity and the dialogs shown over it
     */
    private String describeScreen() {
        // Callers ensure the stack is not empty, since peek would return null.
        final StringBuilder screen = new StringBuilder(activities.peek().get().getClass().getSimpleName());
        // The name changes when a dialog opens or closes, not when a screen's content changes.
        for (final Dialog dialog : shownDialogs()) screen.append('+').append(dialog.getClass().getSimpleName());
        return screen.toString();
    }

    private static List<Dialog> shownDialogs() {
        final List<Dialog> dialogs = new ArrayList<>();
        // The shadow's list keeps dialogs once shown; only those still showing count.
        for (final Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) dialogs.add(dialog);
        return dialogs;
    }

    /**
     * @return the windows of the screen, from the top down to the top activity's: its dialogs, then its own
     */
    private List<View> roots() {
        final View activityWindow = activities.peek().get().getWindow().getDecorView();
        final List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activityWindow.getContext()
                .getSystemService(Context.WINDOW_SERVICE))).getViews();
        final List<View> roots = new ArrayList<>();
        // Windows are listed in the order they were added. Walking back stops at the activity's
        // window, so windows added before it are left out.
        for (int i = windows.size() - 1; i >= 0 && windows.get(i) != activityWindow; i--) roots.add(windows.get(i));
        roots.add(activityWindow);
        return roots;
    }

    /**
     * Does what a user does for one entry of {@code start.taps}: presses Back ({@code back}), holds a row of a text or
     * id ({@code hold:TEXT}), types into the view of an id ({@code ID=TEXT}), taps the first shown view, from the top
     * window down, whose id or text it is, selects the item of the options menu of that title, or scrolls a list to
     * the row of that text and taps it
     *
     * @return {@code false} while there is none
     */
    private boolean tap(final String target) {
        if (target.equals("back")) {
            // Back goes to the topmost window: a shown dialog before the activity.
            final View top = roots().get(0);
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return true;
        }
        if (target.startsWith("hold:")) {
            // The first view of the text or id whose row, or the view around it, takes a long press
            for (final View root : roots()) {
                final List<View> views = new ArrayList<>();
                findAll(root, target.substring("hold:".length()), views);
                for (View view : views) {
                    while (!view.isLongClickable() && view.getParent() instanceof View) view = (View) view.getParent();
                    if (view.isLongClickable() && view.performLongClick()) return true;
                }
            }
            return false;
        }
        // Robolectric adds no window for a popup: its menu's items are picked from its list.
        final PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing() && popup.getContentView() instanceof AdapterView) {
            final AdapterView<?> list = (AdapterView<?>) popup.getContentView();
            for (int i = 0; i < list.getCount(); i++) {
                final Object item = list.getItemAtPosition(i);
                if (item instanceof MenuItem && target.contentEquals(((MenuItem) item).getTitle())) {
                    // The click is made with no row view, only the position and id.
                    return list.performItemClick(null, i, list.getItemIdAtPosition(i));
                }
            }
        }
        // For example, "search=Lagos" types Lagos into the view of id search. An "=" at position 0
        // never names a field.
        final int equals = target.indexOf('=');
        for (final View root : roots()) {
            // Only a SearchView or an EditText takes typed text; otherwise the whole entry is
            // matched as an id or text below.
            final View field = equals > 0 ? find(root, target.substring(0, equals)) : null;
            if (field instanceof SearchView) {
                ((SearchView) field).setQuery(target.substring(equals + 1), false);
                return true;
            } else if (field instanceof EditText) {
                ((EditText) field).setText(target.substring(equals + 1));
                return true;
            }
            final View view = find(root, target);
            if (view != null) {
                click(view);
                return true;
            }
        }
        // Menu titles are tried only after no window holds a match.
        final Menu menu = shadowOf(activities.peek().get()).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.isVisible() && item.isEnabled() && target.contentEquals(item.getTitle())) {
                return menu.performIdentifierAction(item.getItemId(), 0);
            }
        }
        // Scrolling comes last, since it moves lists on screen.
        for (final View root : roots()) if (scrollToRow(root, target)) return true;
        return false;
    }

    /**
     * Taps a view as a user does: the view itself, or the row of a list, or the clickable view around it
     */
    private static void click(final View view) {
        View clickable = view;
        // Rows of an AdapterView get an item click, because the row itself is often not clickable.
        while (!clickable.isClickable() && clickable.getParent() instanceof View) {
            if (clickable.getParent() instanceof AdapterView) {
                final AdapterView<?> list = (AdapterView<?>) clickable.getParent();
                final int position = list.getPositionForView(clickable);
                list.performItemClick(clickable, position, list.getItemIdAtPosition(position));
                return;
            }
            clickable = (View) clickable.getParent();
        }
        clickable.performClick();
    }

    /**
     * Scrolls each shown list under the view from its top down until a row of the text shows, and taps that row
     */
    private static boolean scrollToRow(final View view, final String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if ((view instanceof RecyclerView || view instanceof AbsListView) && view.getHeight() > 0) {
            while (view.canScrollVertically(-1)) scroll(view, -view.getHeight());
            // Ends when the row is found or the list can scroll no further.
            for (View row = find(view, text); ; row = find(view, text)) {
                if (row != null) {
                    click(row);
                    return true;
                }
                if (!view.canScrollVertically(1)) return false;
                scroll(view, view.getHeight());
            }
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (scrollToRow(group.getChildAt(i), text)) return true;
        }
        return false;
    }

    private static void scroll(final View list, final int by) {
        if (list instanceof AbsListView) ((AbsListView) list).scrollListBy(by);
        else list.scrollBy(0, by);
    }

    private static View find(final View view, final String target) {
        final List<View> found = new ArrayList<>();
        findAll(view, target, found);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Adds the shown views under the view, itself included, whose id or text it is, in the order of the tree
     */
    private static void findAll(final View view, final String target, final List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Ids match by resource entry name; text matches only whole and case-sensitive.
        if (target.equals(idName(view)) || view instanceof TextView && target.contentEquals(((TextView) view).getText())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) findAll(group.getChildAt(i), target, found);
        }
    }

    private static String idName(final View view) {
        // A view with no id, or one whose id is not in the resources, has no name.
        if (view.getId() == View.NO_ID) return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * Writes each window of the screen: as an image where Robolectric draws (its native graphics), else as text
     */
    private void writeScreen() throws IOException {
        // Set first, so a failure further on does not make every later turn retry the write.
        written = true;
        // A two-digit number keeps the files in order, for example "03-MainActivity+AlertDialog".
        final String name = String.format("%02d-%s", ++screens, describeScreen());
        Log.i(TAG, "screen " + name);
        final boolean images = "NATIVE".equals(System.getProperty("robolectric.graphicsMode"));
        final List<View> roots = roots();
        final StringBuilder text = new StringBuilder();
        // Bottom up: the activity's window takes the plain name, and each dialog gets "-" and its
        // index.
        for (int i = roots.size() - 1; i >= 0; i--) {
            final View root = roots.get(i);
            // A window that cannot be drawn, or has no size, is described in the screen's single
            // text file instead.
            if (!images || root.getWidth() == 0 || root.getHeight() == 0 || !drawn(root, new File(out, name + (i == roots.size() - 1 ? "" : "-" + i) + ".png"))) {
                describe(root, 0, text);
            }
        }
        // No text file is written when every window was drawn.
        if (text.length() > 0) {
            try (OutputStream txt = new FileOutputStream(new File(out, name + ".txt"))) {
                txt.write(text.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static boolean drawn(final View root, final File file) {
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        try (OutputStream png = new FileOutputStream(file)) {
            root.draw(new Canvas(bitmap));
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "not drawn: " + file, e);
            file.delete();
            return false;
        }
    }

    private static void describe(final View view, final int depth, final StringBuilder text) {
        // GONE views are left out; INVISIBLE ones are listed and marked.
        if (view.getVisibility() == View.GONE) return;
        final char[] indent = new char[depth * 2];
        Arrays.fill(indent, ' ');
        text.append(indent).append(view.getClass().getSimpleName());
        final String id = idName(view);
        if (id != null) text.append(" #").append(id);
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getContentDescription() != null) text.append(" [").append(view.getContentDescription()).append(']');
        if (view instanceof Checkable && ((Checkable) view).isChecked()) text.append(" (checked)");
        if (!view.isEnabled()) text.append(" (disabled)");
        if (view.getVisibility() == View.INVISIBLE) text.append(" (invisible)");
        text.append('\n');
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), depth + 1, text);
        }
    }

    private static Deque<String> split(final String taps) {
        final Deque<String> list = new ArrayDeque<>();
        // Entries are trimmed and empty ones dropped, so a tap's text cannot hold a comma.
        for (final String tap : taps.split(",")) if (!tap.trim().isEmpty()) list.add(tap.trim());
        return list;
    }
}
