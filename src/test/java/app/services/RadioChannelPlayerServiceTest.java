/*
 * Drives RadioChannelPlayerService through PlayerOnStandIn. Each test starts the service with an
 * IntentBuilder intent, then runs the host until the recorded RadioState list, the decoder's byte
 * count or the server's reports show the expected outcome. setUp stores three channels of region 1
 * with two streams each, and tearDown closes the host. Some tests also start a local HttpServer
 * that serves a playlist or a stream that breaks off, and always stop it in a finally block.
 */
package app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.R;
import app.providers.RadioChannelsProvider;
import app.receivers.NetworkConnectivityReceiver;
import app.utils.AppSettings;
import d.sp.SimpleContract;

@RunWith(RobolectricTestRunner.class)
public class RadioChannelPlayerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * setUp creates a new one before each test, so states and streams never carry over between
     * tests.
     */
    private PlayerOnStandIn host;

    @Before
    public void setUp() throws Exception {
        host = new PlayerOnStandIn();
        // As the stand-in lists them for GH (served over API-3): 104 and 302 have streams off the air
        host.storeChannelWithStreams(101, "Accra Coast FM", 0, "streams/tone-440.ogg", 7, "streams/tone-660.wav");
        host.storeChannelWithStreams(104, "Labadi Beach Radio", 0, "streams/off-air.ogg", 8, "streams/tone-660.wav");
        host.storeChannelWithStreams(302, "Bolgatanga Echo", 0, "streams/off-air.ogg", 9, "streams/off-air.wav");
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /** The player's task has ended: it reported STOPPED last, and publishes no state */
    private boolean stopped() {
        try {
            // Stricter than host.stopped(): it also requires that no player state is published
            // anymore.
            return host.stopped() && host.binder.getBundleValue(RadioChannelPlayerService.ID_PLAYER_STATE) == null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private List<RadioState> statesBefore(RadioState state) {
        // Callers use this only after the state is known to be recorded; if it is absent, indexOf
        // gives -1 and subList throws.
        return host.states.subList(0, host.states.indexOf(state));
    }

    private boolean playing() {
        // Stays true once PLAYING has been reported at all, even if later states differ.
        return host.states.contains(RadioState.RADIO_STATE_PLAYING);
    }

    @Test
    public void playsPausesAndResumesAChannel() throws Exception {
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 101).start();
        host.runUntil(this::playing);

        // BUFFERING has to be reported before the first PLAYING.
        assertTrue(host.states.toString(), statesBefore(RadioState.RADIO_STATE_PLAYING).contains(RadioState.RADIO_STATE_BUFFERING));
        // Waits until stream bytes actually reach the decoder, not just until a state is reported.
        host.runUntil(() -> host.streamBytes.get() > 0);
        assertEquals(R.layout.notif__service__radio_channel_player,
                shadowOf(host.player).getLastForegroundNotification().contentView.getLayoutId());
        // the play counted: by the web service on the provider and the stand-in, and by the player as the last one
        host.runUntil(() -> host.standIn.reports().contains("play cc=GH radio_id=101"));
        try (Cursor c = app.getContentResolver().query(SimpleContract.getContentUri(app, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class),
                new String[]{"listened_times", "last_played"}, "channel_id = 101", null, null)) {
            assertTrue(c.moveToFirst());
            // One play gives listened_times 1, and last_played is set to a positive time.
            assertEquals(1, c.getLong(0));
            assertTrue(c.getLong(1) > 0);
        }

        RadioChannelPlayerService.IntentBuilder.newPauser(app).start();
        host.runUntil(this::stopped);
        // Pausing ends the task and takes the service out of the foreground.
        assertTrue(shadowOf(host.player).isForegroundStopped());

        // Without clearing, playing() would return true at once from the earlier PLAYING.
        host.states.clear();
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 101).start();
        host.runUntil(this::playing);
        assertEquals(101, host.playingChannelId());
    }

    /** The stand-in's streams go on as a station's do: past the length of their files, the player still plays */
    @Test
    public void aChannelPlaysOnPastTheLengthOfItsStreamsFile() throws Exception {
        // Channel 102 has a single WAV stream, beside 101's Ogg stream.
        host.storeChannelWithStreams(102, "Osu Talk Radio", 0, "streams/tone-660.wav");
        // An Ogg stream of a 3-second file, a WAV one of a 1-second file
        for (long channelId : new long[]{101, 102}) {
            host.states.clear();
            RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, channelId).start();
            host.runUntil(this::playing);
            // runUntil advances the main looper 10 ms per pass, so elapsed realtime moves past
            // 7000 ms, beyond the length of both files.
            final long end = SystemClock.elapsedRealtime() + 7000;
            host.runUntil(() -> SystemClock.elapsedRealtime() > end);
            // The last recorded state must still be PLAYING, with the same channel.
            assertEquals(host.states.toString(), RadioState.RADIO_STATE_PLAYING, host.states.get(host.states.size() - 1));
            assertEquals(channelId, host.playingChannelId());
        }
    }

    /** A PLS playlist's header and its Title/Length/NumberOfEntries/Version lines are no streams */
    @Test
    public void aPlsPlaylistPlaysItsFileAlone() throws Exception {
        // The playlist has one File1 entry, pointing at the tone; its other lines must not be
        // taken as stream urls.
        final byte[] pls = ("[playlist]\nFile1=http://127.0.0.1:" + host.standIn.httpPort() + "/streams/tone-440.ogg\nTitle1=Tema\n"
                + "Length1=-1\nNumberOfEntries=1\nVersion=2\n").getBytes();
        final HttpServer server = serve("/list.pls", exchange -> {
            exchange.sendResponseHeaders(200, pls.length);
            exchange.getResponseBody().write(pls);
            exchange.close();
        });
        try {
            storeChannelWithStream(103, "http://127.0.0.1:" + server.getAddress().getPort() + "/list.pls");
            RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 103).start();
            host.runUntil(this::playing);
            // No ERROR means that none of the non-File lines was tried as a stream.
            assertFalse(host.states.toString(), host.states.contains(RadioState.RADIO_STATE_ERROR));
        } finally {
            server.stop(0);
        }
    }

    /** A channel whose stream broke off while the device was offline stays to be resumed when the network is back */
    @Test
    public void aChannelThatFailedOfflineStaysToBeResumedAfterTheServiceEnds() throws Exception {
        // the station: some seconds of the stand-in's stream, then the connection breaks and the station is gone
        final AtomicBoolean served = new AtomicBoolean();
        // The first request gets a 200 with chunked length (0), 10000 bytes of the tone, and then
        // an exception that cuts the connection; every later request gets a 503 with no body (-1).
        final HttpServer server = serve("/station.ogg", exchange -> {
            if (served.getAndSet(true)) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, 0);
            try (InputStream in = new URL("http://127.0.0.1:" + host.standIn.httpPort() + "/streams/tone-440.ogg").openStream()) {
                exchange.getResponseBody().write(in.readNBytes(10000));
            }
            throw new IOException("cut off");
        });
        try {
            // Channel 103's stream now points at the station server.
            storeChannelWithStream(103, "http://127.0.0.1:" + server.getAddress().getPort() + "/station.ogg");
            RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 103).start();
            host.runUntil(this::playing);
            // Clearing the networks means the player sees the device as offline when the stream
            // breaks.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
            // The test waits for both the error and the end of the task before destroying the
            // service.
            host.runUntil(() -> stopped() && host.reported(RadioState.RADIO_STATE_ERROR));
            host.player.onDestroy();
            // The failed channel stays saved as the last one played, and the connectivity receiver
            // is enabled so that it can resume the channel later.
            assertEquals(103, AppSettings.getUserLastPlayingStreamId(app));
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(
                    new ComponentName(app, NetworkConnectivityReceiver.class)));
        } finally {
            server.stop(0);
        }
    }

    /** A local server that answers the path with the handler */
    private static HttpServer serve(String path, HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port; callers read it back from getAddress().
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, handler);
        server.start();
        return server;
    }

    /** Stores a channel of region 1 whose one stream is at the url */
    private void storeChannelWithStream(long channelId, String url) {
        // Stores the channel with a stream url row, then overwrites that row's url by channel_id.
        host.storeChannelWithStreams(channelId, "Tema Harbour FM", 0, "streams/tone-440.ogg");
        final ContentValues values = new ContentValues();
        values.put("url", url);
        app.getContentResolver().update(SimpleContract.getContentUri(app, RadioChannelsProvider.class,
                RadioChannelsProvider.ChannelUrls.class), values, "channel_id = " + channelId, null);
    }

    @Test
    public void sleepTimerStopsThePlayer() throws Exception {
        // The stop time is wall-clock time, 1.5 s from now; the player has to reach PLAYING before
        // the timer stops it.
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 101).setStopTime(System.currentTimeMillis() + 1500).start();
        host.runUntil(this::playing);
        host.runUntil(this::stopped);
    }

    @Test
    public void channelWhoseFirstStreamFailsPlaysFromItsSecond() throws Exception {
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 104).start();
        host.runUntil(this::playing);
        // The first stream's failure shows up as ERROR before PLAYING, and the player then reports
        // stream 0 as down.
        assertTrue(host.states.toString(), statesBefore(RadioState.RADIO_STATE_PLAYING).contains(RadioState.RADIO_STATE_ERROR));
        host.runUntil(() -> host.standIn.reports().contains("pdr cc=GH radio_id=104 stream_id=0"));
    }

    @Test
    public void channelWhoseStreamsAllFailIsReportedDownAndStops() throws Exception {
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 302).start();
        // Both streams of 302 have to be reported down, and the player has to end without ever
        // reaching PLAYING.
        host.runUntil(() -> stopped() && host.standIn.reports().containsAll(Arrays.asList(
                "pdr cc=GH radio_id=302 stream_id=0", "pdr cc=GH radio_id=302 stream_id=9")));
        assertFalse(playing());
    }
}
