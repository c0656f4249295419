/*
 * Plays one radio channel at a time in a background service. A play command starts a worker that
 * loads the channel and its stream URLs from the content provider, plays the first URL with
 * ExoPlayer, and moves to the next URL on each playback error. The worker and its Future live in
 * two fields that startPlayer and stopPlayer set and clear under the instance lock. Pause
 * commands, phone calls, task removal and the stop timer end playback, either through stopPlayer
 * or through the worker's own wait loop. Clients get player state as a Bundle, either on request
 * through getBundleValue or pushed as MSG_PLAYER_STATE_CHANGE messages, while the notification and
 * home-screen widgets are refreshed on each state change. The channel id saved as the last playing
 * stream lets ACTION_RESUME_LAST_PLAY restart playback, and onDestroy disables the connectivity
 * receiver once that id is cleared.
 */
package app.services;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.R;
import app.activities.MainActivity;
import app.appwidgets.RadioChannelPlayerAppWidgetProvider;
import app.providers.AudioEffectsProvider;
import app.providers.RadioChannelsProvider;
import app.receivers.NetworkConnectivityReceiver;
import app.utils.AppSettings;
import app.utils.FacebookSdk;
import app.utils.FirebaseAnalytics;
import app.utils.RuntimeCounter;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import d.gi3.Gi3;
import d.net.Networks;
import d.sp.SimpleContract;
import d.sp.utils.Strings;
import d.wls.CommandHandler;
import d.wls.IntentExecutorService;
import d.wls.NotifService;
import d.wls.ToastsService;
import d.wls.WakeLockService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;

public final class RadioChannelPlayerService extends WakeLockService {
    /**
     * Prefix of each ACTION_ and EXTRA_ key below, and a path segment of IntentBuilder's
     * DUMMY_URI, so these keys stay distinct from other components' keys.
     */
    private static final String CLASSNAME = RadioChannelPlayerService.class.getName();

    /**
     * Key that getBundleValue answers with the running player's state Bundle, or null when no
     * unfinished player exists.
     */
    public static final String ID_PLAYER_STATE = "PLAYER_STATE";

    /**
     * Key that getIntValue answers with the player's audio session id, or -1 when there is no
     * unfinished player.
     */
    public static final String ID_AUDIO_SESSION_ID = "AUDIO_SESSION_ID";
    /**
     * Commands recognised by handleCommand; any other action is left to WakeLockService.
     */
    public static final String ACTION_PLAY = CLASSNAME + ".PLAY";
    public static final String ACTION_PAUSE = CLASSNAME + ".PAUSE";
    public static final String ACTION_UPDATE_STOP_TIME = CLASSNAME + ".UPDATE_STOP_TIME";
    public static final String ACTION_RESUME_LAST_PLAY = CLASSNAME + ".RESUME_LAST_PLAY";
    /**
     * CHANNEL_ID and STOP_TIME are read from command intents; they and the other keys also name
     * the entries of the state Bundle built by obtainState.
     */
    public static final String EXTRA_CHANNEL_ID = CLASSNAME + ".CHANNEL_ID";
    public static final String EXTRA_STOP_TIME = CLASSNAME + ".STOP_TIME";
    public static final String EXTRA_BACKUP_MEDIA_URI = CLASSNAME + ".BACKUP_MEDIA_URI";
    public static final String EXTRA_AUDIO_SESSION_ID = CLASSNAME + ".AUDIO_SESSION_ID";
    public static final String EXTRA_CHANNEL_DISPLAY_NAME = CLASSNAME + ".CHANNEL_DISPLAY_NAME";
    public static final String EXTRA_RADIO_TITLE = CLASSNAME + ".RADIO_TITLE";
    public static final String EXTRA_RADIO_STATE = CLASSNAME + ".RADIO_STATE";
    public static final String EXTRA_LOGO_URI = CLASSNAME + ".LOGO_URI";

    /**
     * The what of the message sent by notifyPlayerStateChanged; its data is the obtainState
     * Bundle.
     */
    public static final int MSG_PLAYER_STATE_CHANGE = 0;

    /**
     * Priority passed when creating each Equalizer, BassBoost and Virtualizer; Integer.MAX_VALUE
     * is the highest claim an effect can make on its session.
     */
    public static final int AUDIO_EFFECTS_PRIORITY = Integer.MAX_VALUE;

    /**
     * Player kind codes; PLAYER_RADIO is written as a path segment into the data URI of play
     * intents.
     */
    public static final int PLAYER_UNKNOWN = -1;
    public static final int PLAYER_RADIO = 0;


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //  Notification Channel
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static final String NOTIFICATION_CHANNEL_UUID = "7434185c-1bd2-4a49-80eb-2b97b2b16657";


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //  Phone and Network event listeners - START
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private PhoneStateListener phoneStateListener;
    /**
     * Both call listeners are created in onCreate and dropped in onDestroy; they stay null when a
     * needed permission is missing.
     */
    private BroadcastReceiver outgoingCallReceiver;
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //  Phone and Network event listeners - END
    ///////////////////////////////////////////////////////////////////////////////////////////////


    private Future<?> radioChannelPlayerFuture;
    /**
     * The worker and the Future that submitCommand returned for it are written only by startPlayer
     * and stopPlayer under the instance lock; other readers copy the worker field into a local
     * once before using it.
     */
    private RadioChannelPlayer radioChannelPlayer;


