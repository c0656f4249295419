/*
 * Edits one schedule row through a form and saves it. The static builders open the host activity
 * with arguments; a new schedule has no id argument. onViewCreated finds the views, adds one day
 * checkbox for each entry of DAYS_IN_WEEK, and fills the channel spinner from a channels query. It
 * calls load() only on first creation. save() reads the same views back into ContentValues and
 * hands an insert or update to CPOExecutor. Times go to the table in milliseconds, and checkbox i
 * always stands for DAYS_IN_WEEK[i].
 */
package app.fragments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import app.R;
import app.activities.DialogWhenLargeActivity;
import app.providers.RadioChannelsProvider;
import app.services.JobService;

import d.fad7.ActivityWithFragments;
import d.sp.SimpleContract;
import d.sp.services.CPOExecutor;
import d.sp.utils.CPOBuilder;
import d.wls.ToastsService;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Edits one row of the schedules table (channel, time in day, enabled, stop after, days in week), hosted in
 * {@link DialogWhenLargeActivity}. Saving writes the row and has the alarms rebuilt, as {@link SchedulesFragment} does.
 */
public final class ScheduleItemFragment extends Fragment {

    /**
     * Prefix of this fragment's argument key, which keeps it apart from other extras in the same
     * bundle.
     */
    public static final String ID = "5b0f6c1e_2d4a4e0b_9a73c1f2_8e61d0a4";

    /**
     * The schedule's row id (long); absent for a new schedule.
     */
    public static final String EXTRA_SCHEDULE_ID = ID + ".schedule_id";

    /**
     * Milliseconds in a minute: time_in_day and stop_after are stored in milliseconds, while the
     * form works in hours and minutes.
     */
    private static final long MINUTE = 60000L;

    private Spinner spinnerChannel;
    private TimePicker timePicker;
    private CompoundButton switchEnabled;
    private EditText editStopAfter;
    private LinearLayout daysInWeek;

    /**
     * The null goes to the private Bundle overload, because a long cannot be null; with no
     * arguments, getScheduleId() returns -1 and save() inserts.
     */
    public static void startActivityAsEditor(Context context) {
        startActivityAsEditor(context, null);
    }

    public static void startActivityAsEditor(Context context, long scheduleId) {
        final Bundle args = new Bundle();
        args.putLong(EXTRA_SCHEDULE_ID, scheduleId);
        startActivityAsEditor(context, args);
    }

    /**
     * Opens DialogWhenLargeActivity with this fragment as its main fragment, with the Up flag and
     * the schedule title.
     */
    private static void startActivityAsEditor(Context context, Bundle args) {
        new ActivityWithFragments.IntentBuilder(context, DialogWhenLargeActivity.class)
                .setHomeAsUp()
                .setFragment(ScheduleItemFragment.class, args)
                .setTitle(R.string.schedule)
                .start();
    }

    /**
     * The short names of the days set in {@code daysInWeek} (bit flags {@link RadioChannelsProvider.Schedules#MONDAY}
     * ... {@link RadioChannelsProvider.Schedules#SUNDAY}), comma separated; {@code null} when none is set.
     */
    public static CharSequence formatDaysInWeekString(int daysInWeek) {
        // getShortWeekdays() is indexed by the Calendar day constants, so each schedule bit is
        // first mapped to its Calendar day.
        final String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        final StringBuilder result = new StringBuilder();
        for (int day : RadioChannelsProvider.Schedules.DAYS_IN_WEEK) {
            // Each day that is set adds its name, in DAYS_IN_WEEK order; for example, the Monday
            // and Wednesday bits give "Mon, Wed" in an English locale.
            if ((daysInWeek & day) == day) {
                if (result.length() > 0) result.append(", ");
                result.append(names[RadioChannelsProvider.Schedules.getMapScheduleDaysToCalendarDays().get(day)]);
            }
        }
        return result.length() > 0 ? result : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment__schedule_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = getContext();
        spinnerChannel = view.findViewById(R.id.fragment__schedule_item__spinner__channel);
        timePicker = view.findViewById(R.id.fragment__schedule_item__time_picker);
        switchEnabled = view.findViewById(R.id.fragment__schedule_item__switch__enabled);
        editStopAfter = view.findViewById(R.id.fragment__schedule_item__edit__stop_after);
        daysInWeek = view.findViewById(R.id.fragment__schedule_item__days_in_week);
        // Each checkbox is labelled with the name of its single day, and the child order here is
        // the index that load() and save() use with DAYS_IN_WEEK.
        for (int day : RadioChannelsProvider.Schedules.DAYS_IN_WEEK) {
            final CheckBox checkBox = new CheckBox(context);
            checkBox.setText(formatDaysInWeekString(day));
            daysInWeek.addView(checkBox);
        }
        // Channels come sorted by display name; the _id column is there because the cursor adapter
        // needs it, and channel_id is what a schedule stores.
        final Cursor channels = context.getContentResolver().query(
                SimpleContract.getContentUri(context, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class),
                new String[]{"_id", "channel_id", "display_name"}, null, null, "display_name");
        spinnerChannel.setAdapter(new SimpleCursorAdapter(context, android.R.layout.simple_spinner_dropdown_item, channels,
                new String[]{"display_name"}, new int[]{android.R.id.text1}, 0));
        view.findViewById(R.id.fragment__schedule_item__button__save).setOnClickListener(v -> save());
        // Fills the fields only on first creation, so a recreated view does not reload the stored
        // row over the user's edits.
        if (savedInstanceState == null) {
            load();
        }
    }

