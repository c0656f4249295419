/*
 * Lists radio-channel schedules from a content-provider query that joins each schedule with its
 * channel's name and logo, sorted by time of day. A ViewModel holds the cursor. Its observer
 * passes each new cursor to the adapter, may open the schedule editor once when the list is empty,
 * and reloads the ad fragment in either a native or a rectangle format. The list shows only when
 * all features are unlocked and the app is exempt from battery optimization; otherwise an unlock
 * command or a battery warning takes its place, and the add action needs the exemption. Row
 * switches and row menus send updates or deletes through a batch-operation service.
 */
package app.fragments;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.activities.DialogWhenLargeActivity;
import app.ads.AdProvider;
import app.providers.RadioChannelsProvider;
import app.services.JobService;
import app.utils.AppSettings;
import app.utils.DateTime;

import com.facebook.drawee.view.SimpleDraweeView;

import d.ads.Layout;
import d.ads.admob.DSize;
import renbezo.arch.AcuVm;
import d.fad7.ActivityWithFragments;
import d.fad7.fragments.RecyclerViewFragment;
import d.fad7.utils.Views;
import d.res.Ru;
import d.sp.SimpleContract;
import d.sp.services.CPOExecutor;
import d.sp.utils.CPOBuilder;
import d.sp.utils.Strings;
import d.wls.ToastsService;

import dla.fa.NativeAdView;

public final class SchedulesFragment extends RecyclerViewFragment {

    /**
     * Prefix shared by the argument keys and the cursor column aliases below, so they do not clash
     * with other extras or table columns.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String
            ID = "d0c81e94_a68f93a0_a1f2f067_b25b890f";

    @SuppressWarnings("WeakerAccess")
    public static final String EXTRA_SHOW_EDITOR_IF_EMPTY = ID + ".show_editor_if_empty";

    @SuppressWarnings("WeakerAccess")
    public static final boolean EXTRA_SHOW_EDITOR_IF_EMPTY_DEFAULT = true;

    private static final String CLASSNAME = SchedulesFragment.class.getName();

    /**
     * Request code for the battery-exemption system screen, matched in onActivityResult.
     */
    private static final int REQ_BATTERY_WHITE_LIST = 0;

    /**
     * The flag is stored in the fragment's own arguments bundle, which the framework keeps when it
     * recreates the fragment. Because of that, the auto-opened editor does not open again after a
     * rotation.
     */
    private static final String EXTRA_ALREADY_SHOWED_EDITOR_WHEN_EMPTY = ID + ".already_showed_editor_when_empty";

    /**
     * Aliases written into the ScheduleModel SQL and read back by ScheduleAdapter.changeCursor, so
     * both sides must use these same constants.
     */
    private static final String COLUMN_CHANNEL_DISPLAY_NAME = ID + "__channel_display_name";

    private static final String COLUMN_CHANNEL_LOGO_URI = ID + "__channel_logo_uri";

    private ScheduleAdapter scheduleAdapter;
    private ScheduleModel scheduleModel;
    private View contentView;
    private View cmdUnlock;
    private View batteryOptimizationWarningView;

