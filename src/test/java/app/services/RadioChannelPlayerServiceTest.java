package app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.R;
import app.providers.RadioChannelsProvider;
import app.utils.AppSettings;
import d.sp.SimpleContract;
import d.wls.IWakeLockService;
import d.wls.IWakeLockServiceEventListener;
import radiowebservice.StandIn;

@RunWith(RobolectricTestRunner.class)
public class RadioChannelPlayerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<RadioState> states = new CopyOnWriteArrayList<>();
    /** Bytes of the stream that reached the host's decoder */
    private final AtomicInteger streamBytes = new AtomicInteger();
    private StandIn standIn;
    private RadioChannelPlayerService player;
    private RadioWebService webService;
    private IWakeLockService playerBinder;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn(new File("stubs/radio-web-service"));
        standIn.start(0, 0);
        System.setProperty(RadioWebService.PROPERTY_LOCAL_HTTP_ADDRESS, "127.0.0.1:" + standIn.httpPort());
        System.setProperty(RadioWebService.PROPERTY_LOCAL_API3_ADDRESS, "127.0.0.1:" + standIn.api3Port());
        AppSettings.setWebServiceCountryCode(app, "GH");

        // What the device offers: a Vorbis decoder (it hands silence to Robolectric's AudioTrack)
        MediaFormat vorbis = new MediaFormat();
        vorbis.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_VORBIS);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.vorbis.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(vorbis).build()).build());
        ShadowMediaCodec.addDecoder("host.vorbis.decoder", new ShadowMediaCodec.CodecConfig(8192, 4096, (in, out) -> {
            streamBytes.addAndGet(in.remaining());
            in.position(in.limit());
            out.put(new byte[1024]);
        }));

        storeChannel(101, "Accra Coast FM", 0, "streams/tone-440.ogg", 7, "streams/tone-660.wav");
        storeChannel(104, "Labadi Beach Radio", 0, "streams/off-air.ogg", 8, "streams/tone-660.wav");
        storeChannel(302, "Bolgatanga Echo", 0, "streams/off-air.ogg", 9, "streams/off-air.wav");

        player = Robolectric.buildService(RadioChannelPlayerService.class).create().get();
        webService = Robolectric.buildService(RadioWebService.class).create().get();
        playerBinder = IWakeLockService.Stub.asInterface(player.onBind(new Intent()));
        playerBinder.registerEventListener(new IWakeLockServiceEventListener.Stub() {
            @Override public void onStateChanged(int state) {}
            @Override public void onMessage(Message msg) {
                states.add((RadioState) msg.getData().getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE));
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        player.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        standIn.stop();
        System.clearProperty(RadioWebService.PROPERTY_LOCAL_HTTP_ADDRESS);
        System.clearProperty(RadioWebService.PROPERTY_LOCAL_API3_ADDRESS);
    }

    /** A channel of region 1 with its streams on the stand-in, as the updater stores it: (stream id, path) pairs */
    private void storeChannel(long channelId, String name, Object... streams) {
        ContentValues region = new ContentValues();
        region.put("_id", 1);
        region.put("display_name", "Accra");
        app.getContentResolver().insert(SimpleContract.getContentUri(app, RadioChannelsProvider.class, RadioChannelsProvider.Regions.class)
                .buildUpon().appendQueryParameter(SimpleContract.PARAM_REPLACE, SimpleContract.TRUE_AS_STRING).build(), region);
        ContentValues channel = new ContentValues();
        channel.put("channel_id", channelId);
        channel.put("display_name", name);
        channel.put("region_id", 1);
        app.getContentResolver().insert(SimpleContract.getContentUri(app, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class), channel);
        for (int i = 0; i < streams.length; i += 2) {
            ContentValues url = new ContentValues();
            url.put("id", (Integer) streams[i]);
            url.put("channel_id", channelId);
            url.put("url", "http://127.0.0.1:" + standIn.httpPort() + "/" + streams[i + 1]);
            url.put("item_order", i / 2);
            url.put("type", ((String) streams[i + 1]).endsWith(".wav") ? "audio/wav" : "audio/ogg");
            app.getContentResolver().insert(SimpleContract.getContentUri(app, RadioChannelsProvider.class, RadioChannelsProvider.ChannelUrls.class), url);
        }
    }

    /** The host's part, until done: the main looper runs as time passes, and the services run the commands started for them. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15_000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out; states " + states, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (Intent command; (command = shadowOf(app).getNextStartedService()) != null; ) {
                String service = command.getComponent().getClassName();
                if (service.equals(RadioChannelPlayerService.class.getName())) player.onStartCommand(command, 0, 0);
                if (service.equals(RadioWebService.class.getName())) webService.onStartCommand(command, 0, 0);
            }
        }
    }

    /** The player's task has ended: it reported STOPPED last, and publishes no state */
    private boolean stopped() {
        try {
            return playerBinder.getServiceState() == -1 && !states.isEmpty() && states.get(states.size() - 1) == RadioState.RADIO_STATE_STOPPED
                    && playerBinder.getBundleValue(RadioChannelPlayerService.ID_PLAYER_STATE) == null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private List<RadioState> statesBefore(RadioState state) {
        return states.subList(0, states.indexOf(state));
    }

    private long listenedTimes(long channelId) {
        try (Cursor c = app.getContentResolver().query(SimpleContract.getContentUri(app, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class),
                new String[]{"listened_times", "last_played"}, "channel_id = ?", new String[]{Long.toString(channelId)}, null)) {
            assertTrue(c.moveToFirst());
            assertTrue("last_played", c.getLong(1) > 0);
            return c.getLong(0);
        }
    }

    @Test
    public void playsPausesAndResumesAChannel() throws Exception {
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 101).start();
        runUntil(() -> states.contains(RadioState.RADIO_STATE_PLAYING));

        assertTrue(states.toString(), statesBefore(RadioState.RADIO_STATE_PLAYING).contains(RadioState.RADIO_STATE_BUFFERING));
        runUntil(() -> streamBytes.get() > 0);
        Notification notification = shadowOf(player).getLastForegroundNotification();
        assertEquals(R.layout.notif__service__radio_channel_player, notification.contentView.getLayoutId());
        runUntil(() -> standIn.reports().contains("play cc=GH radio_id=101"));
        assertEquals(1, listenedTimes(101));

        RadioChannelPlayerService.IntentBuilder.newPauser(app).start();
        runUntil(this::stopped);
        assertTrue(shadowOf(player).isForegroundStopped());

        states.clear();
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 101).start();
        runUntil(() -> states.contains(RadioState.RADIO_STATE_PLAYING));
        assertEquals(101, playerBinder.getBundleValue(RadioChannelPlayerService.ID_PLAYER_STATE).getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID));
    }

    @Test
    public void sleepTimerStopsThePlayer() throws Exception {
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 101).setStopTime(System.currentTimeMillis() + 1500).start();
        runUntil(() -> states.contains(RadioState.RADIO_STATE_PLAYING));
        runUntil(this::stopped);
    }

    @Test
    public void channelWhoseFirstStreamFailsPlaysFromItsSecond() throws Exception {
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 104).start();
        runUntil(() -> states.contains(RadioState.RADIO_STATE_PLAYING));
        assertTrue(states.toString(), statesBefore(RadioState.RADIO_STATE_PLAYING).contains(RadioState.RADIO_STATE_ERROR));
        runUntil(() -> standIn.reports().contains("pdr cc=GH radio_id=104 stream_id=0"));
    }

    @Test
    public void channelWhoseStreamsAllFailIsReportedDownAndStops() throws Exception {
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 302).start();
        runUntil(() -> stopped() && standIn.reports().containsAll(Arrays.asList(
                "pdr cc=GH radio_id=302 stream_id=0", "pdr cc=GH radio_id=302 stream_id=9")));
        assertFalse(states.contains(RadioState.RADIO_STATE_PLAYING));
    }
}