    private long getScheduleId() {
        final Bundle args = getArguments();
        // -1 marks a new schedule, both when there are no arguments and when the id key is absent.
        return (args == null) ? -1 : args.getLong(EXTRA_SCHEDULE_ID, -1);
    }

    private Uri getScheduleUri(long id) {
        return SimpleContract.getContentItemUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.Schedules.class, id);
    }

    /**
     * Shows the stored row, or a new schedule: the next whole hour, enabled, once.
     */
    private void load() {
        // The default is the next whole hour, wrapping at midnight: at 14:10 it is 15 * 60 * 60000
        // = 54,000,000 ms (15:00), and at 23:40 it is (23 + 1) % 24 = 0, which is 00:00.
        long timeInDay = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1) % 24 * 60 * MINUTE;
        final long id = getScheduleId();
        if (id >= 0) {
            try (Cursor cursor = getContext().getContentResolver().query(getScheduleUri(id), null, null, null, null)) {
                if ((cursor != null) && cursor.moveToFirst()) {
                    final long channelId = cursor.getLong(cursor.getColumnIndex("channel_id"));
                    final Cursor channels = ((SimpleCursorAdapter) spinnerChannel.getAdapter()).getCursor();
                    // Walks the spinner's cursor until moveToPosition fails and selects the row
                    // whose channel_id matches. If two rows match, the last one wins; if none
                    // matches, the spinner keeps its default selection.
                    for (int i = 0; (channels != null) && channels.moveToPosition(i); i++) {
                        if (channels.getLong(channels.getColumnIndex("channel_id")) == channelId) {
                            spinnerChannel.setSelection(i);
                        }
                    }
                    timeInDay = cursor.getLong(cursor.getColumnIndex("time_in_day"));
                    switchEnabled.setChecked(cursor.getInt(cursor.getColumnIndex("enabled")) == 1);
                    // Integer division turns milliseconds back into minutes: 5,400,000 becomes
                    // "90".
                    editStopAfter.setText(String.valueOf(cursor.getLong(cursor.getColumnIndex("stop_after")) / MINUTE));
                    final int days = cursor.getInt(cursor.getColumnIndex("days_in_week"));
                    for (int i = 0; i < daysInWeek.getChildCount(); i++) {
                        final int day = RadioChannelsProvider.Schedules.DAYS_IN_WEEK[i];
                        ((CheckBox) daysInWeek.getChildAt(i)).setChecked((days & day) == day);
                    }
                }
            }
        }
        // Splits the milliseconds into hour and minute: 30,600,000 gives 30,600,000 / 3,600,000 =
        // 8 and 510 % 60 = 30, which is 08:30.
        timePicker.setCurrentHour((int) (timeInDay / (60 * MINUTE)));
        timePicker.setCurrentMinute((int) (timeInDay / MINUTE % 60));
    }

    /**
     * Writes the row, then has the alarms rebuilt. Without a channel there is nothing to schedule, so the save is
     * refused.
     */
    private void save() {
        final Context context = getContext();
        // The selected item of a cursor adapter is its cursor moved to that row; it is null when
        // there are no channels.
        final Cursor channel = (Cursor) spinnerChannel.getSelectedItem();
        if (channel == null) {
            ToastsService.toastShort(context, R.string.fragment__schedule_item__msg__pick_a_channel);
            return;
        }
        final ContentValues values = new ContentValues();
        values.put("channel_id", channel.getLong(channel.getColumnIndex("channel_id")));
        // The 60L keeps the sum in long arithmetic: 08:30 becomes 510 * 60000 = 30,600,000.
        values.put("time_in_day", (timePicker.getCurrentHour() * 60L + timePicker.getCurrentMinute()) * MINUTE);
        values.put("enabled", switchEnabled.isChecked() ? 1 : 0);
        final String stopAfter = editStopAfter.getText().toString().trim();
        // An empty field stores 0. Any other text must be a whole number, because otherwise
        // parseLong throws NumberFormatException.
        values.put("stop_after", TextUtils.isEmpty(stopAfter) ? 0 : Long.parseLong(stopAfter) * MINUTE);
        // ORs the bit of each checked box into one mask; with no box checked the mask is 0.
        int days = 0;
        for (int i = 0; i < daysInWeek.getChildCount(); i++) {
            if (((CheckBox) daysInWeek.getChildAt(i)).isChecked()) {
                days |= RadioChannelsProvider.Schedules.DAYS_IN_WEEK[i];
            }
        }
        values.put("days_in_week", days);
        final long id = getScheduleId();
        // An existing row is updated through its item URI, and a new row is inserted into the
        // table URI.
        final Uri uri = (id >= 0) ? getScheduleUri(id)
                : SimpleContract.getContentUri(context, RadioChannelsProvider.class, RadioChannelsProvider.Schedules.class);
        // The write goes as a single batch to the provider's authority, and the pending intent
        // that rebuilds the radio schedule alarms goes with it. FLAG_UPDATE_CURRENT refreshes an
        // existing matching pending intent instead of making a second one.
        CPOExecutor.IntentBuilder
                .newBatchOperations(context, null, uri.getAuthority())
                .addOperations((id >= 0 ? CPOBuilder.newUpdate(uri) : CPOBuilder.newInsert(uri)).withValues(values).build())
                .addPostPendingIntents(JobService.IntentBuilder
                        .newAlarmsUpdaterForRadioSchedules(context)
                        .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
                .startService();
        // The activity closes without waiting for the batch; getActivity() is null once the
        // fragment is detached.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}
