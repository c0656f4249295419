/*
 * A SQLite-backed content provider whose two tables are declared by the annotated interfaces
 * below. Its static helpers read through the content resolver rather than the database directly.
 * querySettings turns one stored settings string into the platform Settings object for the
 * requested effect type. getEqualizerCustomPreset loads every saved equalizer band level into a
 * map. Both helpers close their cursor in a finally block whatever the outcome.
 */
package app.providers;

import android.content.Context;
import android.database.Cursor;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.text.TextUtils;

import d.sp.SimpleContract;
import d.sp.SimpleProvider;
import d.sp.annotation.Column;
import d.sp.annotation.Table;
import d.sp.database.BaseTable;
import d.sp.utils.Strings;

import java.util.HashMap;
import java.util.Map;

public final class AudioEffectsProvider extends SimpleProvider {
    private static final String DATABASE_FILENAME = "audio-effects.sqlite";

    @Override
    protected String getDatabaseFileName() {
        return DATABASE_FILENAME;
    }

    /**
     * The caller picks T, and it must match type: for example, type 1 needs BassBoost.Settings,
     * and any other T fails with a ClassCastException where the result is assigned. The method
     * returns null when there is no row, when the stored string is null or empty, or when the type
     * is unknown.
     */
    @SuppressWarnings("unchecked")
    public static <T> T querySettings(Context context, int type) {
        Cursor cursor = context.getContentResolver().query(
            SimpleContract.getContentUri(context, AudioEffectsProvider.class, AudioEffects.class),
            new String[]{AudioEffects.COLUMN_SETTINGS},
            Strings.join(AudioEffects.COLUMN_TYPE, '=', type), null, null
        );
        try {
            // Only the first row is read; because COLUMN_TYPE is unique, at most one row can
            // match.
            if (cursor != null && cursor.moveToFirst()) {
                String settings = cursor.getString(cursor.getColumnIndex(AudioEffects.COLUMN_SETTINGS));
                if (!TextUtils.isEmpty(settings)) {
                    switch (type) {
                        case AudioEffects.TYPE_EQUALIZER:
                            // Each Settings(String) constructor parses the format produced by that
                            // class's toString, so the stored text must have been written that
                            // way.
                            return (T) new Equalizer.Settings(settings);
                        case AudioEffects.TYPE_BASS_BOOST:
                            return (T) new BassBoost.Settings(settings);
                        case AudioEffects.TYPE_VIRTUALIZER:
                            return (T) new Virtualizer.Settings(settings);
                    }
                }
            }
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * The method never returns null: with a null cursor or no rows it returns an empty map.
     */
    public static Map<Short, Short> getEqualizerCustomPreset(Context context) {
        Map<Short, Short> result = new HashMap<>();
        Cursor cursor = context.getContentResolver().query(
            SimpleContract.getContentUri(context, AudioEffectsProvider.class, EqualizerCustomPreset.class),
            null, null, null, null
        );
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int bandColumnIndex = cursor.getColumnIndex(EqualizerCustomPreset.COLUMN_BAND);
                int valueColumnIndex = cursor.getColumnIndex(EqualizerCustomPreset.COLUMN_LEVEL);
                do {
                    short band = cursor.getShort(bandColumnIndex);
                    short level = cursor.getShort(valueColumnIndex);
                    // Because COLUMN_BAND is unique, each band appears once, so no put overwrites
                    // an earlier one.
                    result.put(band, level);
                } while (cursor.moveToNext());
            }
            return result;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private static final String CLASSNAME = AudioEffectsProvider.class.getName();

    /**
     * This table holds one row per equalizer band; level defaults to 0 when it is not given.
     */
    @Table(EqualizerCustomPreset.TABLE_NAME)
    public interface EqualizerCustomPreset extends BaseTable {
        String TABLE_NAME = "equalizer_custom_preset";
        @Column(type = Column.Type.INTEGER, notNull = true, primaryKey = true)
        String _ID = "_id";
        @Column(type = Column.Type.INTEGER, notNull = true, unique = true)
        String COLUMN_BAND = "band";
        @Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = 0)
        String COLUMN_LEVEL = "level";
    }

    @Table(AudioEffects.TABLE_NAME)
    public interface AudioEffects extends BaseTable {
        String TABLE_NAME = "audio_effects";
        @Column(type = Column.Type.INTEGER, notNull = true, primaryKey = true)
        String _ID = "_id";
        /**
         * The uniqueness constraint keeps a single settings row per effect type, which
         * querySettings relies on.
         */
        @Column(type = Column.Type.INTEGER, notNull = true, unique = true)
        String COLUMN_TYPE = "type";
        @Column(type = Column.Type.TEXT)
        String COLUMN_SETTINGS = "settings";

        /**
         * These values are stored in COLUMN_TYPE and are the cases querySettings switches on; any
         * other value yields null.
         */
        int TYPE_EQUALIZER = 0;
        int TYPE_BASS_BOOST = 1;
        int TYPE_VIRTUALIZER = 2;
    }
}
