package app.start;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What a device has and Robolectric's environment lacks, for the start host and the tests alike: media that its
 * MediaPlayer prepares, a Vorbis decoder (it hands silence on to the AudioTrack), a default alarm sound and an audio
 * output that plays in real time ({@link AudioTrack}, named in robolectric.properties). Its audio effects are shadows
 * ({@link app.fragments.DeviceAudioEffects}), named in the {@code @Config} of each.
 */
public final class Device {

    /** The default alarm sound: a sound file that the project holds */
    private static final File ALARM_SOUND = new File("stubs/radio-web-service/media/streams/tone-440.ogg");

    private Device() {
    }

    /**
     * Sets the device up in the environment that Robolectric makes anew for each test
     *
     * @return the count of the stream bytes that reach the Vorbis decoder
     */
    public static AtomicInteger setUp(final Context context) {
        // Every data source prepares as media 1000 ms long, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        final MediaFormat vorbis = new MediaFormat();
        vorbis.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_VORBIS);
        // The codec list must name a Vorbis decoder for the app to pick one; addDecoder gives that
        // same name its behaviour.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.vorbis.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(vorbis).build()).build());
        final AtomicInteger streamBytes = new AtomicInteger();
        // Input buffers hold 8192 bytes and output buffers 4096. Each input is counted and
        // consumed whole, and 1024 zero bytes (silence) come out for it.
        ShadowMediaCodec.addDecoder("host.vorbis.decoder", new ShadowMediaCodec.CodecConfig(8192, 4096, (in, out) -> {
            streamBytes.addAndGet(in.remaining());
            // Marks the whole input as read, so the codec takes it as consumed.
            in.position(in.limit());
            out.put(new byte[1024]);
        }));
        // An absolute file URI, so the sound is found whatever the app's working directory.
        Settings.System.putString(context.getContentResolver(), Settings.System.ALARM_ALERT,
                Uri.fromFile(ALARM_SOUND.getAbsoluteFile()).toString());
        return streamBytes;
    }

    /**
     * A device's audio output: what is written plays at the track's sample rate, by the clock, and a write that does
     * not wait takes no more than the track's buffer holds (Robolectric's plays all that is written at once)
     */
    @Implements(android.media.AudioTrack.class)
    public static class AudioTrack extends ShadowAudioTrack {
        @RealObject
        private android.media.AudioTrack track;
        /** Frames played until {@link #playingSince} */
        private long played;
        /** When it last started playing or ran out of frames, by the clock in nanoseconds; -1 while it does not play */
        private long playingSince = -1;

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            // Robolectric's position counts every written frame as played, so it is the count
            // written.
            final long written = super.getPlaybackHeadPosition();
            // While paused or stopped, the head stays where it stopped, but never past what was
            // written; after a flush played is 0.
            if (playingSince < 0) return (int) Math.min(played, written);
            final long now = SystemClock.elapsedRealtimeNanos();
            // Worked example: played 0 and 0.5 s since play at 44100 Hz gives 22050 frames.
            final long byClock = played + (now - playingSince) * track.getSampleRate() / 1_000_000_000L;
            if (byClock <= written) return (int) byClock;
            // All that was written has played: it waits for more.
            played = written;
            playingSince = now;
            return (int) written;
        }

        @Implementation
        @Override
        protected void play() {
            super.play();
            playingSince = SystemClock.elapsedRealtimeNanos();
        }

        @Implementation
        protected void native_pause() {
            // Freezes the position reached by the clock before the clock stops.
            played = getPlaybackHeadPosition();
            playingSince = -1;
        }

        @Implementation
        protected void native_stop() {
            native_pause();
        }

        @Implementation
        @Override
        protected void flush() {
            super.flush();
            // A flush drops the written frames, so the played count restarts at 0.
            played = 0;
        }

        @Implementation
        @Override
        protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
            // A blocking write takes all of its bytes; a non-blocking one takes only what room
            // allows.
            return super.native_write_byte(data, offset, blocking ? size : room(size), format, blocking);
        }

        @Implementation(minSdk = 29, maxSdk = 36)
        @Override
        protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
            return super.native_write_native_bytes(data, position, blocking ? size : room(size), format, blocking);
        }

        /** @return how much of a write of the size the buffer takes: whole frames, as many as are free */
        private int room(int size) {
            final int frame = track.getFormat().getFrameSizeInBytes();
            // Free frames are the buffer size minus the frames written but not yet played.
            final long free = track.getBufferSizeInFrames() - (super.getPlaybackHeadPosition() - getPlaybackHeadPosition());
            // Worked example: a 4096-frame buffer with 1000 frames unplayed has 3096 free; with
            // 4-byte frames a 20000-byte write takes 12384 bytes. A 10-byte write takes 8, whole
            // frames only.
            return (int) Math.min(size, Math.max(0, free) * frame) / frame * frame;
        }
    }
}
