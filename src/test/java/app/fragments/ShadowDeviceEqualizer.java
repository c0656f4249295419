package app.fragments;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

/**
 * A device's equalizer for the tests: Robolectric's, with two presets ("Flat" and "Loud": every band at 0 and at
 * 300 mB), levels from -1500 to 1500 mB, "Flat" and 0 mB until set, and, as the platform's equalizer does, a preset that sets the band
 * levels, a band level of one's own that makes the preset custom (-1), and properties that are the current preset
 * and the band levels.
 */
@Implements(Equalizer.class)
public class ShadowDeviceEqualizer extends ShadowEqualizer {
    static final short BANDS = 5;
    static final short[] PRESET_LEVELS = { 0, 300 };
    private static final String[] PRESETS = { "Flat", "Loud" };
    private static final int LEVEL_RANGE = 1, BAND_LEVEL = 2, CURRENT_PRESET = 6, NUMBER_OF_PRESETS = 7,
            PRESET_NAME = 8, PROPERTIES = 9;

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
        final ByteBuffer p = param.duplicate().order(ByteOrder.nativeOrder());
        switch (p.getInt(0)) {
            case LEVEL_RANGE:
                return Optional.of(shorts((short) -1500, (short) 1500));
            case BAND_LEVEL:
            case CURRENT_PRESET:
                return Optional.of(shorts((short) 0));
            case NUMBER_OF_PRESETS:
                return Optional.of(shorts((short) PRESETS.length));
            case PRESET_NAME:
                return Optional.of(ByteBuffer.wrap(PRESETS[p.getInt(4)].getBytes(StandardCharsets.ISO_8859_1)));
            default:
                return super.getDefaultParameter(param);
        }
    }

    @Implementation
    @Override
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        final ByteBuffer v = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder());
        switch (ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt(0)) {
            case CURRENT_PRESET:
                for (int band = 0; band < BANDS; band++)
                    set(BAND_LEVEL, band, PRESET_LEVELS[v.getShort(0)]);
                break;
            case BAND_LEVEL:
                set(CURRENT_PRESET, -1, (short) -1);
                break;
            case PROPERTIES:
                set(CURRENT_PRESET, -1, v.getShort(0));
                for (int band = 0; band < BANDS; band++)
                    set(BAND_LEVEL, band, v.getShort(4 + 2 * band));
                return 0;
        }
        return super.native_setParameter(psize, param, vsize, value);
    }

    @Implementation
    @Override
    protected int native_getParameter(int psize, byte[] param, int vsize, byte[] value) {
        if (ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt(0) != PROPERTIES)
            return super.native_getParameter(psize, param, vsize, value);
        final ByteBuffer v = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder());
        v.putShort(get(CURRENT_PRESET, -1)).putShort(BANDS);
        for (int band = 0; band < BANDS; band++)
            v.putShort(get(BAND_LEVEL, band));
        return v.position();
    }

    /** Sets a parameter of one id, or of an id and an index when the index is not negative */
    private void set(int id, int index, short value) {
        final byte[] param = param(id, index);
        super.native_setParameter(param.length, param, 2, AudioEffect.shortToByteArray(value));
    }

    private short get(int id, int index) {
        final byte[] param = param(id, index), value = new byte[4];
        super.native_getParameter(param.length, param, value.length, value);
        return ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0);
    }

    private static byte[] param(int id, int index) {
        final ByteBuffer param = ByteBuffer.allocate(index < 0 ? 4 : 8).order(ByteOrder.nativeOrder()).putInt(id);
        if (index >= 0) param.putInt(index);
        return param.array();
    }

    private static ByteBuffer shorts(short... values) {
        final ByteBuffer buffer = ByteBuffer.allocate(2 * values.length).order(ByteOrder.nativeOrder());
        for (short value : values) buffer.putShort(value);
        return (ByteBuffer) buffer.rewind();
    }
}
