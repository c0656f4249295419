package app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import app.R;
import app.providers.RadioChannelsProvider;
import d.sp.SimpleContract;

@RunWith(RobolectricTestRunner.class)
public class RadioChannelPlayerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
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
            return host.stopped() && host.binder.getBundleValue(RadioChannelPlayerService.ID_PLAYER_STATE) == null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private List<RadioState> statesBefore(RadioState state) {
        return host.states.subList(0, host.states.indexOf(state));
    }

    private boolean playing() {
        return host.states.contains(RadioState.RADIO_STATE_PLAYING);
    }

    @Test
    public void playsPausesAndResumesAChannel() throws Exception {
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 101).start();
        host.runUntil(this::playing);

        assertTrue(host.states.toString(), statesBefore(RadioState.RADIO_STATE_PLAYING).contains(RadioState.RADIO_STATE_BUFFERING));
        host.runUntil(() -> host.streamBytes.get() > 0);
        assertEquals(R.layout.notif__service__radio_channel_player,
                shadowOf(host.player).getLastForegroundNotification().contentView.getLayoutId());
        // the play counted: by the web service on the provider and the stand-in, and by the player as the last one
        host.runUntil(() -> host.standIn.reports().contains("play cc=GH radio_id=101"));
        try (Cursor c = app.getContentResolver().query(SimpleContract.getContentUri(app, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class),
                new String[]{"listened_times", "last_played"}, "channel_id = 101", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getLong(0));
            assertTrue(c.getLong(1) > 0);
        }

        RadioChannelPlayerService.IntentBuilder.newPauser(app).start();
        host.runUntil(this::stopped);
        assertTrue(shadowOf(host.player).isForegroundStopped());

        host.states.clear();
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 101).start();
        host.runUntil(this::playing);
        assertEquals(101, host.playingChannelId());
    }

    /** The stand-in's streams go on as a station's do: past the length of their files, the player still plays */
    @Test
    public void aChannelPlaysOnPastTheLengthOfItsStreamsFile() throws Exception {
        host.storeChannelWithStreams(102, "Osu Talk Radio", 0, "streams/tone-660.wav");
        // An Ogg stream of a 3-second file, a WAV one of a 1-second file
        for (long channelId : new long[]{101, 102}) {
            host.states.clear();
            RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, channelId).start();
            host.runUntil(this::playing);
            final long end = SystemClock.elapsedRealtime() + 7000;
            host.runUntil(() -> SystemClock.elapsedRealtime() > end);
            assertEquals(host.states.toString(), RadioState.RADIO_STATE_PLAYING, host.states.get(host.states.size() - 1));
            assertEquals(channelId, host.playingChannelId());
        }
    }

    @Test
    public void sleepTimerStopsThePlayer() throws Exception {
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 101).setStopTime(System.currentTimeMillis() + 1500).start();
        host.runUntil(this::playing);
        host.runUntil(this::stopped);
    }

    @Test
    public void channelWhoseFirstStreamFailsPlaysFromItsSecond() throws Exception {
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 104).start();
        host.runUntil(this::playing);
        assertTrue(host.states.toString(), statesBefore(RadioState.RADIO_STATE_PLAYING).contains(RadioState.RADIO_STATE_ERROR));
        host.runUntil(() -> host.standIn.reports().contains("pdr cc=GH radio_id=104 stream_id=0"));
    }

    @Test
    public void channelWhoseStreamsAllFailIsReportedDownAndStops() throws Exception {
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 302).start();
        host.runUntil(() -> stopped() && host.standIn.reports().containsAll(Arrays.asList(
                "pdr cc=GH radio_id=302 stream_id=0", "pdr cc=GH radio_id=302 stream_id=9")));
        assertFalse(playing());
    }
}
