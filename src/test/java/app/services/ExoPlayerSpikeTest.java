package app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import app.start.Device;
import radiowebservice.StandIn;

/**
 * Spike until RadioChannelPlayerServiceTest can run (the player waits for MainActivity and the widget updater):
 * ExoPlayer 2.14.2, built and driven from a worker thread as the player service does, plays the stand-in's Ogg
 * stream under Robolectric with the device's decoder ({@link Device}).
 */
@RunWith(RobolectricTestRunner.class)
public class ExoPlayerSpikeTest {
    @Test
    public void playsTheStandInsStreamFromAWorkerThread() throws Exception {
        AtomicInteger streamBytes = Device.setUp(RuntimeEnvironment.getApplication());
        StandIn standIn = new StandIn(new File("stubs/radio-web-service"));
        standIn.start(0, 0);
        Context context = RuntimeEnvironment.getApplication();
        AtomicReference<SimpleExoPlayer> player = new AtomicReference<>();
        AtomicInteger state = new AtomicInteger();
        Thread worker = new Thread(() -> {
            SimpleExoPlayer exoPlayer = new SimpleExoPlayer.Builder(context, new DefaultRenderersFactory(context)).build();
            exoPlayer.setThrowsWhenUsingWrongThread(false);
            exoPlayer.addListener(new Player.EventListener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    state.set(playbackState);
                }
            });
            exoPlayer.setPlayWhenReady(true);
            exoPlayer.prepare(new ProgressiveMediaSource.Factory(new DefaultHttpDataSourceFactory("test"), new DefaultExtractorsFactory())
                    .createMediaSource(Uri.parse("http://127.0.0.1:" + standIn.httpPort() + "/streams/tone-440.ogg")));
            player.set(exoPlayer);
        });
        worker.start();
        worker.join();
        // The player's looper is the main one: it runs as time passes
        for (long end = System.currentTimeMillis() + 10_000; (state.get() != Player.STATE_READY || streamBytes.get() == 0)
                && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        player.get().release();
        standIn.stop();
        assertEquals(Player.STATE_READY, state.get());
        assertTrue(streamBytes.get() > 0);
    }
}
