package app.fragments;

import android.media.audiofx.AudioEffect;
import android.os.Parcel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioEffect;

/**
 * A device's audio effects for the tests, where Robolectric's shadows read no parameter that was not set: the
 * equalizer and the strength effects (bass boost, virtualizer), each found by its session.
 */
public final class DeviceAudioEffects {

    private DeviceAudioEffects() {
    }

    /**
     * An effect, kept with its session while it is not released (Robolectric's shadow misses SDK 35's setup); bass
     * boost and virtualizer have their strength supported, and 0 until set
     */
    @Implements(AudioEffect.class)
    public static class Effect extends ShadowAudioEffect {
        /**
         * Only effects not yet released are listed, in creation order. A copy-on-write list lets
         * on() iterate while an effect releases itself.
         */
        private static final List<Effect> MADE = new CopyOnWriteArrayList<>();
        private static final int STRENGTH_SUPPORTED = 0, STRENGTH = 1;
        @RealObject
        private AudioEffect effect;
        private int session;

        /** @return the newest effect of the type on the session that is not released, null if none */
        public static <T extends AudioEffect> T on(int session, Class<T> type) {
            // Later matches overwrite earlier ones, so the newest effect on the session wins.
            T found = null;
            for (Effect made : MADE)
                if (made.session == session && type.isInstance(made.effect)) found = type.cast(made.effect);
            return found;
        }

        /** Forgets the effects made so far: each test calls it first */
        public static void forget() {
            MADE.clear();
        }

        /**
         * The signature must match SDK 35's native setup for Robolectric to route the call here.
         * Returning 0 reports success.
         */
        @Implementation
        protected int native_setup(Object self, String type, String uuid, int priority, int session, int deviceType,
                String deviceAddress, int[] id, Object[] descriptor, Parcel attributionSource, boolean probe) {
            this.session = session;
            MADE.add(this);
            return 0;
        }

        @Implementation
        @Override
        protected void native_release() {
            // The effect is removed before the shadow releases it, so on() no longer finds it.
            MADE.remove(this);
            super.native_release();
        }

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            // The buffer is duplicated so the caller's position and order are left alone. The
            // parameter id is the int at offset 0, in native order, as AudioEffect packs it.
            switch (param.duplicate().order(ByteOrder.nativeOrder()).getInt(0)) {
                case STRENGTH_SUPPORTED:
                    // "Strength supported" is answered as the int 1, which means true.
                    return Optional.of(ByteBuffer.wrap(AudioEffect.intToByteArray(1)));
                case STRENGTH:
                    return Optional.of(shorts((short) 0));
                default:
                    return super.getDefaultParameter(param);
            }
        }
    }

    /**
     * The equalizer: two presets ("Flat" and "Loud": every band at 0 and at 300 mB), levels from -1500 to 1500 mB,
     * "Flat" and 0 mB until set, and, as the platform's equalizer does, a preset that sets the band levels, a band
     * level of one's own that makes the preset custom (-1), and properties that are the current preset and the band
     * levels.
     */
    @Implements(android.media.audiofx.Equalizer.class)
    public static class Equalizer extends Effect {
        static final short BANDS = 5;
        static final short[] PRESET_LEVELS = { 0, 300 };
        private static final String[] PRESETS = { "Flat", "Loud" };
        private static final int NUMBER_OF_BANDS = 0, LEVEL_RANGE = 1, BAND_LEVEL = 2, CURRENT_PRESET = 6,
                NUMBER_OF_PRESETS = 7, PRESET_NAME = 8, PROPERTIES = 9;

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            // This replaces Effect's defaults entirely; ids missing here get no default at all.
            final ByteBuffer p = param.duplicate().order(ByteOrder.nativeOrder());
            switch (p.getInt(0)) {
                case NUMBER_OF_BANDS:
                    return Optional.of(shorts(BANDS));
                case LEVEL_RANGE:
                    return Optional.of(shorts((short) -1500, (short) 1500));
                case BAND_LEVEL:
                case CURRENT_PRESET:
                    return Optional.of(shorts((short) 0));
                case NUMBER_OF_PRESETS:
                    return Optional.of(shorts((short) PRESETS.length));
                case PRESET_NAME:
                    // The preset index is the second int, at offset 4. An index other than 0 or 1
                    // throws ArrayIndexOutOfBoundsException.
                    return Optional.of(ByteBuffer.wrap(PRESETS[p.getInt(4)].getBytes(StandardCharsets.ISO_8859_1)));
                default:
                    return Optional.empty();
            }
        }

        @Implementation
        @Override
        protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
            final ByteBuffer v = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder());
            switch (ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt(0)) {
                // Each band takes the chosen preset's level, then the break lets the shadow store
                // the preset itself. The preset index is the short at offset 0.
                case CURRENT_PRESET:
                    for (int band = 0; band < BANDS; band++)
                        set(BAND_LEVEL, band, PRESET_LEVELS[v.getShort(0)]);
                    break;
                // The preset is marked custom first, then the level itself is stored after the
                // break.
                case BAND_LEVEL:
                    set(CURRENT_PRESET, -1, (short) -1);
                    break;
                // The value holds the preset short, the band-count short, then one short per band
                // from offset 4. The preset is stored as given, without applying its levels.
                // PROPERTIES itself is never stored.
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
            // Only PROPERTIES is assembled from the stored parameters; every other id goes
            // straight to the shadow.
            if (ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt(0) != PROPERTIES)
                return super.native_getParameter(psize, param, vsize, value);
            final ByteBuffer v = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder());
            // With 5 bands this writes 2 + 2 + 5 × 2 = 14 bytes and returns 14. A smaller value
            // array throws BufferOverflowException.
            v.putShort(get(CURRENT_PRESET, -1)).putShort(BANDS);
            for (int band = 0; band < BANDS; band++)
                v.putShort(get(BAND_LEVEL, band));
            return v.position();
        }

        /** Sets a parameter of one id, or of an id and an index when the index is not negative */
        private void set(int id, int index, short value) {
            final byte[] param = param(id, index);
            // The call goes to the shadow directly, not to this class's override. Otherwise
            // setting a band level here would reset the preset to -1.
            super.native_setParameter(param.length, param, 2, AudioEffect.shortToByteArray(value));
        }

        private short get(int id, int index) {
            // Only the short at offset 0 of the 4-byte value is read.
            final byte[] param = param(id, index), value = new byte[4];
            super.native_getParameter(param.length, param, value.length, value);
            return ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0);
        }

        private static byte[] param(int id, int index) {
            // The buffer is 4 bytes for an id alone and 8 with an index. For example, param(2, 3)
            // gives id 2 followed by index 3.
            final ByteBuffer param = ByteBuffer.allocate(index < 0 ? 4 : 8).order(ByteOrder.nativeOrder()).putInt(id);
            if (index >= 0) param.putInt(index);
            return param.array();
        }
    }

    private static ByteBuffer shorts(short... values) {
        final ByteBuffer buffer = ByteBuffer.allocate(2 * values.length).order(ByteOrder.nativeOrder());
        for (short value : values) buffer.putShort(value);
        // The buffer is rewound so readers start at offset 0. The cast keeps this compiling where
        // rewind() returns Buffer.
        return (ByteBuffer) buffer.rewind();
    }
}
