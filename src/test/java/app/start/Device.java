package app.start;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.Settings;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What a device has and Robolectric's environment lacks, for the start host and the tests alike: media that its
 * MediaPlayer prepares, a Vorbis decoder (it hands silence on to the AudioTrack) and a default alarm sound. Its audio
 * effects are shadows ({@link app.fragments.DeviceAudioEffects}), named in the {@code @Config} of each.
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
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        final MediaFormat vorbis = new MediaFormat();
        vorbis.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_VORBIS);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.vorbis.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(vorbis).build()).build());
        final AtomicInteger streamBytes = new AtomicInteger();
        ShadowMediaCodec.addDecoder("host.vorbis.decoder", new ShadowMediaCodec.CodecConfig(8192, 4096, (in, out) -> {
            streamBytes.addAndGet(in.remaining());
            in.position(in.limit());
            out.put(new byte[1024]);
        }));
        Settings.System.putString(context.getContentResolver(), Settings.System.ALARM_ALERT,
                Uri.fromFile(ALARM_SOUND.getAbsoluteFile()).toString());
        return streamBytes;
    }
}
