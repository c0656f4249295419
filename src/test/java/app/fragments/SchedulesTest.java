/*
 * Drives schedules end to end: rows go into RadioChannelsProvider through the content resolver,
 * screens and services are started by hand from the intents the shadow application recorded, and
 * the provider is read back. Provider writes reach the database only when their started
 * CPOExecutor intents are replayed by runStartedServices. JobService commands run through runJob,
 * which queues the services they start in pending so the next runStartedServices replays them
 * first. Before each test, the features are unlocked and battery optimization is switched off for
 * the app.
 */
package app.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.R;
import app.activities.AlarmActivity;
import app.activities.DialogWhenLargeActivity;
import app.providers.RadioChannelsProvider;
import app.services.AlarmService;
import app.services.JobService;
import app.start.Device;
import app.utils.AppSettings;
import app.utils.DateTime;
import d.sp.SimpleContract;
import d.sp.services.CPOExecutor;
import d.wls.CommandReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.fragments.Screens.find;
import static app.fragments.Screens.idle;
import static app.fragments.Screens.waitFor;

/**
 * Schedules: the editor and the list, JobService's alarms and runner, AlarmService and AlarmActivity, the reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulesTest {

    /**
     * Times in a day are milliseconds after midnight, so 7:30 is 7 * 3,600,000 + 1,800,000 =
     * 27,000,000.
     */
    private static final long HOUR = 3_600_000L;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void behindTheUnlockAndTheBatteryCheck() {
        // The test's own settings: all features unlocked by a rewarded period, the app left out of battery optimization
        AppSettings.setAllFeaturesUnlocked(app, true);
        // The rewarded period ends an hour after now, so it is still running for the whole test.
        AppSettings.Ads.setNoAdsRewardedVideosEnding(app, System.currentTimeMillis() + HOUR);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations("radio.Ghana.gratis", true);
    }

    @Test
    public void aScheduleMadeInTheEditorIsStoredListedEditedDisabledAndDeleted() throws Exception {
        // The only stored channel, so the saved schedule is expected to carry its id 101.
        storeChannel(101, "Accra FM");
        SchedulesFragment.startActivityAsEditor(app);
        // The editor request first opens the list activity, rebuilt here from the intent the
        // application recorded.
        final Activity list = Robolectric.buildActivity(DialogWhenLargeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        final RecyclerView recycler = list.findViewById(R.id.fad7_f5f48ccd__fragment__recycler_view__recycler);

        // An empty list opens the editor by itself
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The list starts the editor as another activity, rebuilt from the next recorded start.
        Activity editor = editor();
        ((TimePicker) editor.findViewById(R.id.fragment__schedule_item__time_picker)).setCurrentHour(7);
        ((TimePicker) editor.findViewById(R.id.fragment__schedule_item__time_picker)).setCurrentMinute(30);
        day(editor, 0).setChecked(true);
        // Boxes 0 and 4 come out as MONDAY | FRIDAY below, so the row of day boxes starts at
        // Monday.
        day(editor, 4).setChecked(true);
        ((EditText) editor.findViewById(R.id.fragment__schedule_item__edit__stop_after)).setText("30");
        editor.findViewById(R.id.fragment__schedule_item__button__save).performClick();
        // A successful save closes the editor; the row itself is still only a queued write.
        assertTrue(editor.isFinishing());
        // Replays the queued provider write, without which schedule() would find no row.
        runStartedServices();
        ContentValues row = schedule();
        assertEquals(101L, (long) row.getAsLong("channel_id"));
        assertEquals(7 * HOUR + HOUR / 2, (long) row.getAsLong("time_in_day"));
        assertEquals(RadioChannelsProvider.Schedules.MONDAY | RadioChannelsProvider.Schedules.FRIDAY, (int) row.getAsInteger("days_in_week"));
        // The field is read as minutes: 30 is stored as 1,800,000 ms.
        assertEquals(HOUR / 2, (long) row.getAsLong("stop_after"));

        waitFor(() -> recycler.getChildCount() == 1);
        final View item = recycler.getChildAt(0);
        assertEquals("Accra FM", text(item, R.id.fragment__schedules__list_item__schedule__text__title));
        // The days text is checked against the fragment's own formatter, so the test does not
        // depend on localized day names.
        assertEquals(ScheduleItemFragment.formatDaysInWeekString(row.getAsInteger("days_in_week")).toString(),
                text(item, R.id.fragment__schedules__list_item__schedule__text__days_in_week));

        // Edited: the editor shows the row, and saves its change in place
        item.performClick();
        // Clicking the row opens the editor again, loaded with that row.
        editor = editor();
        assertTrue(day(editor, 4).isChecked());
        // Box 4 (Friday) was saved checked and box 1 (Tuesday) was not, so the editor shows the
        // stored days.
        assertFalse(day(editor, 1).isChecked());
        assertEquals(7, (int) ((TimePicker) editor.findViewById(R.id.fragment__schedule_item__time_picker)).getCurrentHour());
        ((TimePicker) editor.findViewById(R.id.fragment__schedule_item__time_picker)).setCurrentHour(8);
        editor.findViewById(R.id.fragment__schedule_item__button__save).performClick();
        runStartedServices();
        // schedule() also asserts a single row, so an edit saved as a new row would fail here.
        assertEquals(8 * HOUR + HOUR / 2, (long) schedule().getAsLong("time_in_day"));

        // Disabled: stored, and its alarm, when delivered, rings no more
        final long id = schedule().getAsLong("_id");
        // The expected 8:30 text, made with the formatter the list uses; waiting for it ensures
        // the list shows the edited row before its switch is used.
        final String time = DateTime.formatSameDayTime(DateTime.beginOfToday().getTimeInMillis() + 8 * HOUR + HOUR / 2).toString();
        waitFor(() -> time.equals(text(recycler.getChildAt(0), R.id.fragment__schedules__list_item__schedule__text__time_in_day)));
        recycler.getChildAt(0).findViewById(R.id.fragment__schedules__list_item__schedule__switch__enabled).performClick();
        final List<Intent> started = runStartedServices();
        assertEquals(0, (int) schedule().getAsInteger("enabled"));
        assertTrue(started.stream().anyMatch(intent -> JobService.ACTION_UPDATE_ALARMS_FOR_RADIO_SCHEDULES.equals(intent.getAction())));
        // Running the schedule's job directly starts no AlarmService once the row is disabled, so
        // alarmOf gives null.
        assertNull(alarmOf(runJob(JobService.IntentBuilder.newRadioScheduleRunner(app, id).build())));

        // Deleted through the row's menu
        recycler.getChildAt(0).findViewById(R.id.fragment__schedules__list_item__schedule__image__menu).performClick();
        // Lets the row's popup menu show before its list is looked up.
        idle();
        final ListView items = find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class);
        // The first menu item is the one that deletes.
        items.performItemClick(null, 0, items.getItemIdAtPosition(0));
        runStartedServices();
        assertNull(schedule());
        // The list's reload ends here: a query still running after the test could bind the next test's provider to this database
        waitFor(() -> recycler.getAdapter().getItemCount() == 0);
    }

    @Test
    public void anEditorWithoutAChannelRefusesToSave() throws Exception {
        ScheduleItemFragment.startActivityAsEditor(app);
        final Activity editor = editor();
        editor.findViewById(R.id.fragment__schedule_item__button__save).performClick();
        assertFalse(editor.isFinishing());
        assertEquals(app.getString(R.string.fragment__schedule_item__msg__pick_a_channel), ShadowToast.getTextOfLatestToast());
        // Replaying any queued writes must still leave the table empty.
        runStartedServices();
        assertNull(schedule());
    }

    @Test
    public void anAlarmIsSetForTheNextDueTimeAndRingsOnItsDaysOnly() throws Exception {
        storeChannel(101, "Accra FM");
        // Maps today's Calendar day to its schedule day bit, so the schedule is due today.
        final int today = RadioChannelsProvider.Schedules.getMapCalendarDaysToScheduleDays().get(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
        final long timeInDay = 60_000L; // 00:01, already past today: due tomorrow
        final long id = storeSchedule(101, timeInDay, today);

        runJob(JobService.IntentBuilder.newAlarmsUpdaterForRadioSchedules(app).build());
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm each : alarms.getScheduledAlarms())
            if (String.valueOf(shadowOf(each.operation).getSavedIntent().getData()).endsWith("." + id)) alarm = each;
        assertNotNull(alarm);
        // Expected trigger: today's midnight + 60,000 + 86,400,000 ms, that is 00:01 tomorrow.
        assertEquals(DateTime.beginOfToday().getTimeInMillis() + timeInDay + 24 * HOUR, alarm.getTriggerAtMs());

        // Delivered on one of its days: the alarm rings with the channel to play, the schedule stays on
        new CommandReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        // The delivered alarm starts the schedule's runner; the same intent is run again below
        // with other day settings.
        final Intent runner = shadowOf(app).getNextStartedService();
        final Intent ring = alarmOf(runJob(runner));
        assertNotNull(ring);
        // A weekly schedule stays enabled after ringing.
        assertEquals(1, (int) schedule().getAsInteger("enabled"));

        // On another day it does not ring
        update(id, "days_in_week", RadioChannelsProvider.Schedules.WHOLE_WEEK & ~today);
        // Every day but today, so the same runner starts no AlarmService.
        assertNull(alarmOf(runJob(runner)));

        // A one-time schedule rings on any day and is then turned off
        update(id, "days_in_week", 0);
        assertNotNull(alarmOf(runJob(runner)));
        // runJob queued the runner's services in pending; replaying them applies its write that
        // turns the schedule off.
        runStartedServices();
        assertEquals(0, (int) schedule().getAsInteger("enabled"));
    }

    @Test
    public void theAlarmShowsItsScreenWhosePlayStartsTheChannelAndEndsTheAlarm() throws Exception {
        storeChannel(101, "Accra FM");
        // A one-time schedule at 01:00, so the runner rings whatever the day.
        final long id = storeSchedule(101, HOUR, 0);
        // The device's alarm sound
        Device.setUp(app);
        final Intent ring = alarmOf(runJob(JobService.IntentBuilder.newRadioScheduleRunner(app, id).build()));

        final ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class, ring).create();
        // The service is driven by hand with start id 1; the terminating intent later uses 2.
        service.get().onStartCommand(ring, 0, 1);
        // AlarmService starts its screen asynchronously, so the test waits for the start before
        // building it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        final Activity screen = Robolectric.buildActivity(AlarmActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Accra FM", text(screen.getWindow().getDecorView(), R.id.activity__alarm__text__message));
        // The ringing service must also enter the foreground with a notification.
        waitFor(() -> shadowOf(service.get()).getLastForegroundNotification() != null);

        screen.findViewById(R.id.activity__alarm__button__play).performClick();
        assertTrue(screen.isFinishing());
        // Play finishes the screen and starts the player first.
        final Intent player = shadowOf(app).getNextStartedService();
        assertEquals("app.services.RadioChannelPlayerService", player.getComponent().getClassName());
        // The player intent must match the one carried in the ring intent's extra, compared by
        // their text form.
        assertEquals(ring.getParcelableExtra("d939f943-46d32abb-cf856e0f-52554e9d.AlarmService.PLAYER_SERVICE_INTENT").toString(), player.toString());
        // The second started service is the one that ends the alarm; passing it to the service
        // must take it out of the foreground.
        final Intent terminator = shadowOf(app).getNextStartedService();
        service.get().onStartCommand(terminator, 0, 2);
        waitFor(() -> shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void theReminderIsPostedWhenDue() throws Exception {
        // No time is set up, so the reminder job is expected to post at once.
        runJob(JobService.IntentBuilder.newAppUseReminder(app).build());
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder is taken as the first posted notification.
        final Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.ps__remind_user_to_use_app, app.getString(R.string.app_name)),
                reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's channel must exist, as Android 8+ requires for posting.
        assertNotNull(notifications.getNotificationChannel(reminder.getChannelId()));
    }

    // region helpers

    /** Runs one JobService command as the service does on Android 8+; returns the services it started. */
    private List<Intent> runJob(Intent intent) {
        // A new service instance for each call; create() comes before onStartCommand as in a real
        // start.
        Robolectric.buildService(JobService.class).create().get().onStartCommand(intent, 0, 1);
        final List<Intent> started = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) started.add(next);
        pending.addAll(started);
        return started;
    }

    /**
     * Services started by runJob, in order; runStartedServices empties it before reading new
     * starts.
     */
    private final List<Intent> pending = new ArrayList<>();

    /**
     * Picks the first AlarmService start; null stands for an alarm that did not ring.
     */
    private static Intent alarmOf(List<Intent> started) {
        for (Intent intent : started)
            if (AlarmService.class.getName().equals(intent.getComponent().getClassName())) return intent;
        return null;
    }

    /** Runs the CPOExecutor batches started so far, as the service does (its own thread aside); returns all services started. */
    private List<Intent> runStartedServices() throws Exception {
        // Lets work posted by clicks run first, so the services it starts are recorded.
        idle();
        final List<Intent> started = new ArrayList<>();
        // One executor instance serves every batch of the call.
        final CPOExecutor executor = Robolectric.buildService(CPOExecutor.class).create().get();
        // onHandleIntent is not public, so it is reached by reflection and runs on the test
        // thread.
        final Method handle = CPOExecutor.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Intent intent;
        // Takes pending starts first, then recorded ones, until both are empty; starts made while
        // a batch runs are picked up in the same loop.
        while ((intent = pending.isEmpty() ? shadowOf(app).getNextStartedService() : pending.remove(0)) != null) {
            started.add(intent);
            // Only CPOExecutor batches are run; other services are only returned.
            if (CPOExecutor.class.getName().equals(intent.getComponent().getClassName())) handle.invoke(executor, intent);
        }
        // Delivers on the main thread what the writes caused, such as list reloads.
        idle();
        return started;
    }

    private Activity editor() {
        // Needs an activity to have been started; the next recorded start is built as the editor.
        return Robolectric.buildActivity(DialogWhenLargeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private static CheckBox day(Activity editor, int index) {
        // The index-th child of the days row; index 0 is Monday, as the stored day bits show.
        return (CheckBox) ((ViewGroup) editor.findViewById(R.id.fragment__schedule_item__days_in_week)).getChildAt(index);
    }

    /**
     * The channel is always put in region 1.
     */
    private void storeChannel(long channelId, String name) {
        final ContentValues channel = new ContentValues();
        channel.put("channel_id", channelId);
        channel.put("display_name", name);
        channel.put("region_id", 1);
        app.getContentResolver().insert(SimpleContract.getContentUri(app, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class), channel);
    }

    private long storeSchedule(long channelId, long timeInDay, int daysInWeek) {
        final ContentValues values = new ContentValues();
        values.put("channel_id", channelId);
        values.put("time_in_day", timeInDay);
        values.put("days_in_week", daysInWeek);
        app.getContentResolver().insert(SimpleContract.getContentUri(app, RadioChannelsProvider.class, RadioChannelsProvider.Schedules.class), values);
        // The new id is read through schedule(), so this holds only when no other schedule is
        // stored.
        return schedule().getAsLong("_id");
    }

    private void update(long id, String column, int value) {
        final ContentValues values = new ContentValues();
        values.put(column, value);
        // Changes one column of the schedule with this id through its item URI.
        app.getContentResolver().update(SimpleContract.getContentItemUri(app, RadioChannelsProvider.class, RadioChannelsProvider.Schedules.class, id), values, null, null);
    }

    /** @return the only schedule, null if none */
    private ContentValues schedule() {
        try (Cursor c = app.getContentResolver().query(SimpleContract.getContentUri(app, RadioChannelsProvider.class, RadioChannelsProvider.Schedules.class), null, null, null, null)) {
            // An empty table gives null.
            if (!c.moveToFirst()) return null;
            // A second row fails the test here.
            assertEquals(1, c.getCount());
            final ContentValues row = new ContentValues();
            android.database.DatabaseUtils.cursorRowToContentValues(c, row);
            return row;
        }
    }

    private static String text(View view, int id) {
        // Fails with a cast or null error if the id is not a TextView under the view.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // endregion
}