    @Override
    public void onCreate() {
        super.onCreate();
        // Called once per service instance; it returns early if the listener already exists.
        setupPhoneStateListeners();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, goes straight to the base class without touching
        // the player.
        if (intent == null) return super.onStartCommand(intent, flags, startId);
        // Handled commands return START_NOT_STICKY, so the system won't recreate the service with
        // a null intent after killing it; unhandled ones take the base class's result.
        if (handleCommand(intent, flags, startId)) {
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Swiping the app away forgets the remembered region.
        AppSettings.setUserLastWorkingRadioRegionId(this, -1L);
        // A resource flag decides whether playback ends with the task; if so, a pause command is
        // sent, so the stop goes through handleCommand like any other pause.
        if (getResources().getBoolean(R.bool.service__radio_channel_player__stop_with_task)) {
            IntentBuilder.newPauser(this).start();
        }
    }

    @Override
    public void onDestroy() {
        releasePhoneStateListeners();
        // A player that has ended by itself offline keeps the last stream id it left for the network's return,
        // which stopPlayer would clear.
        final long lastPlayingStreamId = (radioChannelPlayerFuture != null && radioChannelPlayerFuture.isDone()
                && !Networks.isNetworkAvailable(this)) ? AppSettings.getUserLastPlayingStreamId(this) : -1;
        stopPlayer();
        if (lastPlayingStreamId != -1) AppSettings.setUserLastPlayingStreamId(this, lastPlayingStreamId);
        stopForeground(true);
        // The connectivity receiver stays enabled only while a channel id is remembered for
        // resuming; with none, it is disabled without killing the app.
        if (AppSettings.getUserLastPlayingStreamId(this) == -1) {
            getPackageManager().setComponentEnabledSetting(new ComponentName(this, NetworkConnectivityReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
        AppSettings.setUserLastAppUseNowAndUpdateReminder(this);
        super.onDestroy();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //  Bundle and Primitive Values
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected Bundle getBundleValue(String id) {
        // Null covers both "never started" and "already finished", so callers can treat null as
        // idle.
        if (ID_PLAYER_STATE.equals(id)) {
            final RadioChannelPlayer player = radioChannelPlayer;
            return (player != null && !player.isFinished())
                ? player.obtainState()
                : null;
        }

        return super.getBundleValue(id);
    }

    @Override
    protected int getIntValue(String id) {
        // -1 both without a live player and before the renderer has reported a session.
        if (ID_AUDIO_SESSION_ID.equals(id)) {
            final RadioChannelPlayer player = radioChannelPlayer;
            return (player != null && !player.isFinished())
                ? player.getAudioSessionId()
                : -1;
        }

        return super.getIntValue(id);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //  Commands and Intents
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private boolean handleCommand(Intent intent, int flags, int startId) {
        // Every command, handled or not, counts as app use and refreshes the reminder.
        AppSettings.setUserLastAppUseNowAndUpdateReminder(this);

        final String intentAction = intent.getAction();
        if (ACTION_PLAY.equals(intentAction)) {
            // During a ringing or active call the play request is consumed and dropped.
            if (!isOkToStartPlayer()) return true;
            final Bundle currentPlayerState = getBundleValue(ID_PLAYER_STATE);
            // A PLAY for the channel already playing is ignored rather than restarting the stream:
            // if channel 7 is playing, a request for 7 returns here, while a request for 8 falls
            // through to stop and restart. A request without a channel id (-1) restarts in every
            // case.
            if (currentPlayerState != null) {
                final long requestedChannelId = intent.getLongExtra(EXTRA_CHANNEL_ID, -1);
                if (requestedChannelId != -1) {
                    final long playingChannelId = currentPlayerState.getLong(EXTRA_CHANNEL_ID, -1);
                    if (requestedChannelId == playingChannelId) return true;
                }
            }

            // stopPlayer must run first, because startPlayer does nothing while the previous
            // Future is still running.
            stopPlayer();
            startPlayer(intent);
            return true;
        }

        if (ACTION_PAUSE.equals(intentAction)) {
            stopPlayer();
            // After stopping, the PendingIntents attached to the pause intent are sent;
            // startForeground attaches one that posts the stopped notification.
            IntentBuilder.sendPostPendingIntents(intent);
            return true;
        }

        if (ACTION_UPDATE_STOP_TIME.equals(intentAction)) {
            final RadioChannelPlayer player = radioChannelPlayer;
            // Without a player the update is dropped, since the timer lives in the player's own
            // intent.
            if (player != null) {
                // A missing stop time reads as 0 and, like any time already past, removes the
                // timer. A future time is written into the running player's intent, where run's
                // wait loop reads it on its next 100 ms check.
                final long stopTime = intent.getLongExtra(EXTRA_STOP_TIME, 0);
                if (stopTime >= System.currentTimeMillis()) player.getIntent().putExtra(EXTRA_STOP_TIME, stopTime);
                else player.getIntent().removeExtra(EXTRA_STOP_TIME);
                // Clients hear of the change at once, so a displayed timer follows it.
                player.notifyPlayerStateChanged();
            }
            return true;
        }

        if (ACTION_RESUME_LAST_PLAY.equals(intentAction)) {
            if (!isOkToStartPlayer()) return true;
            // -1 means there is nothing to resume, as after stopPlayer.
            final long streamId = AppSettings.getUserLastPlayingStreamId(this);
            if (streamId != -1) {
                // The saved id is replayed as a channel id through a fresh PLAY command, so it
                // passes the same call check and the stop/start path.
                IntentBuilder.newChannelPlayer(RadioChannelPlayerService.this, streamId).start();
            }
            return true;
        }

        // False leaves the intent to WakeLockService's own handling.
        return false;
    }


    /**
     * True when no call is ringing or active, or when the call state can't be read.
     */
    private boolean isOkToStartPlayer() {
        if (checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission the call state can't be checked, so playing is allowed.
            Log.i("RUY::ui8#46-4.5.3", "#isOkToStartPlayer() >> READ_PHONE_STATE permission is not granted");
            return true;
        }

        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        final boolean okToStart = (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE);
        Log.i("RUY::ui8#46-4.5.3", "#isOkToStartPlayer() >> " + okToStart);
        return okToStart;
    }


    private void setupPhoneStateListeners() {
        // Both permissions are required; if either is missing no listener is set, and calls won't
        // stop playback.
        for (String permission : new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS }) {
            if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                Log.i("RUY::ui8#46-4.5.3", "#setupPhoneStateListeners() >> permission is not granted: " + permission);
                return;
            }
        }

        // Keeps a repeated setup from registering duplicate listeners.
        if (phoneStateListener != null) return;

        // Shared by the call-state listener and the outgoing-call receiver, which can both fire
        // for the same call.
        final Runnable finishTask = new Runnable() {
            final long MIN_CALL_PERIOD = 100;
            long lastCalled;

            @Override
            public void run() {
                // Calls within 100 ms of the last run are dropped, so the pair of events for one
                // call stops the player once. For example, a run at t=1000 goes ahead, one at
                // t=1050 is skipped and one at t=1100 runs.
                if (System.currentTimeMillis() - this.lastCalled < MIN_CALL_PERIOD) return;
                this.lastCalled = System.currentTimeMillis();

                final RadioChannelPlayer player = radioChannelPlayer;
                if (player != null && !player.isFinished()) {
                    final Bundle playerState = (player != null)
                            ? player.obtainState()
                            : null;
                    // The channel id is read before stopping, because stopPlayer lets the worker
                    // go.
                    final long channelId = (playerState != null ? playerState.getLong(EXTRA_CHANNEL_ID, -1) : -1);
                    stopPlayer();
                    // Saved after stopPlayer, which resets the saved id to -1; in the other order
                    // the id would be lost and ACTION_RESUME_LAST_PLAY could not restart the
                    // channel after the call.
                    AppSettings.setUserLastPlayingStreamId(getContext(), channelId);
                }
            }
        };

        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                Log.d("RUY::ui8#46-4.5.3", "#onCallStateChanged() >> state=" + state + " incomingNumber=" + incomingNumber);

                // Ringing, as well as an answered or dialled call, stops playback; a return to
                // idle does nothing here, so playback does not restart by itself.
                if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    finishTask.run();
                }
            }
        };

        ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // register broadcast receiver for outgoing calls
        outgoingCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("RUY::ui8#46-4.5.3", "#setupPhoneStateListeners() >> received broadcast: " + intent);

                if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
                    finishTask.run();
                }
            }
        };
        // Unregistered in releasePhoneStateListeners.
        registerReceiver(outgoingCallReceiver, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
    }

    private void releasePhoneStateListeners() {
        // LISTEN_NONE ends call-state updates; the fields are nulled so a later setup can register
        // again.
        if (phoneStateListener != null) {
            ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
        }

        if (outgoingCallReceiver != null) {
            unregisterReceiver(outgoingCallReceiver);
            outgoingCallReceiver = null;
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //  Player and its helpers
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private synchronized void startPlayer(Intent intent) {
        // Does nothing while a previous worker is still running. The new player is assigned to the
        // field before it is submitted, so state queries can see it as soon as it runs.
        if (radioChannelPlayerFuture != null && !radioChannelPlayerFuture.isDone()) return;
        radioChannelPlayerFuture = submitCommand(radioChannelPlayer = new RadioChannelPlayer(intent));
    }

    private synchronized void stopPlayer() {
        // With no player ever started, the saved stream id is left unchanged.
        if (radioChannelPlayerFuture == null) return;
        radioChannelPlayerFuture.cancel(true);
        // The player is cancelled itself before it is let go, as cancel(true) only interrupts its
        // thread. The future and player are then cleared when the future is done, which
        // cancel(true) makes it at once.
        if (radioChannelPlayer != null) {
            radioChannelPlayer.cancel();
        }
        if (radioChannelPlayerFuture.isDone()) {
            radioChannelPlayerFuture = null;
            radioChannelPlayer = null;
        }
        // Each stop that had a player clears the resume id; callers that want to keep it write it
        // back afterwards, as onDestroy and the call listener do.
        AppSettings.setUserLastPlayingStreamId(this, -1);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //  Player and its helpers - CLASSES
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private final class RadioChannelPlayer extends CommandHandler {
        /**
         * Shadows the service's CLASSNAME with this inner class's name; the replacement audio
         * renderer builds its own tag from it.
         */
        private final String CLASSNAME = getClass().getName();

        /**
         * Channel to play, taken from EXTRA_CHANNEL_ID; -1 if the intent carried none.
         */
        private final long channelId;
        /**
         * Measures time spent playing: it resumes on PLAYING and pauses on every other state, and
         * run reads it for the listen-time events.
         */
        private final RuntimeCounter runtimeCounter;
        /**
         * Set by the replacement audio renderer when ExoPlayer hands it a session, and reset to -1
         * when that renderer is disabled.
         */
        private int audioSessionId = -1;
        /**
         * Filled by queryData from the channel row and its region's row, then shown in the
         * notification.
         */
        private String channelDisplayName;
        private String channelImageUri;
        private String regionDisplayName;
        /**
         * Obtained at the start of run; updateAllRadioChannelPlayerAppWidgets uses it, so it must
         * not be called before run sets it.
         */
        private AppWidgetManager appWidgetManager;
        /**
         * Notification large icon. It starts as the launcher icon and is replaced by a copy of the
         * channel logo when the image request succeeds; the image callback writes it on the
         * delivering thread and the worker reads it.
         */
        private final AtomicReference<Bitmap> bmpLargeIcon = new AtomicReference<>();
        /**
         * Pending logo request; closed when its result arrives and again in run's finally block.
         */
        private DataSource<CloseableReference<CloseableImage>> frescoDataSource;

        // Player
        private RadioState radioState;
        /**
         * Stream now being tried; its id is reported when it fails.
         */
        private RadioChannelsUpdaterService.Streaming currentRadioStream;
        /**
         * Streams still to try, in item order; playNextUrl removes each one as it starts it, so
         * the list shrinks with every failover.
         */
        private List<RadioChannelsUpdaterService.Streaming> radioStreams;
        /**
         * Created and released on the main thread through onApplicationThread.
         */
        private SimpleExoPlayer exoPlayer;

        // Phone and Network event listeners - START
        private PhoneStateListener phoneStateListener;
        // Phone and Network event listeners - END

        private String radioTitle;

        /**
         * Becomes true once the last_played update touches a row, so that update is written once
         * per player.
         */
        private boolean alreadyUpdatedLastPlayed = false;
        /**
         * The user's play count is raised once per player, on its first PLAYING.
         */
        private boolean alreadyIncrementedUserChannelPlayedCount = false;

        // Broadcast message(s)
        private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On the stream-type-changed broadcast, the player's audio attributes are rebuilt
                // from the current setting.
                if ("e18b3c55-6dd1-4d89-8349-47787b000567.stream_type_changed".equals(intent.getAction())) {
                    updateStreamType();
                }
            }
        };

        // region [Constructor(s)]
        public RadioChannelPlayer(Intent intent) {
            super(intent);
            channelId = intent.getLongExtra(EXTRA_CHANNEL_ID, -1);
            runtimeCounter = new RuntimeCounter();
        }
        // endregion [Constructor(s)]

        @Override
        public void run() {
            // Without a channel row or any stream URL row, the player reports an error and ends
            // here, before the receiver, notification and widgets are set up, so the finally
            // cleanup below does not run in this case.
            if (!queryData()) {
                radioState = RadioState.RADIO_STATE_ERROR;
                notifyPlayerStateChanged();
                return;
            }

            if (channelId != -1) {
                // Once a channel id is known, a play-count increment is started through
                // RadioWebService.
                RadioWebService.IntentBuilder.newStreamPlayIncrementer(getContext(), channelId).start();
            }
            appWidgetManager = AppWidgetManager.getInstance(getContext());

            try {
                // Registered first inside the try block, matching the unregister in finally.
                Gi3.registerReceiver(getContext(), messageReceiver, new IntentFilter("e18b3c55-6dd1-4d89-8349-47787b000567.stream_type_changed"));

                // True shows the channel name as the notification ticker.
                startForeground(true);
                // The logo loads asynchronously; when it arrives, the notification is rebuilt with
                // it.
                fetchLogo();
                updateAllRadioChannelPlayerAppWidgets();

                // If no stream could be started, the wait loop is skipped and cleanup runs at
                // once.
                if (playNextUrl()) {
                    // Wait until cancelled or until the stop time is reached.
                    while (!isInterrupted() && !isFinished() && !isCancelled()) {
                        // Long.MAX_VALUE when no timer is set, so the loop runs until the player
                        // is cancelled; ACTION_UPDATE_STOP_TIME can change this value while the
                        // loop runs. For example, a stop time 30 minutes ahead keeps the loop
                        // sleeping in 100 ms steps for about 18000 rounds.
                        final long stopTime = getIntent().getLongExtra(EXTRA_STOP_TIME, Long.MAX_VALUE);
                        if (stopTime > System.currentTimeMillis()) {
                            try {
                                Thread.sleep(100);
                            }
                            catch (InterruptedException ex) {
                                Log.e("RUY::ui8#46-4.5.3", ex.getMessage(), ex);
                                // An interrupt, such as the one from stopPlayer's cancel(true),
                                // ends the wait.
                                break;
                            }
                        }
                        else {
                            break;
                        }
                    }
                }

                try {
                    // The player is released on the main thread; any failure is logged so that
                    // cleanup still runs.
                    onApplicationThread(exoPlayer::release);
                }
                catch (Throwable ex) {
                    Log.e("RUY::ui8#46-4.5.3", ex.getMessage(), ex);
                }

                // Pausing first adds the current playing stretch to the count. At most one event
                // is sent per session: 180000 ms (3 minutes) or more takes the first branch, and
                // 60000 ms up to just under 3 minutes takes the second. Each event is sent only
                // while its last-sent time is 0 or less.
                final long listenTime = runtimeCounter.pause().count();
                if (listenTime >= 60 * 1000 * 3) {
                    if (AppSettings.Firebase.getEventUserListenedToRadioForThreePlusMinutesLastSent(getContext()) <= 0) {
                        FirebaseAnalytics.Event.USER_LISTENED_TO_RADIO_FOR_THREE_PLUS_MINUTES.send(getContext(), "station_name", channelDisplayName);
                        AppSettings.Firebase.setEventUserListenedToRadioForThreePlusMinutesLastSent(getContext(), System.currentTimeMillis());
                    }
                }
                else if (listenTime >= 60 * 1000) {
                    if (AppSettings.Firebase.getEventUserListenedToRadioForOnePlusMinutesLastSent(getContext()) <= 0) {
                        FirebaseAnalytics.Event.USER_LISTENED_TO_RADIO_FOR_ONE_PLUS_MINUTES.send(getContext(), "station_name", channelDisplayName);
                        FacebookSdk.OneTimeEvent.USER_LISTENED_TO_RADIO_FOR_ONE_PLUS_MINUTES.send(getContext());
                        AppSettings.Firebase.setEventUserListenedToRadioForOnePlusMinutesLastSent(getContext(), System.currentTimeMillis());
                    }
                }
            }
            finally {
                // Runs on every exit after the receiver is registered, including errors and
                // cancellation; the STOPPED state and the widget refresh come after finish().
                unregisterReceiver(messageReceiver);
                finish();
                radioState = RadioState.RADIO_STATE_STOPPED;
                stopForeground(true);
                updateAllRadioChannelPlayerAppWidgets();

                //  Clean-ups
                if (bmpLargeIcon.get() != null) {
                    bmpLargeIcon.get().recycle();
                }
                if (frescoDataSource != null) {
                    frescoDataSource.close();
                }

                // A final message lets clients see the STOPPED state.
                notifyPlayerStateChanged();
            }
        }

        private void updateAllRadioChannelPlayerAppWidgets() {
            // Asks the widget updater service to refresh every placed instance of the player
            // widget provider.
            RadioChannelPlayerAppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(getContext(),
                    appWidgetManager.getAppWidgetIds(new ComponentName(getContext(), RadioChannelPlayerAppWidgetProvider.class))).start();
        }


        /**
         * @return True, if succeeded.
         */
        private boolean queryData() {
            // First query: the channel row joined with its region's display name, through the
            // provider's raw-SQL mode. The text is built by Strings.join with the channel id
            // inlined as a number, and LIMIT 1 keeps a single row.
            Cursor cursor = getContentResolver().query(
                    SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class).buildUpon().
                            appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", SimpleContract.TRUE_AS_STRING).
                            build(),
                    null,
                    Strings.join("SELECT", "radio_channels.*", ',', "regions.display_name", "AS", "__region_display_name",
                            "FROM", "radio_channels",
                            "INNER", "JOIN", "regions",
                            "ON", "radio_channels.channel_id", '=', channelId,
                            "AND", "radio_channels.region_id", '=', "regions" + '.' + "_id",
                            "LIMIT", 1),
                    null,
                    null);
            try {
                // A missing channel row fails the whole load.
                if (cursor != null && cursor.moveToFirst()) {
                    channelDisplayName = cursor.getString(cursor.getColumnIndex("display_name"));
                    channelImageUri = cursor.getString(cursor.getColumnIndex("logo_uri"));
                    regionDisplayName = cursor.getString(cursor.getColumnIndex("__region_display_name"));
                }
                else {
                    return false;
                }
            }
            finally {
                if (cursor != null) cursor.close();
            }

            // Second query: the channel's stream URLs, ordered by item_order, so failover follows
            // that order.
            cursor = getContentResolver().query(
                    SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.ChannelUrls.class),
                    new String[] {
                            "id",
                            "url",
                            "type"
                    },
                    Strings.join("channel_id", '=', channelId),
                    null,
                    "item_order");
            try {
                // With no URL rows the method falls through to return false. With rows it returns
                // true even if every URL was empty or every playlist yielded nothing, which leaves
                // radioStreams empty and makes playNextUrl fail.
                if (cursor != null && cursor.moveToFirst()) {
                    radioStreams = new ArrayList<>();
                    do {
                        final String chUrl = cursor.getString(cursor.getColumnIndex("url"));
                        // In a do-while, continue still evaluates moveToNext, so an empty URL is
                        // skipped without ending the loop.
                        if (TextUtils.isEmpty(chUrl)) continue;
                        final long streamId = cursor.getLong(cursor.getColumnIndex("id"));
                        final String chUrlType = cursor.getString(cursor.getColumnIndex("type"));

                        // Playlist files are downloaded and expanded into their stream URLs.
                        if ("audio/x-scpls".equals(chUrlType) || chUrl.toLowerCase(Locale.getDefault()).endsWith(".pls")) {
                            // The download runs on the worker thread; a failed download adds no
                            // streams for this row.
                            for (String streamUrl : downloadAndParsePlsOrM3u8File(chUrl)) {
                                RadioChannelsUpdaterService.Streaming streaming = new RadioChannelsUpdaterService.Streaming();
                                streaming.stream_id = streamId;
                                streaming.url = streamUrl;
                                streaming.type = chUrlType;
                                radioStreams.add(streaming);
                            }
                        }
                        else {
                            RadioChannelsUpdaterService.Streaming streaming = new RadioChannelsUpdaterService.Streaming();
                            streaming.stream_id = streamId;
                            streaming.url = chUrl;
                            streaming.type = chUrlType;
                            radioStreams.add(streaming);
                        }
                    } while (cursor.moveToNext());

                    return true;
                }
            }
            finally {
                if (cursor != null) cursor.close();
            }

            return false;
        }

        private boolean playNextUrl() {
            // Takes the first remaining stream and removes it from the list, so each call moves
            // one step down. With [A, B], the first call plays A and leaves [B], an error plays B,
            // and a third call finds the list empty and returns false.
            final Iterator<RadioChannelsUpdaterService.Streaming> it = (radioStreams != null) ? radioStreams.iterator() : null;
            try {
                currentRadioStream = (it != null && it.hasNext()) ? it.next() : null;
                final String nextUrl;
                if (currentRadioStream != null) {
                    radioStreams.remove(currentRadioStream);
                    nextUrl = currentRadioStream.url;
                }
                else {
                    nextUrl = null;
                }

                if (!TextUtils.isEmpty(nextUrl)) {
                    // The resume id is cleared while a new stream connects; reaching PLAYING saves
                    // it again.
                    AppSettings.setUserLastPlayingStreamId(RadioChannelPlayerService.this.getContext(), -1);
                    // An existing player is released first; a failed release is logged and a new
                    // player is made anyway.
                    if (exoPlayer != null) {
                        try {
                            onApplicationThread(exoPlayer::release);
                            exoPlayer = null;
                        }
                        catch (Throwable ex) {
                            Log.e("RUY::ui8#46-4.5.3", ex.getMessage(), ex);
                        }
                    }
                    final String type = currentRadioStream != null ? currentRadioStream.type : null;
                    // Built on the main thread; this call waits until the build is done, so
                    // exoPlayer is set when it returns.
                    onApplicationThread(() -> makeNewExoPlayer(nextUrl, type));
                    return true;
                }
                else {
                    return false;
                }
            }
            catch (Throwable ex) {
                // Any failure here, including one from building the player, shows a short "channel
                // not available" toast and counts as having no next stream.
                Log.e("RUY::ui8#46-4.5.3", ex.getMessage(), ex);
                ToastsService.startToShowShortToast(getContext(), R.string.msg__channel_not_available);
                return false;
            }
        }

        /**
         * Runs a use of the player on its application thread, the main one, which ExoPlayer 2.14 takes calls on
         * alone, and waits for it: the player's events come on that thread too
         */
        private void onApplicationThread(Runnable use) throws ExecutionException {
            // On the main thread, as when a player error reaches playNextUrl through
            // radioStateChanged, the code runs inline, because posting it and then waiting would
            // block the very thread that has to run it.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                use.run();
                return;
            }
            final FutureTask<Void> task = new FutureTask<>(use, null);
            new Handler(Looper.getMainLooper()).post(task);
            boolean interrupted = false;
            // Interrupts during the wait are recorded but not acted on, so the worker does not
            // move on before the main thread is done with the player. The flag is set again
            // afterwards so that run's wait loop still sees it.
            while (true) {
                try {
                    task.get();
                    break;
                }
                catch (InterruptedException ex) {
                    interrupted = true;
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
        }

        private void makeNewExoPlayer(String url, String type) {
            Log.d("RUY::ui8#46-4.5.3", "Making new ExoPlayer for: " + url + " | type=" + type);

            // Player
            exoPlayer = new SimpleExoPlayer.Builder(getContext(), new DefaultRenderersFactory(getContext()) {
                @Override
                protected void buildAudioRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, AudioSink audioSink, Handler eventHandler, AudioRendererEventListener eventListener, ArrayList<Renderer> out) {
                    // The default audio renderers are built first; then the first
                    // MediaCodecAudioRenderer is swapped for a subclass placed at the head of the
                    // list.
                    super.buildAudioRenderers(context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback, audioSink, eventHandler, eventListener, out);
                    Log.i("RUY::ui8#46-4.5.3", "#buildAudioRenderers()");
                    MediaCodecAudioRenderer mediaCodecAudioRenderer = null;
                    for (Renderer item : out) {
                        if (item instanceof MediaCodecAudioRenderer) {
                            mediaCodecAudioRenderer = (MediaCodecAudioRenderer)item;
                            break;
                        }
                    }
                    if (mediaCodecAudioRenderer != null) {
                        out.remove(mediaCodecAudioRenderer);
                    }
                    // The replacement uses MediaCodecSelector.DEFAULT instead of the selector
                    // passed in, and keeps the same fallback flag, handler, listener and sink.
                    out.add(0, new MediaCodecAudioRenderer(context, MediaCodecSelector.DEFAULT, enableDecoderFallback, eventHandler,
                            eventListener, audioSink) {

                        private final String CLASSNAME = RadioChannelPlayer.this.CLASSNAME + "$MediaCodecAudioRenderer";
                        private final boolean audioEffectsEnabled;
                        private Equalizer equalizer;
                        private BassBoost bassBoost;
                        private Virtualizer virtualizer;

                        {
                            // Read once per renderer, so a change to the setting takes effect with
                            // the next player.
                            audioEffectsEnabled = AppSettings.Features.areAudioEffectsEnabled(RadioChannelPlayerService.this.getContext());
                        }

                        @Override
                        public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
                            // The base renderer handles every message first; only audio session id
                            // messages are acted on here.
                            super.handleMessage(messageType, message);
                            if (messageType != MSG_SET_AUDIO_SESSION_ID) return;
                            final int audioSessionId = (Integer)message;
                            Log.i("RUY::ui8#46-4.5.3", "#onAudioSessionId() >> " + audioSessionId);
                            RadioChannelPlayer.this.audioSessionId = audioSessionId;

                            // A new session gets fresh effects: the old ones are released, then
                            // the equalizer, bass boost and virtualizer are created on the new
                            // session.
                            if (audioEffectsEnabled) {
                                releaseAudioEffects();
                                setupEqualizer(audioSessionId);
                                setupBassBoost(audioSessionId);
                                setupVirtualizer(audioSessionId);
                            }
                        }

                        @Override
                        protected void onDisabled() {
                            Log.i("RUY::ui8#46-4.5.3", "#onDisabled()");
                            // Disabling clears the session id and releases the effects before the
                            // base renderer is disabled.
                            RadioChannelPlayer.this.audioSessionId = -1;

                            if (audioEffectsEnabled) {
                                releaseAudioEffects();
                            }

                            super.onDisabled();
                        }

                        private void setupEqualizer(int audioSessionId) {
                            equalizer = new Equalizer(AUDIO_EFFECTS_PRIORITY, audioSessionId);

                            // Initializes the Equalizer to the current settings.
                            Equalizer.Settings equalizerSettings = AudioEffectsProvider.querySettings(RadioChannelPlayerService.this.getContext(), AudioEffectsProvider.AudioEffects.TYPE_EQUALIZER);
                            // Settings saved in the audio effects provider are applied when
                            // present; a failure to apply them is logged and the effect is still
                            // enabled with its defaults.
                            if (equalizerSettings != null) {
                                try {
                                    equalizer.setProperties(equalizerSettings);
                                }
                                catch (Throwable ex) {
                                    Log.e("RUY::ui8#46-4.5.3", ex.getMessage(), ex);
                                }
                            }

                            // Enabling the Equalizer.
                            equalizer.setEnabled(true);
                        }

                        private void setupBassBoost(int audioSessionId) {
                            bassBoost = new BassBoost(AUDIO_EFFECTS_PRIORITY, audioSessionId);

                            // Initializes the BassBoost to the current settings.
                            BassBoost.Settings bassBoostSettings = AudioEffectsProvider.querySettings(RadioChannelPlayerService.this.getContext(), AudioEffectsProvider.AudioEffects.TYPE_BASS_BOOST);
                            // Same steps as the equalizer, for bass boost settings.
                            if (bassBoostSettings != null) {
                                try {
                                    bassBoost.setProperties(bassBoostSettings);
                                }
                                catch (Throwable ex) {
                                    Log.e("RUY::ui8#46-4.5.3", ex.getMessage(), ex);
                                }
                            }

                            // Enabling the BassBoost.
                            bassBoost.setEnabled(true);
                        }

                        private void setupVirtualizer(int audioSessionId) {
                            virtualizer = new Virtualizer(AUDIO_EFFECTS_PRIORITY, audioSessionId);

                            // Initializes the Virtualizer to the current settings.
                            Virtualizer.Settings virtualizerSettings = AudioEffectsProvider.querySettings(RadioChannelPlayerService.this.getContext(), AudioEffectsProvider.AudioEffects.TYPE_VIRTUALIZER);
                            // Same steps as the equalizer, for virtualizer settings.
                            if (virtualizerSettings != null) {
                                try {
                                    virtualizer.setProperties(virtualizerSettings);
                                }
                                catch (Throwable ex) {
                                    Log.e("RUY::ui8#46-4.5.3", ex.getMessage(), ex);
                                }
                            }

                            // Enabling the Virtualizer.
                            virtualizer.setEnabled(true);
                        }

                        private void releaseAudioEffects() {
                            // Effects not yet created are null and skipped; the fields keep the
                            // released objects until the next setup replaces them.
                            for (AudioEffect audioEffect : new AudioEffect[]{equalizer, bassBoost, virtualizer}) {
                                if (audioEffect != null) {
                                    audioEffect.release();
                                }
                            }
                        }
                    });
                }
            }).build();

            // These callbacks arrive on the main thread and feed radioStateChanged, which ignores
            // repeated states.
            exoPlayer.addListener(new Player.EventListener() {
                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // Any playback error leads to ERROR, which reports the stream and moves on to
                    // the next URL.
                    radioStateChanged(RadioState.RADIO_STATE_ERROR);
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // IDLE and ENDED both map to STOPPED; playWhenReady is not read, so READY
                    // counts as PLAYING in every case.
                    switch (playbackState) {
                        case SimpleExoPlayer.STATE_IDLE:
                            radioStateChanged(RadioState.RADIO_STATE_STOPPED);
                            break;
                        case SimpleExoPlayer.STATE_BUFFERING:
                            radioStateChanged(RadioState.RADIO_STATE_BUFFERING);
                            break;
                        case SimpleExoPlayer.STATE_READY:
                            radioStateChanged(RadioState.RADIO_STATE_PLAYING);
                            break;
                        case SimpleExoPlayer.STATE_ENDED:
                            radioStateChanged(RadioState.RADIO_STATE_STOPPED);
                            break;
                    }
                }
            });

            // Audio attributes are taken from the current stream-type setting before playback
            // starts.
            updateStreamType();

            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            String userAgent = Util.getUserAgent(RadioChannelPlayerService.this.getContext(), RadioChannelPlayerService.this.getString(R.string.app_name));
            HttpDataSource.BaseFactory dataSourceFactory;
            // Below Lollipop, HTTP goes through OkHttp; from Lollipop on, the platform HTTP stack
            // is used with 30 s connect and read timeouts and with redirects between http and
            // https allowed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                dataSourceFactory = new OkHttpDataSourceFactory(new OkHttpClient(), userAgent, bandwidthMeter);
            }
            else {
                dataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, null, 30 * 1000, 30 * 1000, true);
            }

            // Wraps the HTTP factory so that file, asset and content URIs are opened as well.
            DefaultDataSourceFactory mediaDataSourceFactory = new DefaultDataSourceFactory(RadioChannelPlayerService.this.getContext(), bandwidthMeter, dataSourceFactory);
            Uri mediaUri = Uri.parse(url);

            BaseMediaSource mediaSource;
            // Only a type of "HLS", in any letter case, uses the HLS source; other types are read
            // as progressive streams with the default extractors.
            if ("HLS".equalsIgnoreCase(Strings.toString(type, true))) {
                mediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(mediaUri);
            }
            else {
                // This is the MediaSource representing the media to be played.
                mediaSource = new ProgressiveMediaSource.Factory(mediaDataSourceFactory,
                        new DefaultExtractorsFactory()).createMediaSource(mediaUri);
            }

            // Prepare the player with the source.
            exoPlayer.setPlayWhenReady(true);
            // Since setPlayWhenReady(true) comes before prepare, playback starts as soon as enough
            // data is buffered.
            exoPlayer.prepare(mediaSource);
        }

        /**
         * Downloads a playlist and returns the stream URLs it lists, in file order; any download
         * failure gives an empty list.
         */
        private List<String> downloadAndParsePlsOrM3u8File(String mediaFileUrl) {
            final List<String> resourceUrls = new ArrayList<>();

            StringBuilder file = new StringBuilder();
            try {
                final HttpURLConnection httpConnection = Networks.openHttpConnection(mediaFileUrl);
                httpConnection.connect();
                try {
                    // Reads in 8 KiB chunks and stops on cancellation or once the total reaches 10
                    // KiB. For example, 8192 bytes after the first chunk is under 10240, so a
                    // second chunk is read, making 16384 bytes before the loop breaks.
                    byte[] bytes = new byte[8 * 1024];
                    int totalRead = 0;
                    int read;
                    InputStream is = httpConnection.getInputStream();
                    while ((read = is.read(bytes)) >= 0) {
                        if (isInterrupted() || isFinished() || isCancelled()) {
                            break;
                        }
                        if (read == 0) continue;
                        file.append(new String(bytes, 0, read));
                        totalRead += read;
                        // Only the first 10 KiB of the file are read.
                        if (totalRead >= 10 * 1024) {
                            break;
                        }
                    }
                }
                finally {
                    httpConnection.disconnect();
                }
            }
            catch (Throwable ex) {
                Log.e("RUY::ui8#46-4.5.3", ex.getMessage(), ex);
                return resourceUrls;
            }
            // Splitting on runs of CR and LF drops blank lines; lines starting with #, such as M3U
            // tags, are skipped.
            final String[] fileContentsLines = file.toString().split("[\r\n]+");
            Uri mediaFileUri = null;
            for (String line : fileContentsLines) {
                line = line.trim();
                if (line.startsWith("#")) continue;

                ///////////////////////////////////////////////////////////////////////////////////
                //  Find URLs
                ///////////////////////////////////////////////////////////////////////////////////

                if (line.matches("^File[0-9]+=https?://.+?$")) {
                    resourceUrls.add(line.split("=", 2)[1]);
                    continue;
                }

                // A whole line holding an http or https URL, as in an M3U list.
                if (line.matches("https?://.+?$")) {
                    resourceUrls.add(line);
                    continue;
                }

                // A bare file name is resolved against the playlist's own folder. A PLS section
                // header ("[playlist]") and its key=value lines (Title1, Length1, Version...) are none.
                if (line.matches("[^\\\\/?%*:|\"<>=\\[\\]]+")) {
                    if (mediaFileUri == null) {
                        try {
                            mediaFileUri = Uri.parse(mediaFileUrl);
                            Uri.Builder mediaFileUriBaseBuilder = new Uri.Builder().
                                    scheme(mediaFileUri.getScheme()).
                                    authority(mediaFileUri.getAuthority());
                            List<String> mediaFileUriPathSegments = mediaFileUri.getPathSegments();
                            for (int i = 0; i < (mediaFileUriPathSegments.size() - 1); i++) {
                                mediaFileUriBaseBuilder.appendPath(mediaFileUriPathSegments.get(i));
                            }
                            mediaFileUri = mediaFileUriBaseBuilder.build();
                        }
                        catch (Throwable ex) {
                            Log.e("RUY::ui8#46-4.5.3", ex.getMessage(), ex);
                        }
                    }

                    // If the base could not be built, the name is dropped.
                    if (mediaFileUri != null) {
                        resourceUrls.add(mediaFileUri.buildUpon().appendPath(line).build().toString());
                    }
                }
            }

            return resourceUrls;
        }


        ///////////////////////////////////////////////////////////////////////////////////////////////
        //  Player event listeners and statuses
        ///////////////////////////////////////////////////////////////////////////////////////////////

        private void startForeground(boolean announceChannelTitle) {
            final MainActivity.IntentBuilder mainActivityIntentBuilder = new MainActivity.IntentBuilder(getContext()).
                    makeRestartTask();

            // The launcher icon serves until a copy of the logo replaces it.
            if (bmpLargeIcon.get() == null) {
                bmpLargeIcon.set(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            }
            final Bitmap notificationLargeIconBmp = bmpLargeIcon.get();

            // Notification Channel Setup
            final String notificationChannelId;
            // On API 26 and later the channel is created before use, and creating it again with
            // the same id is accepted; on earlier versions NotificationCompat ignores the id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_UUID,
                        getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
                ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
                notificationChannelId = notificationChannel.getId();
            }
            else {
                notificationChannelId = NOTIFICATION_CHANNEL_UUID;
            }

            final NotificationCompat.Builder notificationBuilderRadioPlaying;
            final NotificationCompat.Builder notificationBuilderRadioStoped;

            // Two copies of one layout: one with a pause icon for the playing notification, one
            // with a play icon for the stopped notification posted after a pause.
            final RemoteViews remoteViewsRadioPlaying = new RemoteViews("radio.Ghana.gratis", R.layout.notif__service__radio_channel_player);
            {
                remoteViewsRadioPlaying.setTextViewText(R.id.text__title, channelDisplayName);
                remoteViewsRadioPlaying.setTextViewText(R.id.text__subtitle, regionDisplayName);
                remoteViewsRadioPlaying.setImageViewResource(R.id.image__play_pause, R.drawable.ic__notif__media_pause);
                remoteViewsRadioPlaying.setImageViewResource(R.id.image__stop, R.drawable.ic__notif__media_stop);

                if (notificationLargeIconBmp != null) {
                    remoteViewsRadioPlaying.setImageViewBitmap(R.id.image__icon, notificationLargeIconBmp);
                }
            }
            final RemoteViews remoteViewsRadioStopped = new RemoteViews("radio.Ghana.gratis", R.layout.notif__service__radio_channel_player);
            {
                remoteViewsRadioStopped.setTextViewText(R.id.text__title, channelDisplayName);
                remoteViewsRadioStopped.setTextViewText(R.id.text__subtitle, regionDisplayName);
                remoteViewsRadioStopped.setImageViewResource(R.id.image__play_pause, R.drawable.ic__notif__media_play);
                remoteViewsRadioStopped.setImageViewResource(R.id.image__stop, R.drawable.ic__notif__media_stop);

                if (notificationLargeIconBmp != null) {
                    remoteViewsRadioStopped.setImageViewBitmap(R.id.image__icon, notificationLargeIconBmp);
                }
            }

            // The playing notification is ongoing and opens the recent tab; the stopped one can be
            // dismissed and opens the channels tab. Both are posted under id 1.
            notificationBuilderRadioPlaying = new NotificationCompat.Builder(RadioChannelPlayerService.this.getContext(), notificationChannelId).
                    setPriority(NotificationCompat.PRIORITY_DEFAULT).setCategory(NotificationCompat.CATEGORY_SERVICE).
                    setContentIntent(mainActivityIntentBuilder.setShowTab(MainActivity.TAB_RECENT).buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)).
                    setContent(remoteViewsRadioPlaying).setAutoCancel(false).
                    setWhen(System.currentTimeMillis()).setOngoing(true).
                    setSmallIcon(R.drawable.ic__stat__main);
            notificationBuilderRadioStoped = new NotificationCompat.Builder(RadioChannelPlayerService.this.getContext(), notificationChannelId).
                    setPriority(NotificationCompat.PRIORITY_DEFAULT).setCategory(NotificationCompat.CATEGORY_SERVICE).
                    setContentIntent(mainActivityIntentBuilder.setShowTab(MainActivity.TAB_CHANNELS).buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)).
                    setContent(remoteViewsRadioStopped).setAutoCancel(false).
                    setWhen(System.currentTimeMillis()).setOngoing(false).
                    setSmallIcon(R.drawable.ic__stat__main);

            if (announceChannelTitle) {
                // The ticker shows the stream title when known, otherwise the channel name.
                notificationBuilderRadioPlaying.setTicker(TextUtils.isEmpty(radioTitle) ? channelDisplayName : radioTitle);
            }

            {
                // Play on the stopped notification sends this player's own intent again without
                // its stop time, so the channel restarts with no timer.
                Intent playIntent = new Intent(getIntent());
                playIntent.removeExtra(EXTRA_STOP_TIME);
                remoteViewsRadioStopped.setOnClickPendingIntent(R.id.image__play_pause,
                        new IntentBuilder(getContext(), playIntent).buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
                // Stop on the stopped notification cancels notification 1 through the intent
                // executor service.
                remoteViewsRadioStopped.setOnClickPendingIntent(R.id.image__stop,
                        new IntentExecutorService.IntentBuilder(getContext(), UUID.randomUUID()).
                                setTargetIntent(NotifService.IntentBuilder.newCanceller(getContext(), 1).build(), IntentExecutorService.IntentType.SERVICE).
                                buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
            }

            {
                // Pause on the playing notification sends a pause command carrying a follow-up
                // PendingIntent. That follow-up posts the stopped notification under id 1, and
                // handleCommand sends it after stopPlayer.
                remoteViewsRadioPlaying.setOnClickPendingIntent(R.id.image__play_pause,
                        IntentBuilder.newPauser(getContext()).
                                addPostPendingIntents(
                                        NotifService.IntentBuilder.newNotifier(getContext(), notificationBuilderRadioStoped.build(), 1).
                                                buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)).
                                buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
                // Stop on the playing notification also pauses, but without a follow-up, so the
                // notification simply goes away when the worker's cleanup calls stopForeground.
                remoteViewsRadioPlaying.setOnClickPendingIntent(R.id.image__stop,
                        new IntentExecutorService.IntentBuilder(getContext(), UUID.randomUUID()).
                                setTargetIntent(IntentBuilder.newPauser(getContext()).build(), IntentExecutorService.IntentType.SERVICE).
                                buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
            }

            // Posting under id 1 again replaces the earlier notification; this is how the logo
            // update reaches the screen.
            RadioChannelPlayerService.this.startForeground(1, notificationBuilderRadioPlaying.build());
        }

        private void fetchLogo() {
            final String imageUri = channelImageUri;
            // Without a logo URI nothing is fetched, and the launcher icon stays.
            if (TextUtils.isEmpty(imageUri)) return;

            // Asks for a decoded image scaled to the notification large-icon size in both
            // dimensions.
            final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUri)).
                    setResizeOptions(new ResizeOptions(
                            getResources().getDimensionPixelSize(R.dimen.notification__large_icon__size),
                            getResources().getDimensionPixelSize(R.dimen.notification__large_icon__size))).
                    build();
            // Kept in a field so that run's finally block can close it if no result ever comes.
            frescoDataSource = Fresco.getImagePipeline().fetchDecodedImage(request, null);
            // CallerThreadExecutor runs these callbacks on the thread that delivers the result,
            // not on the worker; this is why the icon is held in an AtomicReference.
            frescoDataSource.subscribe(new BaseBitmapDataSubscriber() {
                @Override
                public void onNewResultImpl(Bitmap bitmap) {
                    try {
                        // The bitmap is copied because the data source, and with it the image
                        // handed over, is closed in finally; a result that arrives after the
                        // player has finished is ignored.
                        if (!RadioChannelPlayer.this.isFinished() && bitmap != null) {
                            bmpLargeIcon.set(bitmap.copy(Bitmap.Config.ARGB_8888, false));
                            // False rebuilds the notification without announcing the channel in
                            // the ticker again.
                            startForeground(false);
                        }
                    }
                    finally {
                        frescoDataSource.close();
                    }
                }

                @Override
                public void onFailureImpl(DataSource dataSource) {
                    if (dataSource != null) {
                        dataSource.close();
                    }
                }
            }, CallerThreadExecutor.getInstance());
        }

        private void radioStateChanged(RadioState radioState) {
            // Repeated states are ignored, so widget updates, messages and side effects run once
            // per change.
            if (this.radioState == radioState) {
                return;
            }
            this.radioState = radioState;

            // Widgets and clients learn of the new state before the side effects below, some of
            // which start another stream.
            updateAllRadioChannelPlayerAppWidgets();
            notifyPlayerStateChanged();

            switch (this.radioState) {
                case RADIO_STATE_ERROR:
                    runtimeCounter.pause();

                    // While online, a failure clears the resume id; offline it is kept, so
                    // ACTION_RESUME_LAST_PLAY can still restart the channel.
                    if (Networks.isNetworkAvailable(getContext())) {
                        AppSettings.setUserLastPlayingStreamId(getContext(), -1);
                    }
                    // Each failing stream is reported with its id before the next one is tried.
                    if (currentRadioStream != null) {
                        RadioWebService.IntentBuilder.newRadioChannelDownReporter(getContext(), channelId, currentRadioStream.stream_id).start();
                    }

                    // With no stream left, the channel is reported down and the player cancels
                    // itself, which ends the wait loop in run.
                    if (!playNextUrl()) {
                        MainActivity.reportRadioChannelDown(RadioChannelPlayerService.this.getContext(), null);
                        notifyPlayerStateChanged();
                        cancel();
                    }
                    break;
                case RADIO_STATE_PLAYING:
                    runtimeCounter.resume();

                    // last_played is written on the first PLAYING; if no row was updated, the
                    // write is tried again on the next PLAYING.
                    if (!alreadyUpdatedLastPlayed) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("last_played", System.currentTimeMillis());
                        alreadyUpdatedLastPlayed = getContentResolver().update(
                                SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class),
                                contentValues,
                                Strings.join("channel_id", '=', channelId),
                                null) > 0;
                    }

                    if (!alreadyIncrementedUserChannelPlayedCount) {
                        // One less than the value returned by the increment: a prior count of 4
                        // shows the rating dialog, and 5 sends the full-features reminder unless
                        // all features are already on.
                        final int userChannelPlayedPriorCount = AppSettings.incrementUserChannelPlayedCount(getContext()) - 1;
                        alreadyIncrementedUserChannelPlayedCount = true;
                        if (userChannelPlayedPriorCount == 4) {
                            MainActivity.showRatingDialog(getContext());
                        }
                        if (userChannelPlayedPriorCount == 5) {
                            if (!AppSettings.Features.areAllFeaturesEnabled(getContext())) {
                                Gi3.sendBroadcast(getContext(), "a9c2069d-fb12-404c-881f-0242d8f5f4df.SHOW_FULL_FEATURES_REMINDER");
                            }
                        }
                    }

                    // Each PLAYING saves the channel id for resuming and enables the connectivity
                    // receiver, which onDestroy disables again once the id is gone.
                    AppSettings.setUserLastPlayingStreamId(getContext(), channelId);
                    getPackageManager().setComponentEnabledSetting(new ComponentName(getContext(), NetworkConnectivityReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    break;
                case RADIO_STATE_BUFFERING:
                    runtimeCounter.pause();
                    break;
                case RADIO_STATE_CONNECTING:
                    runtimeCounter.pause();
                    break;
                case RADIO_STATE_STOPPED:
                    runtimeCounter.pause();
                    // Cleared only for a stop that happens online without cancellation, such as a
                    // stream that ended. A cancelled stop leaves the id to stopPlayer, which
                    // clears it, and to the call listener, which saves it.
                    if (Networks.isNetworkAvailable(getContext()) && !isCancelled()) {
                        AppSettings.setUserLastPlayingStreamId(getContext(), -1);
                    }
                    break;
            }
        }

        /**
         * Snapshot of the player for clients: the stop time is 0 without a timer, and the logo URI
         * is added only when known.
         */
        public Bundle obtainState() {
            Bundle out = new Bundle();
            out.putInt(EXTRA_AUDIO_SESSION_ID, audioSessionId);
            out.putCharSequence(EXTRA_CHANNEL_DISPLAY_NAME, channelDisplayName);
            out.putLong(EXTRA_CHANNEL_ID, channelId);
            out.putCharSequence(EXTRA_RADIO_TITLE, radioTitle);
            out.putSerializable(EXTRA_RADIO_STATE, radioState);
            out.putLong(EXTRA_STOP_TIME, getIntent().getLongExtra(EXTRA_STOP_TIME, 0));
            if (!TextUtils.isEmpty(channelImageUri)) {
                out.putParcelable(EXTRA_LOGO_URI, Uri.parse(channelImageUri));
            }
            return out;
        }

        public int getAudioSessionId() {
            return this.audioSessionId;
        }

        /**
         * Sends a fresh snapshot as a MSG_PLAYER_STATE_CHANGE message through the service's
         * sendMsg.
         */
        public void notifyPlayerStateChanged() {
            Message msg = Message.obtain(null, MSG_PLAYER_STATE_CHANGE);
            msg.setData(obtainState());
            RadioChannelPlayerService.this.sendMsg(msg);
        }

        private void updateStreamType() {
            // With no player yet this does nothing; makeNewExoPlayer calls it again once a player
            // exists.
            final SimpleExoPlayer exoPlayer = (this.exoPlayer);
            final int streamType = AppSettings.Player.getStreamType(getContext());
            // Any setting other than STREAM_MUSIC gets the ring stream's usage and content type;
            // false leaves audio focus outside ExoPlayer's handling.
            if (streamType != AudioManager.STREAM_MUSIC) {
                if (exoPlayer != null) {
                    exoPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(Util.getAudioUsageForStreamType(AudioManager.STREAM_RING)).setContentType(Util.getAudioContentTypeForStreamType(AudioManager.STREAM_RING)).build(), false);
                }
            }
            else {
                if (exoPlayer != null) {
                    exoPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(Util.getAudioUsageForStreamType(AudioManager.STREAM_MUSIC)).setContentType(Util.getAudioContentTypeForStreamType(AudioManager.STREAM_MUSIC)).build(), false);
                }
            }
        }
    }

    /**
     * Builds the intents this service accepts; each factory sets the action and, except for the
     * resumer, a data URI under DUMMY_URI.
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder {
        /**
         * The base URI is the authority plus the class name as a path segment. Data URIs that
         * differ by action and channel make the intents differ by data, so PendingIntents built
         * for different channels are not merged.
         */
        private static final Uri DUMMY_URI = new Uri.Builder().
                authority("radio.Ghana.gratis").
                appendPath(CLASSNAME).
                build();

        // region [Static Constructor(s)]
        public static IntentBuilder newChannelPlayer(Context context, long channelId) {
            // The path adds the action, the player kind and the channel id; channel 42 gets
            // ACTION_PLAY, 0 and 42 as its last three segments.
            return new IntentBuilder(context, ACTION_PLAY,
                    DUMMY_URI.buildUpon().
                            appendPath(ACTION_PLAY).
                            appendPath(Integer.toString(PLAYER_RADIO)).
                            appendPath(Long.toString(channelId)).
                            build()).
                    setChannelId(channelId);
        }

        public static IntentBuilder newPauser(Context context) {
            return new IntentBuilder(context, ACTION_PAUSE,
                    DUMMY_URI.buildUpon().
                            appendPath(ACTION_PAUSE).
                            build());
        }

        public static IntentBuilder newStopTimeUpdater(Context context, long stopTime) {
            // The stop time is absolute epoch milliseconds, compared with System.currentTimeMillis
            // by the service; 0 or a past time clears the timer.
            return new IntentBuilder(context, ACTION_UPDATE_STOP_TIME,
                    DUMMY_URI.buildUpon().
                            appendPath(ACTION_UPDATE_STOP_TIME).
                            build()).
                    setStopTime(stopTime);
        }

        public static IntentBuilder newLastPlayResumer(Context context) {
            // No data URI; the service takes the channel from the saved resume id.
            return new IntentBuilder(context, ACTION_RESUME_LAST_PLAY, null);
        }
        // endregion [Static Constructor(s)]

        // region [Constructor(s)]
        private IntentBuilder(Context context, String action, Uri uri) {
            super(context, RadioChannelPlayerService.class, action, uri);
        }

        private IntentBuilder(Context context, Intent intent) {
            // Wraps an existing intent, as startForeground does when it re-sends the player's own
            // intent.
            super(context, intent);
        }
        // endregion [Constructor(s)]

        public <T extends IntentBuilder> T setChannelId(long channelId) {
            // The unchecked cast lets the caller choose T, so chained calls keep a subclass type.
            getIntent().putExtra(EXTRA_CHANNEL_ID, channelId);
            return (T)this;
        }

        public <T extends IntentBuilder> T setStopTime(long stopTime) {
            getIntent().putExtra(EXTRA_STOP_TIME, stopTime);
            return (T)this;
        }

        public <T extends IntentBuilder> T setBackupMediaUri(Uri backupMediaUri) {
            getIntent().putExtra(EXTRA_BACKUP_MEDIA_URI, backupMediaUri);
            return (T)this;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //  Player and its helpers - CLASSES - END
    ///////////////////////////////////////////////////////////////////////////////////////////////
}
