/*
 * Runs an alarm inside a foreground service. An Alarm raises the music stream through
 * AudioEffects, shows a notification, launches AlarmActivity and loops the default alarm ringtone.
 * If it is not cancelled within five minutes, it starts a supplied player service intent. Callers
 * build start and cancel intents through IntentBuilder; onStartCommand hands a start to a new
 * Alarm command and routes a cancel to whichever Alarm the shared alarm field holds. An optional
 * icon is fetched asynchronously through Fresco and swapped into the notification when it arrives.
 * The run's finally block always releases the icon, the player and the notification.
 */
package app.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.R;
import app.activities.AlarmActivity;
import app.utils.AudioEffects;
import app.utils.Run;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import d.fad7.ActivityWithFragments;
import d.wls.CommandHandler;
import d.wls.WakeLockService;

import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings({"UnstableApiUsage"})
public final class AlarmService extends WakeLockService {

    // Prefix for every action and extra key of this service.
    private static final String ID = "d939f943-46d32abb-cf856e0f-52554e9d.AlarmService";

    /**
     * _startForeground()_, play warning sound and show an image (if presented) in a notification,
     * launch an activity with playing ability and allow, also, to open a player.
     * If it is not canceled during {@link #MAX_SUPPRESSION_DURATION} this will be done automatically.
     *
     * @see #ACTION_CANCEL_ALARM
     */
    private static final String ACTION_ALARM = ID + ".ALARM";
    /**
     * @see #ACTION_ALARM
     */
    private static final String ACTION_CANCEL_ALARM = ID + ".CANCEL_ALARM";
    /**
     * The ID of an alarm.
     *
     * @see #ACTION_ALARM
     */
    private static final String EXTRA_ID = ID + ".ID";
    /**
     * An alarm's icon.
     *
     * @see #ACTION_ALARM
     */
    private static final String EXTRA_ICON_URI = ID + ".ICON_URI";
    /**
     * An alarm's title.
     *
     * @see #ACTION_ALARM
     */
    private static final String EXTRA_TITLE = ID + ".TITLE";
    /**
     * @see #ACTION_ALARM
     */
    private static final String EXTRA_PLAYER_SERVICE_INTENT = ID + ".PLAYER_SERVICE_INTENT";
    /**
     * As a mandatory parameter is used in api >=26
     */
    static private final String NOTIFICATION_CHANNEL_ID = ID;

    // Builds intents aimed at AlarmService; the two factories differ only in action, and the
    // setters fill the extras an Alarm reads back from its own intent.
    static public class IntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * @see #ACTION_ALARM
         */
        static public IntentBuilder newAlarm(final Context context) {
            return new IntentBuilder(context, ACTION_ALARM, null);
        }

        /**
         * @see #ACTION_ALARM
         */
        static public IntentBuilder newAlarmTerminator(final Context context) {
            return new IntentBuilder(context, ACTION_CANCEL_ALARM, null);
        }

        private IntentBuilder(final Context context, final String action, final Uri data) {
            super(context, AlarmService.class, action, data);
            setAutoBuildUriForPendingIntent(true);
        }

        /**
         * @see #ACTION_ALARM
         */
        public <T extends IntentBuilder> T setId(final String id) {
            getIntent().putExtra(EXTRA_ID, id);
            // The cast is unchecked: T is erased, so a wrong T shows up as a ClassCastException
            // where the result is assigned.
            return (T) this;
        }

        /**
         * @see #ACTION_ALARM
         */
        public <T extends IntentBuilder> T setIconUri(final Uri uri) {
            getIntent().putExtra(EXTRA_ICON_URI, uri);
            return (T) this;
        }

        /**
         * @see #ACTION_ALARM
         */
        public <T extends IntentBuilder> T setTitle(final CharSequence title) {
            getIntent().putExtra(EXTRA_TITLE, title);
            return (T) this;
        }