    /**
     * One click handler for the unlock command and the battery button, chosen by view id.
     */
    private final View.OnClickListener onClickListenerOfCmdViews = v -> {
        switch (v.getId()) {
            case R.id.button__battery_optimization:
                try {
                    // Asks the system to exempt the hard-coded package from battery optimization,
                    // and the answer arrives in onActivityResult. Any failure, such as no activity
                    // handling the intent, is logged and shown as a generic error toast.
                    startActivityForResult(
                        new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + "radio.Ghana.gratis")),
                        REQ_BATTERY_WHITE_LIST
                    );
                } catch (Throwable e) {
                    Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
                    ToastsService.toastShort(getContext(), R.string.msg__unknown_error_try_again);
                }
                break;
            case R.id.cmd__unlock:
                FragmentOfUnlockingAllFeatures.showAsDialog(getFragmentManager(), ID);
                break;
        }
    };

    /**
     * Opens this fragment inside DialogWhenLargeActivity with an up arrow and the schedules title.
     */
    public static void startActivityAsEditor(Context context) {
        new ActivityWithFragments.IntentBuilder(context, DialogWhenLargeActivity.class)
                .setHomeAsUp()
                .setFragment(SchedulesFragment.class)
                .setTitle(R.string.schedules)
                .start();
    }

    /**
     * Before API 23 there is no battery optimization, so the check always passes. From API 23 on,
     * PowerManager is asked whether the hard-coded package is exempt.
     */
    private static boolean canWork(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm.isIgnoringBatteryOptimizations("radio.Ghana.gratis");
        } else {
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        // The observer callback uses scheduleAdapter, which is created in onViewCreated, so it
        // depends on cursors being delivered only after the view exists.
        scheduleModel = ViewModelProviders.of(this).get(ScheduleModel.class);
        scheduleModel.cursor.observe(this, cursor -> {
            scheduleAdapter.changeCursor(cursor);

            checkToShowNewScheduleItem();

            // Native ads are used when at least one schedule exists. A null or empty cursor gets a
            // medium rectangle instead.
            updateAds((cursor != null) && (cursor.getCount() > 0));
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contentView = Views.findById(view, R.id.content);
        batteryOptimizationWarningView = Views.findById(view, R.id.battery_optimization_warning);
            cmdUnlock = view.findViewById(R.id.cmd__unlock);

            // Both views must exist in the layout, because each one has the shared listener set on
            // it.
            for (View command : new View[]{cmdUnlock, view.findViewById(R.id.button__battery_optimization)}) {
                command.setOnClickListener(onClickListenerOfCmdViews);
            }
        scheduleAdapter = new ScheduleAdapter(getContext());
        setAdapter(scheduleAdapter);
        // This message is shown when the cursor has zero rows.
        setEmptyText(R.string.text__no_schedules);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The add action is left out while the fragment is not the visible page or lacks the
        // battery exemption. updateContentView invalidates the menu, so this check runs again
        // after the exemption changes.
        if (getUserVisibleHint() && canWork(getContext()))
            inflater.inflate(R.menu.fragment__schedules, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action__add) {
            ScheduleItemFragment.startActivityAsEditor(getContext());
            return true;
        } else {
            // Returning false lets the activity or other fragments handle other items.
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // resultCode is ignored: the exemption is read again from PowerManager, and if it is
            // now granted and the list is empty, the editor may open.
            case REQ_BATTERY_WHITE_LIST:
                updateContentView();
                checkToShowNewScheduleItem();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs again on every resume, because feature unlocking or battery settings can
        // change while the screen is away.
        updateContentView();
    }

    private void updateAds(boolean layoutOfNativeAds) {
        try {
            // A layout without an ads container skips ads. A null view throws, and the throw is
            // caught and logged below.
            if (getView().findViewById(R.id.fragment__ads) == null)
                return;
            final AdsFragment fragment = new AdsFragment();
            final Bundle args = fragment.getArguments();
            if (layoutOfNativeAds) {
                args.putSerializable(
                        "bba001a9-1af41659-e869b2b1-df4ea86b.AdsFragment.native_ad_layout_map",
                        AdProvider.makeNativeAdLayoutMap(AdProvider.loadAll(getContext()), adProvider -> {
                            switch (adProvider) {
                                case ADMOB:
                                    return new Layout(R.layout.dl_ad_mob__025f9c20__ad_mob__native_ad__unified__for__lists, null);
                                case FACEBOOK:
                                    return NativeAdView.SMALL_LAYOUT;
                                default:
                                    return null;
                            }
                        })
                );
            } else {
                args.putSerializable("bba001a9-1af41659-e869b2b1-df4ea86b.AdsFragment.d_size", DSize.MEDIUM_RECTANGLE);
            }
            // The ads fragment is replaced on every cursor delivery, so the ad reloads each time
            // the data changes.
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment__ads, fragment)
                    .commit();
        } catch (Throwable e) {
            Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
        }
    }

    private synchronized void checkToShowNewScheduleItem() {
        // The arguments bundle must be non-null, because both the option flag and the once-only
        // flag are read from it and written back to it.
        final Bundle args = getArguments();
        if (!args.getBoolean(EXTRA_SHOW_EDITOR_IF_EMPTY, EXTRA_SHOW_EDITOR_IF_EMPTY_DEFAULT))
            return;
        final Context context = getContext();
        final boolean canWork = canWork(context);
        final boolean alreadyShowedWhenEmpty = args.getBoolean(EXTRA_ALREADY_SHOWED_EDITOR_WHEN_EMPTY, false);
        if (canWork) {
            // The flag is set whenever the exemption holds, even when schedules already exist.
            // Deleting every schedule later therefore does not reopen the editor. For example,
            // with the default option, exemption true, 0 items and the flag false, the editor
            // opens and the flag becomes true, so the next call does nothing. Without the
            // exemption the flag stays false, so coming back from the battery screen can still
            // open the editor.
            args.putBoolean(EXTRA_ALREADY_SHOWED_EDITOR_WHEN_EMPTY, true);
        }
        if ((scheduleAdapter != null) && (scheduleAdapter.getItemCount() == 0) && !alreadyShowedWhenEmpty && canWork) {
            ScheduleItemFragment.startActivityAsEditor(context);
        }
    }

    private void updateContentView() {
        final Context context = getContext();
        // Three states: locked shows the unlock command only, unlocked without the exemption shows
        // the battery warning, and unlocked with the exemption shows the list.
        if (AppSettings.areAllFeaturesUnlocked(context)) {
            cmdUnlock.setVisibility(View.GONE);
            if (canWork(context)) {
                contentView.setVisibility(View.VISIBLE);
                batteryOptimizationWarningView.setVisibility(View.GONE);
            } else {
                contentView.setVisibility(View.GONE);
                batteryOptimizationWarningView.setVisibility(View.VISIBLE);
            }
        } else {
            cmdUnlock.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
            batteryOptimizationWarningView.setVisibility(View.GONE);
        }
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // Rebuilding the options menu makes onCreateOptionsMenu check canWork again.
            activity.supportInvalidateOptionsMenu();
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment__schedules;
    }

    private final class ScheduleAdapter extends RecyclerViewFragment.BaseCursorAdapter<RecyclerView.ViewHolder> {

        /**
         * Tint for the row menu icon, read from the theme's colorControlNormal with white as the
         * fallback.
         */
        private final int colorControlNormal;

        /**
         * Column indices are found once per cursor in changeCursor instead of once per bind.
         */
        private int colId;
        private int colEnabled;
        private int colTimeInDay;
        private int colDaysInWeek;
        private int colStopAfter;
        private int colChannelDisplayName;
        private int colChannelLogoUri;

        public ScheduleAdapter(Context context) {
            super(context);
            // Stable ids from the _id column let RecyclerView keep each row's identity across full
            // data-set notifications.
            setHasStableIds(true);

            colorControlNormal = Ru.getAttrColor(context, R.attr.colorControlNormal, Color.WHITE);
        }

        @Override
        public synchronized void changeCursor(Cursor cursor) {
            // With a null cursor the old indices stay, but no row is read, because the item count
            // is 0.
            if (cursor != null) {
                colId = cursor.getColumnIndex("_id");
                colEnabled = cursor.getColumnIndex("enabled");
                colTimeInDay = cursor.getColumnIndex("time_in_day");
                colDaysInWeek = cursor.getColumnIndex("days_in_week");
                colStopAfter = cursor.getColumnIndex("stop_after");
                colChannelDisplayName = cursor.getColumnIndex(COLUMN_CHANNEL_DISPLAY_NAME);
                colChannelLogoUri = cursor.getColumnIndex(COLUMN_CHANNEL_LOGO_URI);
            }
            // The indices are set before the super call, because its notifyDataSetChanged leads to
            // binds that read them.
            super.changeCursor(cursor);
        }

        @Override
        public long getItemId(int position) {
            // Moving the cursor is a side effect that bindScheduleViewHolder needs before it reads
            // the other columns of the row.
            getCursor().moveToPosition(position);
            return getCursor().getLong(colId);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment__schedules__list_item__schedule, parent, false);
            return new ScheduleViewHolder(rootView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ScheduleViewHolder) {
                bindScheduleViewHolder((ScheduleViewHolder) holder, position);
            }
        }

        private void bindScheduleViewHolder(ScheduleViewHolder holder, int position) {
            // This call also positions the cursor, so every read below comes from this row.
            final long id = getItemId(position);
            final int enabled = getCursor().getInt(colEnabled);
            final long timeInDay = getCursor().getLong(colTimeInDay);
            final int daysOfWeek = getCursor().getInt(colDaysInWeek);
            final long stopAfter = getCursor().getLong(colStopAfter);
            final String channelDisplayName = getCursor().getString(colChannelDisplayName);
            final String channelLogoUri = getCursor().getString(colChannelLogoUri);

            // The listener is cleared before setChecked, so a recycled holder's old listener does
            // not write the new row's state under the previous row's id.
            holder.switchEnabled.setOnCheckedChangeListener(null);
            holder.switchEnabled.setChecked(enabled == 1);
            holder.switchEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Toggling writes the enabled column for this id. After the batch, a pending
                    // intent with request code 0 and FLAG_UPDATE_CURRENT asks JobService to update
                    // the alarms for schedules.
                    final Uri itemUri = SimpleContract.getContentItemUri(getContext(), RadioChannelsProvider.class,
                            RadioChannelsProvider.Schedules.class, id);
                    CPOExecutor.IntentBuilder
                            .newBatchOperations(getContext(), null, itemUri.getAuthority())
                            .addOperations(CPOBuilder.newUpdate(itemUri)
                                    .withValue("enabled", isChecked ? 1 : 0)
                                    .build())
                            .addPostPendingIntents(JobService.IntentBuilder
                                    .newAlarmsUpdaterForRadioSchedules(getContext())
                                    .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
                            .startService();
                }
            });
            // A null or empty logo URI falls back to a bundled drawable, addressed as an
            // android.resource URI.
            if (TextUtils.isEmpty(channelLogoUri)) {
                holder.draweeLogo.setImageURI(Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.drawable.ic_tabletop_radio));
            } else {
                holder.draweeLogo.setImageURI(Uri.parse(channelLogoUri));
            }
            holder.textTitle.setText(channelDisplayName);
            holder.imageMenu.setColorFilter(colorControlNormal);
            holder.imageMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final PopupMenu popupMenu = new PopupMenu(getContext(), v);
                    popupMenu.inflate(R.menu.fragment__schedules__list_item__schedule);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.action__delete) {
                                // Deletion queues only the delete, with no alarm-update pending
                                // intent attached.
                                final Uri itemUri = SimpleContract.getContentItemUri(getContext(), RadioChannelsProvider.class,
                                        RadioChannelsProvider.Schedules.class, id);
                                CPOExecutor.IntentBuilder
                                            .newBatchOperations(getContext(), null, itemUri.getAuthority())
                                            .addOperations(CPOBuilder.newDelete(itemUri).build())
                                            .start();
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
                    popupMenu.show();
                }
            });
            // timeInDay is a millisecond offset from midnight. 28,800,000 added to the start of
            // today formats as 08:00.
            holder.textTimeInDay.setText(DateTime.formatSameDayTime(DateTime.beginOfToday().getTimeInMillis() + timeInDay));
            final CharSequence weekDays = ScheduleItemFragment.formatDaysInWeekString(daysOfWeek);
            // An empty days string hides the line instead of leaving a blank row.
            if (TextUtils.isEmpty(weekDays)) {
                holder.textDaysInWeek.setVisibility(View.GONE);
            } else {
                holder.textDaysInWeek.setText(weekDays);
                holder.textDaysInWeek.setVisibility(View.VISIBLE);
            }
            // A zero or negative stopAfter hides the stop-after line.
            if (stopAfter > 0) {
                holder.textStopAfter.setText(DateTime.formatXHoursYMinutesZSeconds(getContext(), stopAfter));
                holder.textStopAfter.setVisibility(View.VISIBLE);
            } else {
                holder.textStopAfter.setVisibility(View.GONE);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the editor for this row's schedule id.
                    ScheduleItemFragment.startActivityAsEditor(getContext(), id);
                }
            });
        }

        /**
         * The row views are looked up once per holder and reused on every bind.
         */
        public final class ScheduleViewHolder extends RecyclerView.ViewHolder {
            public final SimpleDraweeView draweeLogo;
            public final CompoundButton switchEnabled;
            public final ImageView imageMenu;
            public final TextView textTitle;
            public final TextView textTimeInDay;
            public final TextView textDaysInWeek;
            public final TextView textStopAfter;

            public ScheduleViewHolder(View view) {
                super(view);
                draweeLogo = Views.findById(view, R.id.fragment__schedules__list_item__schedule__drawee__radio_logo);
                switchEnabled = Views.findById(view, R.id.fragment__schedules__list_item__schedule__switch__enabled);
                imageMenu = Views.findById(view, R.id.fragment__schedules__list_item__schedule__image__menu);
                textTitle = Views.findById(view, R.id.fragment__schedules__list_item__schedule__text__title);
                textTimeInDay = Views.findById(view, R.id.fragment__schedules__list_item__schedule__text__time_in_day);
                textDaysInWeek = Views.findById(view, R.id.fragment__schedules__list_item__schedule__text__days_in_week);
                textStopAfter = Views.findById(view, R.id.fragment__schedules__list_item__schedule__text__stop_after);
            }
        }
    }

    @SuppressWarnings("unused")// инициализируется рефлексией
    protected static final class ScheduleModel extends AcuVm {
        public ScheduleModel(Application application) {
            super(application);
            // The provider gets the schedules URI flagged with a raw-SQL query parameter, plus
            // this SQL text. The INNER JOIN on channel_id leaves out schedules whose channel has
            // no row in radio_channels, and the aliases match the constants read by
            // ScheduleAdapter.
            cursor.setParams(
                    SimpleContract.getContentUri(application, RadioChannelsProvider.class, RadioChannelsProvider.Schedules.class)
                            .buildUpon()
                            .appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", SimpleContract.TRUE_AS_STRING)
                            .build(),
                    null,
                    Strings.join(
                            "SELECT", "schedules.*", ',',
                                    "radio_channels.display_name", "AS", COLUMN_CHANNEL_DISPLAY_NAME, ',',
                                    "radio_channels.logo_uri", "AS", COLUMN_CHANNEL_LOGO_URI,
                            "FROM",
                                    "schedules",
                            "INNER", "JOIN",
                                    "radio_channels",
                            "ON",
                                    "schedules.channel_id", '=', "radio_channels.channel_id",
                            "ORDER", "BY",
                                    "time_in_day"
                    ),
                    null,
                    null
            );
        }
    }
}
