package app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerSpikeTest {
    @Test
    public void playsLocalMp3() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/vorbis");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()).build());
        AtomicInteger decoded = new AtomicInteger();
        ShadowMediaCodec.addDecoder("host.mp3.decoder", new ShadowMediaCodec.CodecConfig(8192, 4608, (in, out) -> {
            decoded.addAndGet(in.remaining()); in.position(in.limit());
            while (out.hasRemaining() && out.position() < 2304) out.put((byte) 0);
        }));

        byte[] mp3 = Files.readAllBytes(Paths.get("stubs/radio-web-service/media/streams/tone-440.ogg"));
        AtomicInteger sent = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/s.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, mp3.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(mp3); }
            sent.addAndGet(mp3.length);
        });
        server.start();
        Context ctx = RuntimeEnvironment.getApplication();
        AtomicReference<SimpleExoPlayer> player = new AtomicReference<>();
        AtomicReference<Object> state = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            SimpleExoPlayer p = new SimpleExoPlayer.Builder(ctx, new DefaultRenderersFactory(ctx)).build();
            p.setThrowsWhenUsingWrongThread(false);
            p.addAnalyticsListener(new com.google.android.exoplayer2.util.EventLogger(null));
            p.addListener(new Player.EventListener() {
                @Override public void onPlayerStateChanged(boolean pwr, int s) { state.set(s); System.out.println("STATE " + s); }
                @Override public void onPlayerError(ExoPlaybackException e) { state.set(e); e.printStackTrace(); }
            });
            p.setPlayWhenReady(true);
            p.prepare(new ProgressiveMediaSource.Factory(new DefaultHttpDataSourceFactory("t"), new DefaultExtractorsFactory())
                    .createMediaSource(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/s.mp3")));
            player.set(p);
        });
        worker.start();
        worker.join();
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && !Integer.valueOf(Player.STATE_READY).equals(state.get())) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(5);
        }
        System.out.println("pos " + player.get().getCurrentPosition() + " sent " + sent.get() + " decoded " + decoded.get());
        for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); Thread.sleep(5); }
        System.out.println("pos " + player.get().getCurrentPosition() + " state " + state.get()+" buf "+player.get().getBufferedPosition()+" loading "+player.get().isLoading()+" tracks "+player.get().getCurrentTrackGroups().length);
        assertEquals(Player.STATE_READY, state.get());
        assertTrue(sent.get() > 0);
        assertTrue(decoded.get() > 0);
        player.get().release();
        server.stop(0);
    }
}