        /**
         * @see #ACTION_ALARM
         */
        public <T extends IntentBuilder> T setPlayerServiceIntent(final Intent playerIntent) {
            // Besides the automatic start after MAX_SUPPRESSION_DURATION, this intent is forwarded
            // to AlarmActivity; without it the timeout just ends the alarm.
            getIntent().putExtra(EXTRA_PLAYER_SERVICE_INTENT, playerIntent);
            return (T) this;
        }
    }

    // Non-static so it can reach the service's alarm field and its startService, startForeground
    // and stopForeground calls; one instance serves one ACTION_ALARM start.
    private class Alarm extends CommandHandler {
        private static final String ID = "c62d5703-e00b77d8-4157f066-dcf5f5aa.Alarm";

        private static final String NOTIFICATION_TAG = Alarm.ID;

        /**
         * Written by the Fresco callback and read by the polling loop, hence the atomic reference;
         * it holds a private copy that this Alarm must recycle.
         */
        private final AtomicReference<Bitmap> bmpLargeIcon = new AtomicReference<>();

        /**
         * Kept so the finally block can close a request still in flight; the callbacks clear it
         * after closing it themselves.
         */
        private DataSource<CloseableReference<CloseableImage>> iconDataSource;

        private MediaPlayer mediaPlayer;

        public Alarm(final Intent intent, final int intentFlags, final int startId) {
            super(intent, intentFlags, startId);
        }

        @Override
        public void run() {
            Log.i("RUY::ui8#46-4.5.3", ID + " -> run()");
            try {
                // Published first so an ACTION_CANCEL_ALARM arriving during setup can already
                // cancel this run.
                alarm.set(this);
                AudioEffects.setMaxVolume(getContext(), AudioManager.STREAM_MUSIC);
                // Only starts the request; the bitmap may arrive later, so the first notification
                // below may still show the launcher icon.
                fetchLogo();
                showNotificationAndAlarmActivity(true);
                playSound();
                final long timeShown = System.currentTimeMillis();
                boolean fetchLogoWasSucceeded = false;
                // Polls every 50 ms instead of blocking, so cancel() from onStartCommand, an
                // interrupt and a late icon are noticed within about that interval.
                while (!isInterrupted() && !isCancelled()) {
                    // Math.abs makes a wall clock set backwards count as elapsed time too.
                    // Example: shown at T and never cancelled, at T+300001 ms the difference
                    // exceeds 300000 and the player starts.
                    if (Math.abs(System.currentTimeMillis() - timeShown) > MAX_SUPPRESSION_DURATION) {
                        // Not cancelled in time: the player opens by itself (see ACTION_ALARM).
                        final Intent playerIntent = getIntent().getParcelableExtra(EXTRA_PLAYER_SERVICE_INTENT);
                        if (playerIntent != null) {
                            startService(playerIntent);
                        }
                        break;
                    }
                    try {
                        //noinspection BusyWait
                        Thread.sleep(50);
                        // The notification is rebuilt at most once, with showActivity false so
                        // AlarmActivity is not launched again.
                        if (!fetchLogoWasSucceeded) {
                            if (bmpLargeIcon.get() != null) {
                                fetchLogoWasSucceeded = true;
                                showNotificationAndAlarmActivity(false);
                            }
                        }
                    } catch (final InterruptedException ex) {
                        Log.e("RUY::ui8#46-4.5.3", ex.getMessage(), ex);
                        // Marks the handler cancelled before leaving the loop.
                        cancel();
                        break;
                    }
                }
            } catch (final Throwable ex) {
                Log.e("RUY::ui8#46-4.5.3", ex.getMessage(), ex);
            } finally {
                Run.run(() -> {
                    if (iconDataSource != null) {
                        iconDataSource.close();
                    }
                    // The reference is cleared before recycling so nothing reads a recycled bitmap
                    // from it afterwards.
                    final Bitmap largeIcon = bmpLargeIcon.get();
                    bmpLargeIcon.set(null);
                    if (largeIcon != null) {
                        largeIcon.recycle();
                    }
                });
                stopSound();
                cancelNotification();
                // Cleared so a later cancel intent finds no alarm rather than this finished one.
                alarm.set(null);
                if (isFinished()) {
                    sendPostPendingIntents();
                }
            }
        }

        /**
         * If there is an image shows it as a the logo of the notification.
         *
         * @see #EXTRA_ICON_URI
         * @see #fetchLogo()
         */
        private void showNotificationAndAlarmActivity(final boolean showActivity) {
            Bitmap bmpLargeIcon = this.bmpLargeIcon.get();
            Bitmap bmpLargeIconWasNull = null;
            // Without a fetched icon the launcher icon is decoded as a fallback; it belongs to
            // this call only and is recycled in the finally block once startForeground has taken
            // the notification.
            if (bmpLargeIcon == null) {
                bmpLargeIconWasNull = bmpLargeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            }
            final CharSequence title = getIntent().getCharSequenceExtra(EXTRA_TITLE);
            // Dismissing the notification sends ACTION_CANCEL_ALARM, which cancels the running
            // Alarm.
            final PendingIntent deletePendingIntent = AlarmService.IntentBuilder.newAlarmTerminator(getContext())
                    .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            final ActivityWithFragments.IntentBuilder intentBuilder = new ActivityWithFragments.IntentBuilder(getContext(), AlarmActivity.class)
                    .makeRestartTask();
            // These keys are AlarmActivity's own extra names and must match what it reads; the
            // alarm's id, title, icon URI and player intent are copied across.
            intentBuilder.getIntent()
                    .putExtra("e19577fb-92790b12-ebfe2acd-09b793bb.AlarmActivity.ID", getIntent().getStringExtra(EXTRA_ID))
                    .putExtra("e19577fb-92790b12-ebfe2acd-09b793bb.AlarmActivity.ALARM_MESSAGE", title)
                    .putExtra("e19577fb-92790b12-ebfe2acd-09b793bb.AlarmActivity.LOGO_URI", (Uri) getIntent().getParcelableExtra(EXTRA_ICON_URI))
                    .putExtra("e19577fb-92790b12-ebfe2acd-09b793bb.AlarmActivity.PLAYER_SERVICE_INTENT", (Intent) getIntent().getParcelableExtra(EXTRA_PLAYER_SERVICE_INTENT));
            if (showActivity) {
                intentBuilder.start();
            }
            // Request code 0 with FLAG_UPDATE_CURRENT keeps one activity PendingIntent whose
            // extras are overwritten on each rebuild.
            final PendingIntent contentPendingIntent = PendingIntent.getActivity(getContext(), 0,
                    intentBuilder.build(),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                // Channels exist only from API 26; creating one that already exists does not
                // duplicate it, so repeating this on every call is harmless.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                            getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_LOW);
                    notificationManager.createNotificationChannel(channel);
                }
                final NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), NOTIFICATION_CHANNEL_ID)
                        .setTicker(title)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(title)
                        .setSmallIcon(R.drawable.ic__stat__main)
                        .setLargeIcon((bmpLargeIcon == null) ? bmpLargeIconWasNull : bmpLargeIcon)
                        .setWhen(System.currentTimeMillis())
                        .setCategory(Notification.CATEGORY_ALARM)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setContentIntent(contentPendingIntent)
                        .setDeleteIntent(deletePendingIntent)
                        .setAutoCancel(true)
                        .setShowWhen(false)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                // Calling again with the same id replaces the earlier notification, which is how
                // the icon update becomes visible.
                startForeground(4, builder.build());
            } finally {
                if (bmpLargeIconWasNull != null) {
                    bmpLargeIconWasNull.recycle();
                }
            }
        }

        /**
         * Fetches an image from a remote source.
         * The schema of the uri can be anything which is supported by <i>Fresco</i> library.
         *
         * @see #EXTRA_ICON_URI
         * @see #showNotificationAndAlarmActivity(boolean)
         */
        private void fetchLogo() {
            final Uri uriLargeIcon = getIntent().getParcelableExtra(EXTRA_ICON_URI);
            // With no icon extra no request is made; iconDataSource stays null and the fallback
            // icon is used throughout.
            if (uriLargeIcon == null) {
                return;
            }
            // Fresco decodes at the notification's large-icon size, so the bitmap stays small.
            final int iconSize = getResources().getDimensionPixelSize(R.dimen.notification__large_icon__size);
            final ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(uriLargeIcon)
                    .setResizeOptions(new ResizeOptions(iconSize, iconSize))
                    .build();
            iconDataSource = Fresco.getImagePipeline().fetchDecodedImage(request, null);
            // CallerThreadExecutor runs the callbacks on whatever thread delivers the result, not
            // on the alarm's thread.
            iconDataSource.subscribe(new BaseBitmapDataSubscriber() {

                @Override
                public void onNewResultImpl(final Bitmap bmp) {
                    try {
                        // A result arriving after the alarm ended is dropped, so no copy escapes
                        // the cleanup in run().
                        if (isFinished() || isCancelled()) {
                            return;
                        }
                        if (bmp != null) {
                            // Fresco's bitmap is valid only inside this callback, so an owned copy
                            // is stored instead.
                            bmpLargeIcon.set(bmp.copy(bmp.getConfig(), false));
                        }
                    } finally {
                        final DataSource dataSource = iconDataSource;
                        // Nulling the field tells the finally block in run() that this source is
                        // already closed.
                        iconDataSource = null;
                        if (dataSource != null) {
                            Run.run(dataSource::close);
                        }
                    }
                }

                @Override
                public void onFailureImpl(final DataSource dataSource) {
                    // A failed fetch leaves bmpLargeIcon null, so the launcher icon stays.
                    final DataSource subscribedDataSource = iconDataSource;
                    iconDataSource = null;
                    if (subscribedDataSource != null) {
                        Run.run(subscribedDataSource::close);
                    }
                }
            }, CallerThreadExecutor.getInstance());
        }

        private void cancelNotification() {
            stopForeground(true);
        }

        private void playSound() {
            // MediaPlayer.create returns null when the ringtone cannot be loaded; the resulting
            // exception lands in the catch below and the alarm continues silently.
            final MediaPlayer mp = mediaPlayer = MediaPlayer.create(getContext(), RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_ALARM));
            // MediaPlayer.create returns a player already prepared, so it is started here (a listener of its
            // preparation would never be called).
            try {
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Looping keeps the tone going until stopSound releases the player; the stream
                // matches the one raised in run().
                mp.setLooping(true);
                mp.start();
            } catch (final Throwable ex) {
                Log.e("RUY::ui8#46-4.5.3", ex.getMessage(), ex);
            }
        }

        private void stopSound() {
            try {
                MediaPlayer player = mediaPlayer;
                // The field is cleared before release so a repeated call does nothing.
                mediaPlayer = null;
                if (player != null) {
                    player.release();
                }
            } catch (final Throwable ex) {
                Log.e("RUY::ui8#46-4.5.3", ex.getMessage(), ex);
            }
        }
    }

    private static final long MAX_SUPPRESSION_DURATION = 300000L;

    // Set by Alarm.run at its start, cleared in its finally block and read by onStartCommand for
    // cancels; a newer alarm overwrites an older one's entry.
    private final AtomicReference<Alarm> alarm = new AtomicReference<>();

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        final String action = intent.getAction();
        if (ACTION_ALARM.equals(action)) {
            executeCommand(new Alarm(intent, flags, startId));
            // START_NOT_STICKY: if the process is killed, the alarm is not redelivered.
            return Service.START_NOT_STICKY;
        }
        if (ACTION_CANCEL_ALARM.equals(action)) {
            final Alarm alarm = this.alarm.get();
            if (alarm != null) {
                // A cancel with no running alarm does nothing.
                alarm.cancel();
            }
            return Service.START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
