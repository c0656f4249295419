/*
 * Runs background commands that arrive as intents. Each action string selects one handler, which
 * can: set the monthly app-use reminder alarm; post that reminder; schedule alarms for enabled
 * radio schedules; run one schedule; sync ad settings from a server; fire a wrapped PendingIntent;
 * or send an analytics event. The nested IntentBuilder makes these intents and queues them with
 * JobIntentService.enqueueWork, and on Android O and later onStartCommand runs them at once. The
 * two schedule handlers share a counter through startForeground/stopForeground, so one foreground
 * notification covers overlapping work. The schedule updater books itself again at the nearest
 * alarm time.
 */
package app.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import app.R;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.utils.AppSettings;
import app.utils.DateTime;
import app.utils.FirebaseAnalytics;

import d.net.Networks;
import d.res.intents.ServiceBuilder;
import d.sp.SimpleContract;
import d.sp.services.CPOExecutor;
import d.sp.utils.CPOBuilder;
import d.sp.utils.Strings;
import d.wls.CommandHandler;
import d.wls.CommandReceiver;
import d.wls.IntentExecutorService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class JobService
        extends JobIntentService {

    // region Members, Getters/Setters
    private static final String UUID = "c4196ed6-ed3c-47da-9fe5-67eb551fb2af";
    /**
     * Every action starts with the UUID prefix, and each value must match a case label in
     * onHandleWork, or its intent is silently ignored.
     */
    public static final String ACTION_UPDATE_APP_USE_REMINDER = UUID + ".UPDATE_APP_USE_REMINDER";
    public static final String ACTION_REMIND_USER_TO_USE_APP = UUID + ".REMIND_USER_TO_USE_APP";
    public static final String ACTION_UPDATE_ALARMS_FOR_RADIO_SCHEDULES = UUID +
            ".UPDATE_ALARMS_FOR_RADIO_SCHEDULES";
    public static final String ACTION_RUN_RADIO_SCHEDULE = UUID + ".RUN_RADIO_SCHEDULE";
    /**
     * Holds a long schedule id; RadioScheduleRunner reads it with -1 as the "absent" default, so
     * -1 can never be a real id here.
     */
    public static final String EXTRA_RADIO_SCHEDULE_ID = UUID + ".RADIO_SCHEDULE_ID";
    public static final String ACTION_UPDATE_AD_SETTINGS = UUID + ".UPDATE_AD_SETTINGS";
    public static final String ACTION_RUN_PENDING_INTENT = UUID + ".RUN_PENDING_INTENT";
    /**
     * Read back with getParcelableExtra only for ACTION_RUN_PENDING_INTENT.
     */
    public static final String EXTRA_PENDING_INTENT = UUID + ".PENDING_INTENT";
    public static final String ACTION_SEND_ANALYTICS_EVENT = UUID + ".SEND_ANALYTICS_EVENT";
    /**
     * Holds a Serializable event value that AnalyticsEventSender casts back to its event type.
     */
    public static final String EXTRA_ANALYTICS_EVENT = UUID + ".ANALYTICS_EVENT";
    /**
     * Number of handlers currently holding the service in the foreground; it is changed only
     * inside the synchronized startForeground/stopForeground pair.
     */
    private final AtomicInteger foregroundCount = new AtomicInteger(0);
    // endregion

    // region Methods
    // On Android O and later, work is handled directly here instead of being queued.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("RUY::ui8#46-4.5.3", "#onStartCommand() >> " + intent);
        // From O on, the intent is handled synchronously within this call, and START_NOT_STICKY
        // keeps the system from recreating the service to redeliver it if the process dies. Older
        // versions pass it to JobIntentService's own queue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            onHandleWork(intent);
            return START_NOT_STICKY;
        } else {
            return super.onStartCommand(intent, flags, startId);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.d("RUY::ui8#46-4.5.3", "#onHandleWork() >> " + intent);
        CommandHandler commandHandler = null;
        final String action = intent.getAction();
        // Intents without an action do nothing.
        if (action == null) return;
        // Each case only picks a handler, which is run after the switch; the PendingIntent case
        // does its work inline, and unknown actions leave the handler null.
        switch (action) {
            case ACTION_UPDATE_APP_USE_REMINDER:
                commandHandler = new AppUseReminderUpdater(intent);
                break;
            case ACTION_REMIND_USER_TO_USE_APP:
                commandHandler = new AppUseReminder(intent);
                break;
            case ACTION_UPDATE_ALARMS_FOR_RADIO_SCHEDULES:
                commandHandler = new AlarmsUpdaterForRadioSchedules(intent);
                break;
            case ACTION_RUN_RADIO_SCHEDULE:
                commandHandler = new RadioScheduleRunner(intent);
                break;
            case ACTION_UPDATE_AD_SETTINGS:
                commandHandler = new JobService.AdSettingsUpdater(intent);
                break;
            case ACTION_RUN_PENDING_INTENT:
                final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
                if (pendingIntent != null) {
                    try {
                        // A cancelled or failing PendingIntent throws here, and the error is only
                        // logged so the other work is unaffected.
                        pendingIntent.send();
                    } catch (Throwable t) { Log.e("RUY::ui8#46-4.5.3", t.getMessage(), t); }
                }
                break;
            case ACTION_SEND_ANALYTICS_EVENT:
                commandHandler = new AnalyticsEventSender(intent);
                break;
            default:
                break;
        }
        // A null handler means the action was unknown or was already handled inline.
        if (commandHandler != null) commandHandler.run();
    }

    /**
     * Only the call that lifts the count from 0 to 1 posts notification id 5; with two overlapping
     * handlers the count goes 1 then 2, and the notification is posted once.
     */
    private synchronized void startForeground() {
        if (this.foregroundCount.incrementAndGet() == 1) {
            this.startForeground(5, buildForegroundNotification(this));
        }
    }

    /**
     * Lowers the count by one and removes the notification only when it reaches zero. For example,
     * 2 becomes 1 and the notification stays, then 1 becomes 0 and it is removed; a call at 0
     * returns early, so the count never goes negative.
     */
    private synchronized void stopForeground() {
        final int currentCount = this.foregroundCount.get();
        if (currentCount <= 0) return;
        this.foregroundCount.compareAndSet(currentCount, currentCount - 1);
        if (this.foregroundCount.get() <= 0) {
            this.stopForeground(true);
        }
    }

    @SuppressWarnings("deprecation")
    private static Notification buildForegroundNotification(final Context context) {
        final Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher);
        // Tapping goes through IntentExecutorService with a fresh random UUID per build, and it
        // opens MainActivity as a restart task.
        final PendingIntent pendingIntent = new IntentExecutorService.IntentBuilder(context,
                java.util.UUID.randomUUID()).setTargetIntent(new MainActivity.IntentBuilder(context).makeRestartTask()
                        .build(), IntentExecutorService.IntentType.ACTIVITY)
                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        // A fixed channel id lets every call reuse the same channel; creating a channel that
        // already exists does not make a second one.
        final String channelId = "radio.Ghana.gratis.JobService.19e3c215-bd7392f4-bc0a9d8d-11815133";
        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from O on, and IMPORTANCE_NONE keeps this service notice out of
        // sight there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_NONE));
        }
        // Minimum priority, secret lock-screen visibility and a hidden timestamp keep the notice
        // unobtrusive on versions without channels.
        return new NotificationCompat.Builder(context, channelId)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.updating))
                .setSmallIcon(R.drawable.ic__stat__main)
                .setLargeIcon(largeIcon)
                .setWhen(System.currentTimeMillis())
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .build();
    }

    /**
     * Returns the service itself, so the inner handlers have a Context to pass to settings,
     * builders and queries.
     */
    private Context getContext() { return this; }
    // endregion

    private final class AppUseReminderUpdater
            extends CommandHandler {

        // region Constructors
        public AppUseReminderUpdater(final Intent intent) {
            super(intent);
        }
        // endregion // Constructors

        // region Methods
        @Override
        public void run() {
            try {
                final long lastUserUse = AppSettings.getUserLastAppUse(getContext());
                // With no recorded use, a zero or negative value, no reminder is scheduled.
                if (lastUserUse <= 0) return;
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                // The L suffix keeps the product in long arithmetic: 30*24*60*60*1000 is
                // 2,592,000,000, which would overflow an int, whose maximum is 2,147,483,647.
                long time = lastUserUse + (30L * 24 * 60 * 60 * 1000); // 30 days from last use.
                Log.i("RUY::ui8#46-4.5.3", "setting an alarm to remind user to use app at: " + new Date(time));
                // The alarm first fires 30 days after the last use and repeats every 30 days,
                // delivering ACTION_REMIND_USER_TO_USE_APP to this service. If the first time is
                // already past, AlarmManager fires it right away.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time,
                        AlarmManager.INTERVAL_DAY * 30,
                        IntentBuilder.newAppUseReminder(getContext()).buildPendingIntent(0,
                                PendingIntent.FLAG_CANCEL_CURRENT));
            } catch (Throwable t) {
                // Every failure, including a missing AlarmManager, is only logged.
                Log.e("RUY::ui8#46-4.5.3", t.getMessage(), t);
            }
        }
        // endregion // Methods
    }

    private final class AppUseReminder
            extends CommandHandler {

        // region Members, Getters/Setters
        private final String CLASSNAME = this.getClass().getName();
        /**
         * Using the same tag and fixed id 0 for every reminder makes each new one replace the
         * previous one instead of stacking.
         */
        private final String NOTIFICATION_TAG = CLASSNAME;
        private final int NOTIFICATION_ID = 0;
        // endregion // Members, Getters/Setters

        // region Constructors
        public AppUseReminder(Intent intent) {
            super(intent);
        }
        // endregion // Constructors

        // region Methods
        @Override
        public void run() {
            // region Variables
            Bitmap largeIcon = null;
            String message;
            // endregion // Variables
            try {
                largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                // Tapping the reminder reopens MainActivity as a restart task.
                PendingIntent pendingIntent = new MainActivity.IntentBuilder(getContext())
                        .makeRestartTask().buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                // The message resource is formatted with the app name as its argument.
                message = getString(R.string.ps__remind_user_to_use_app, getString(R.string.app_name));
                // On Android 8+ a notification without a channel is dropped, so the reminder gets its own.
                final String channelId = CLASSNAME + ".REMINDER";
                // IMPORTANCE_HIGH lets the reminder make sound and show prominently on O and
                // later, where the channel settings decide this.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                            new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
                }
                final NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), channelId);
                builder.setTicker(message);
                builder.setContentTitle(getString(R.string.app_name));
                builder.setContentText(message);
                builder.setSmallIcon(R.drawable.ic__stat__main);
                builder.setLargeIcon(largeIcon);
                builder.setWhen(System.currentTimeMillis());
                builder.setCategory(NotificationCompat.CATEGORY_REMINDER);
                // Priority and the vibrate pattern take effect before O; {0, 500} means no delay
                // and then 500 ms of vibration.
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
                builder.setVibrate(new long[] { 0, 500 });
                builder.setAutoCancel(true);
                builder.setContentIntent(pendingIntent);
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // A sound is set only when the device has a default notification ringtone.
                if (soundUri != null) builder.setSound(soundUri);
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, builder.build());
                largeIcon.recycle();
            } catch (Throwable t) {
               Log.e("RUY::ui8#46-4.5.3", t.getMessage(), t);
            }
        }
        // endregion // Methods
    }

    private final class AlarmsUpdaterForRadioSchedules
            extends CommandHandler {

        // region Members, Getters/Setters
        private static final String ID = "2e49a1a5-32b7-4ab9-9ba0-f09bbfb44e99.AlarmsUpdaterForRadioSchedules";
        // endregion // Members, Getters/Setters

        // region Constructors
        public AlarmsUpdaterForRadioSchedules(Intent intent) {
            super(intent);
        }
        // endregion // Constructors

        // region Methods
        @Override
        public void run() {
            try {
                // The foreground state is held while the provider is queried, and the outer
                // finally releases it on every path, including the early return.
                startForeground();
                // Sentinel for the minimum below; it is only used after at least one row was read,
                // since an empty cursor returns early.
                long nearestAlarmTime = Long.MAX_VALUE;
                // Only rows whose "enabled" column equals 1 are read; the selection is built by
                // Strings.join.
                Cursor cursor = getContentResolver().query(SimpleContract.getContentUri(getContext(),
                        RadioChannelsProvider.class, RadioChannelsProvider.Schedules.class), null,
                        Strings.join("enabled", '=', 1), null, null);
                if (cursor != null) {
                    try {
                        // With no enabled schedules, nothing is booked, not even the next run of
                        // this updater.
                        if (!cursor.moveToFirst()) return;
                        // time_in_day is a millisecond offset from this midnight.
                        final long todayInMillis = DateTime.beginOfToday().getTimeInMillis();
                        final int scheduleIdColumnIndex = cursor.getColumnIndex("_id");
                        final int timeInDayColumnIndex = cursor.getColumnIndex("time_in_day");
                        do {
                            final long scheduleId = cursor.getLong(scheduleIdColumnIndex);
                            final long timeInDay = cursor.getLong(timeInDayColumnIndex);
                            // Milliseconds since midnight, read again for each row.
                            final long offset = System.currentTimeMillis() - todayInMillis;
                            // A time at or before now moves to tomorrow. At 10:00, when the offset
                            // is 36,000,000, an 08:00 schedule (28,800,000) gets tomorrow 08:00,
                            // while a 12:00 schedule (43,200,000) gets today 12:00.
                            final long alarmTime = (timeInDay <= offset)
                                    ? (todayInMillis + timeInDay + DateUtils.DAY_IN_MILLIS)
                                    : (todayInMillis + timeInDay);
                            nearestAlarmTime = Math.min(nearestAlarmTime, alarmTime);
                            Log.i("RUY::ui8#46-4.5.3", "#runJob() >> " + "scheduling RadioScheduleRunner for radio schedule #"
                                    + scheduleId + ", at: " + new Date(alarmTime));
                            // Each schedule is booked under its own key, UUID plus "." plus its
                            // id, with an intent that runs RadioScheduleRunner for that id.
                            CommandReceiver.scheduleForegroundService(getContext(),
                                    IntentBuilder.newRadioScheduleRunner(getContext(), scheduleId).build(),
                                    UUID + "." + scheduleId, alarmTime, 5000L);
                        } while (cursor.moveToNext());
                    } finally {
                        cursor.close();
                    }
                    // Reached only after the loop has seen at least one row, so nearestAlarmTime
                    // is a real time here.
                    Log.i("RUY::ui8#46-4.5.3", "#runJob() >> scheduling AlarmsUpdaterForRadioSchedules at nearest-alarm-time: "
                            + new Date(nearestAlarmTime));
                    final Intent intent = IntentBuilder.newAlarmsUpdaterForRadioSchedules(getContext()).build();
                    // The updater books itself for the earliest schedule time, so after that
                    // schedule fires the alarms are worked out again and times already passed move
                    // to the next day.
                    CommandReceiver.scheduleForegroundService(getContext(), intent, ID, nearestAlarmTime, 5000L);
                }
            } finally {
                stopForeground();
            }
        }
        // endregion // Methods
    }

    private final class RadioScheduleRunner
            extends CommandHandler {

        // region Members, Getters/Setters
        private static final String ID = "c0632e2e-ec0c58dc-56f91219-b5413d54.RadioScheduleRunner";
        // endregion // Members, Getters/Setters

        // region Constructors
        public RadioScheduleRunner(Intent intent) {
            super(intent);
        }
        // endregion // Constructors

        // region Methods
        @Override
        public void run() {
            Log.i("RUY::ui8#46-4.5.3", "#run()");
            try {
                // The outer finally ends the foreground state on every return below, including the
                // early ones.
                startForeground();
                // A missing extra gives -1, and then nothing runs.
                final long scheduleId = getIntent().getLongExtra(EXTRA_RADIO_SCHEDULE_ID, -1);
                if (scheduleId == -1) return;
                final Uri scheduleUri = SimpleContract.getContentItemUri(getContext(),
                        RadioChannelsProvider.class, RadioChannelsProvider.Schedules.class, scheduleId);
                // Queries the single schedule row addressed by its item URI.
                final Cursor cursor = getContentResolver().query(scheduleUri, null, null, null, null);
                if (cursor != null) {
                    try {
                        // don't run a disabled schedule.
                        if (!cursor.moveToFirst() || cursor.getInt(cursor.getColumnIndex("enabled")) == 0) return;
                        // don't run schedules whose days don't include today.
                        final int daysInWeek = cursor.getInt(cursor.getColumnIndex("days_in_week"));
                        // days_in_week 0 skips the day check: such a schedule runs on whatever day
                        // its alarm fires.
                        if (daysInWeek != 0 && !RadioChannelsProvider.Schedules.daysInWeekIncludesTodayCalendar(daysInWeek)) return;
                        final long channelId = cursor.getLong(cursor.getColumnIndex("channel_id"));
                        final String backupMediaUri = cursor.getString(cursor.getColumnIndex("backup_media_uri"));
                        // stop_after is a duration relative to now, not an absolute time.
                        final long stopAfter = cursor.getLong(cursor.getColumnIndex("stop_after"));
                        // An empty backup URI becomes null. A stop_after of 3,600,000 stops
                        // playback one hour from now, and 0 or less gives Long.MAX_VALUE, which
                        // means no stop time.
                        final Intent intent = RadioChannelPlayerService.IntentBuilder.newChannelPlayer(getContext(), channelId)
                                .setBackupMediaUri(TextUtils.isEmpty(backupMediaUri) ? null : Uri.parse(backupMediaUri))
                                .setStopTime((stopAfter > 0) ? stopAfter + System.currentTimeMillis() : Long.MAX_VALUE)
                                .build();
                        // a one-time schedule gets disabled after running.
                        if (daysInWeek == 0) {
                            // The update is started as a batch through CPOExecutor on the schedule
                            // URI's authority, before the alarm is started.
                            CPOExecutor.IntentBuilder.newBatchOperations(getContext(),
                                    null,
                                    scheduleUri.getAuthority())
                                    .addOperations(CPOBuilder.newUpdate(scheduleUri)
                                            .withValue("enabled", 0)
                                            .build())
                                    .start();
                        }
                        // Runs while the schedule cursor is still open; the cursor is closed in
                        // the finally afterwards.
                        this.startAlarmService(channelId, intent);
                    } finally {
                        cursor.close();
                    }
                }
            } finally {
                stopForeground();
            }
        }

        /**
         * Looks up the channel's display name and logo, then starts AlarmService in the foreground
         * with the player intent, so playback starts through the alarm.
         */
        private void startAlarmService(final long channelId,
                                       final Intent playerIntent) {
            // region Variables
            Uri iconUri = null;
            String title = null;
            // endregion // Variables
            final Cursor cursor = getContentResolver().query(SimpleContract.getContentUri(getContext(),
                    RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class), null,
                    Strings.join("channel_id", '=', channelId),
                    null, null);
            try {
                // Only the first row for the channel id is used; a null or empty cursor leaves
                // both title and icon unset.
                if (cursor != null && cursor.moveToFirst()) {
                    // region Get display name/title
                    title = cursor.getString(cursor.getColumnIndex("display_name"));
                    // endregion // Get display name/title
                    // region Get logo URI
                    String logoUriStr = cursor.getString(cursor.getColumnIndex("logo_uri"));
                    // An empty logo URI leaves the alarm without an icon.
                    if (!TextUtils.isEmpty(logoUriStr)) iconUri = Uri.parse(logoUriStr);
                    // endregion // Get logo URI
                }
            } catch (Throwable t) {
                // Lookup failures are logged and the alarm still starts with fallback values.
                Log.e("RUY::ui8#46-4.5.3", t.getMessage(), t);
            } finally {
                if (cursor != null) cursor.close();
            }
            // Falls back to the app name when no channel row or name was found.
            if (title == null) title = getString(R.string.app_name);
            // The alarm id joins ID and the channel id, so each channel has its own id.
            AlarmService.IntentBuilder.newAlarm(getContext())
                    .setId(ID + "." + Long.toString(channelId))
                    .setTitle(title)
                    .setIconUri(iconUri)
                    .setPlayerServiceIntent(playerIntent)
                    .startForeground();
        }
        // endregion // Methods
    }

    private final class AdSettingsUpdater
            extends CommandHandler {

        // region Constructors
        public AdSettingsUpdater(Intent intent) {
            super(intent);
        }
        // endregion // Constructors

        // region Methods
        @Override
        public void run() {
            try {
                // Does nothing when the resource flag turns syncing off or no network is
                // available.
                if (!getResources().getBoolean(R.bool.ads__sync_settings_with_server) ||
                        !Networks.isNetworkAvailable(getContext())) return;
                RadioWebService.Server server = RadioWebService.ServerFactory.getServer(getContext());
                JSONObject json;
                // Two transports: the Api3 request, or a plain HTTP request with Basic
                // authentication; both end in parseAdSettingsAndClose.
                if (server.useApi3()) {
                    Log.d("RUY::ui8#46-4.5.3", "Requesting ad-settings: " + server.getHost() + ":" + server.getPort());
                    json = parseAdSettingsAndClose(new BufferedInputStream(
                            Api3.requestAdSettings(getContext(), server)));
                } else {
                    String uri = new Uri.Builder()
                            .scheme(server.getScheme())
                            .encodedAuthority(String.format(Locale.US, "%s:%d", server.getHost(), server.getPort()))
                            .encodedPath(server.getUriPathForAds())
                            .build()
                            .toString();
                    Log.d("RUY::ui8#46-4.5.3", uri);
                    HttpURLConnection urlConnection = RadioWebService.setupConnection(server,
                            Networks.openHttpConnection(uri));
                    // Basic auth sends base64("username:password"). NO_WRAP leaves out line
                    // breaks, which would break the header value.
                    urlConnection.setRequestProperty("Authorization", "Basic " +
                            Base64.encodeToString(String.format("%s:%s",
                                    server.getUsername(), new String(server.getPassword()))
                                    .getBytes(), Base64.NO_WRAP));
                    try {
                        urlConnection.connect();
                        Log.d("RUY::ui8#46-4.5.3", "responseCode=" + urlConnection.getResponseCode());
                        // parseAdSettingsAndClose closes the stream; the finally below then
                        // releases the connection even if parsing fails.
                        json = parseAdSettingsAndClose(urlConnection.getInputStream());
                    } finally {
                        urlConnection.disconnect();
                    }
                }
                // The opt getters return false or 0 for missing keys, so a key absent from the
                // response resets that setting instead of keeping the old value.
                AppSettings.Ads.setPopupNativeEnabled(getContext(),
                        json.optBoolean("ads_popup_native_enabled"));
                AppSettings.Ads.setInterstitialStartAt(getContext(),
                        json.optInt("ads_interstitial_start_at"));
                AppSettings.Ads.setInterstitialFrequency(getContext(),
                        json.optInt("ads_interstitial_frequency"));
                AppSettings.Ads.setPopupEnabledForBackButtonExit(getContext(),
                        json.optBoolean("back_button_exit__popup__enabled"));
                AppSettings.Ads.setPopupEnabledForExitMenuItem(getContext(),
                        json.optBoolean("exit_menu_item__popup__enabled"));
                AppSettings.Ads.setSecondInterstitialAdEnabledOnPlayerScreen(getContext(),
                        json.optBoolean("second_provider__interstitial_on_player_screen"));
                AppSettings.Ads.setSecondInterstitialAdStartAt(getContext(),
                        json.optInt("second_provider__interstitial__start_at"));
                AppSettings.Ads.setSecondInterstitialAdFrequency(getContext(),
                        json.optInt("second_provider__interstitial__frequency"));
                AppSettings.Ads.setNoAdsRewardedVideosEnabled(getContext(),
                        json.optBoolean("no_ads_rewarded_videos__enabled", false));
                // The period arrives in hours and is stored in milliseconds; a missing key gives 1
                // × 3,600,000 = 3,600,000 ms.
                AppSettings.Ads.setNoAdsRewardedVideosRewardedPeriod(getContext(),
                        json.optLong("no_ads_rewarded_videos__rewarded_period", 1) *
                                DateUtils.HOUR_IN_MILLIS);
                final String countryCode = AppSettings.getWebServiceCountryCode(getContext());
                // A case-insensitive whole-key pattern. Pattern.quote makes the country code match
                // literally, so with country code "gh" the key "SECOND_PROVIDER_FOR_GH" matches.
                final String countrySecondAdsProviderKey = "(?i)^second_provider_for_" + Pattern.quote(countryCode) + "$";
                String secondAdProviderName = null;
                // The loop stops at the first key that matches.
                for (Iterator<String> iterator = json.keys(); iterator.hasNext();) {
                    final String key = iterator.next();
                    if (key == null || !key.matches(countrySecondAdsProviderKey)) continue;
                    secondAdProviderName = json.optString(key);
                    break;
                }
                if (secondAdProviderName == null) json.optString("second_provider");
                // The sync time is stored only after every setting above was written; any
                // exception skips it.
                AppSettings.Ads.setLastServerSynced(getContext(), System.currentTimeMillis());
            } catch (Throwable t) {
                // Network, authentication and JSON failures all end here and are only logged.
                Log.e("RUY::ui8#46-4.5.3", t.getMessage(), t);
            }
        }

        /**
         * Reads the response as text and parses it as one JSON object. The stream is closed in
         * every case, and a JSONException is rethrown as an IOException so callers handle a single
         * failure type.
         */
        private JSONObject parseAdSettingsAndClose(InputStream inputStream)
                throws IOException {
            StringBuilder str = new StringBuilder();
            byte[] buffer = new byte[8192];
            int readCount;
            try {
                // The length check runs before each read, so reading stops once more than 1024
                // chars are held. One 8192-byte read can overshoot: a single full read already
                // ends the loop. Reading also stops at end of stream or when the handler reports
                // it is interrupted or cancelled.
                while (str.length() <= 1024 && !this.isInterrupted() && !this.isCancelled() &&
                        (readCount = inputStream.read(buffer)) >= 0) {
                    // Each chunk is decoded on its own with the platform default charset.
                    str.append(new String(buffer, 0, readCount));
                }
            } finally {
                inputStream.close();
            }
            Log.d("RUY::ui8#46-4.5.3", "ad-settings => " + str);
            try {
                return new JSONObject(str.toString());
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        // endregion // Methods
    }

    private final class AnalyticsEventSender
            extends CommandHandler {

        // region Constructors
        public AnalyticsEventSender(Intent intent) {
            super(intent);
        }
        // endregion // Constructors

        // region Methods
        @Override
        public void run() {
            try {
                // A missing or null extra means there is nothing to send.
                final FirebaseAnalytics.Event event = (FirebaseAnalytics.Event) this.getIntent().getSerializableExtra(EXTRA_ANALYTICS_EVENT);
                if (event == null) return;
                // these events are sent only once.
                switch (event) {
                    case USER_KEPT_APP_FOR_3PLUS_DAYS:
                        // A stored time above zero means the event already went out, so it is not
                        // sent again.
                        if (AppSettings.Firebase.getEventUserKeptAppFor3plusDaysLastSent(getContext()) > 0)
                            return;
                        break;
                    case USER_KEPT_APP_FOR_7PLUS_DAYS:
                        if (AppSettings.Firebase.getEventUserKeptAppForSevenPlusDaysLastSent(getContext()) > 0)
                            return;
                        break;
                    default:
                        break;
                }
                // The send happens before the time is recorded, so if send throws, nothing is
                // recorded and a later intent can try again.
                event.send(getContext(), null, null);
                switch (event) {
                    case USER_KEPT_APP_FOR_3PLUS_DAYS:
                        AppSettings.Firebase.setEventUserKeptAppFor3plusDaysLastSent(getContext(), System.currentTimeMillis());
                        break;
                    case USER_KEPT_APP_FOR_7PLUS_DAYS:
                        AppSettings.Firebase.setEventUserKeptAppForSevenPlusDaysLastSent(getContext(), System.currentTimeMillis());
                        break;
                    default:
                        break;
                }
                // The post pending intents in the finally are sent only when this line was
                // reached, not after an early return or an exception.
                this.finish();
            } catch (Throwable t) {
                Log.e("RUY::ui8#46-4.5.3", t.getMessage(), t);
            } finally {
                if (this.isFinished()) this.sendPostPendingIntents();
            }
        }
        // endregion // Methods
    }

    /**
     * Builds explicit intents for JobService, one factory per action, and queues them through
     * JobIntentService instead of starting the service directly.
     */
    public static final class IntentBuilder
            extends ServiceBuilder {

        // region Members, Getters/Setters
        private static final int JOB_ID = 0;
        // endregion // Members, Getters/Setters

        // region Methods
        public static IntentBuilder newAppUseReminderUpdater(final Context context) {
            return new IntentBuilder(context, ACTION_UPDATE_APP_USE_REMINDER, null);
        }

        public static IntentBuilder newAppUseReminder(final Context context) {
            return new IntentBuilder(context, ACTION_REMIND_USER_TO_USE_APP, null);
        }

        public static IntentBuilder newAlarmsUpdaterForRadioSchedules(Context context) {
            return new IntentBuilder(context, ACTION_UPDATE_ALARMS_FOR_RADIO_SCHEDULES, null);
        }

        public static IntentBuilder newRadioScheduleRunner(Context context, long radioScheduleId) {
            // Carries the schedule id that RadioScheduleRunner requires; without it the runner
            // does nothing.
            return new IntentBuilder(context, ACTION_RUN_RADIO_SCHEDULE, null)
                    .setRadioScheduleId(radioScheduleId);
        }

        public static IntentBuilder newAdSettingsUpdater(Context context) {
            return new IntentBuilder(context, ACTION_UPDATE_AD_SETTINGS, null);
        }

        public static IntentBuilder newPendingIntentRunner(Context context, PendingIntent pendingIntent) {
            return new IntentBuilder(context, ACTION_RUN_PENDING_INTENT, null)
                    .setPendingIntent(pendingIntent);
        }

        public static IntentBuilder newAnalyticsEventSender(Context context, FirebaseAnalytics.Event event) {
            return new IntentBuilder(context, ACTION_SEND_ANALYTICS_EVENT, null)
                    .setAnalyticsEvent(event);
        }

        /**
         * The intent targets JobService by class and carries the action and the data URI, which
         * every factory here passes as null.
         */
        private IntentBuilder(Context context, String action, Uri data) {
            super(context, new Intent(context, JobService.class).setAction(action).setData(data));
            this.setAutoBuildUriForPendingIntent(true);
        }

        /**
         * The unchecked generic cast lets a call chain keep the caller's builder type.
         */
        public <T extends IntentBuilder> T setRadioScheduleId(final long id) {
            this.getIntent().putExtra(EXTRA_RADIO_SCHEDULE_ID, id);
            return (T) this;
        }

        public <T extends IntentBuilder> T setPendingIntent(PendingIntent pendingIntent) {
            this.getIntent().putExtra(EXTRA_PENDING_INTENT, pendingIntent);
            return (T) this;
        }

        public <T extends IntentBuilder> T setAnalyticsEvent(FirebaseAnalytics.Event event) {
            this.getIntent().putExtra(EXTRA_ANALYTICS_EVENT, event);
            return (T) this;
        }

        @Override
        public ComponentName start() {
            // JobIntentService requires the same job id for every enqueue of one service class, so
            // every action shares JOB_ID 0. Null is returned because enqueueing yields no
            // ComponentName.
            JobIntentService.enqueueWork(getContext(), JobService.class, JOB_ID, this.build());
            return null;
        }
        // endregion // Methods
    }
}
