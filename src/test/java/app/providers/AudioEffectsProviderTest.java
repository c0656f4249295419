/*
 * Checks that AudioEffectsProvider stores audio-effect settings written as batch inserts through
 * CPOExecutor and reads them back with `querySettings` and `getEqualizerCustomPreset`. A second
 * write with the same key is expected to replace the first, not add a row.
 */
package app.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.media.audiofx.BassBoost;
import android.net.Uri;

import d.sp.SimpleContract;
import d.sp.services.CPOExecutor;
import d.sp.services.CPOExecutorTest;
import d.sp.utils.CPOBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioEffectsProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Saves rows as AudioEffectsFragment does: replacing inserts in a CPOExecutor batch. */
    private void save(Class<?> table, String column, Object key, String valueColumn, Object value) {
        // The content URI of the given table, with a query parameter set to
        // `SimpleContract.TRUE_AS_STRING`, which the assertions below expect to turn an insert
        // with an existing key into a replacement.
        final Uri uri = SimpleContract.getContentUri(app, AudioEffectsProvider.class, table).buildUpon()
            .appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.replace", SimpleContract.TRUE_AS_STRING)
            .build();
        CPOExecutor.IntentBuilder.newBatchOperations(app, null, uri.getAuthority())
            .addOperations(CPOBuilder.newInsert(uri).withValue(column, key).withValue(valueColumn, value).build())
            .start();
        // Each save runs the started batch before returning, so the queries that follow see its
        // rows.
        CPOExecutorTest.runStartedCommands();
    }

    @Test
    public void settingsAreSavedAndReadBack() {
        // With nothing saved yet, no bass-boost settings are expected.
        assertNull(AudioEffectsProvider.querySettings(app, AudioEffectsProvider.AudioEffects.TYPE_BASS_BOOST));

        // Type 1 is written here, and the row is then read back through TYPE_BASS_BOOST.
        save(AudioEffectsProvider.AudioEffects.class, "type", 1, "settings", "BassBoost;strength=300");
        save(AudioEffectsProvider.AudioEffects.class, "type", 1, "settings", "BassBoost;strength=700");
        final BassBoost.Settings settings =
            AudioEffectsProvider.querySettings(app, AudioEffectsProvider.AudioEffects.TYPE_BASS_BOOST);
        // 700 rather than 300 shows that the second save replaced the first.
        assertEquals(700, settings.strength);

        save(AudioEffectsProvider.EqualizerCustomPreset.class, "band", (short) 2, "level", (short) -150);
        save(AudioEffectsProvider.EqualizerCustomPreset.class, "band", (short) 2, "level", (short) 300);
        final Map<Short, Short> preset = AudioEffectsProvider.getEqualizerCustomPreset(app);
        // One entry after two saves for band 2 confirms that the row was replaced, holding the
        // later level of 300.
        assertEquals(1, preset.size());
        assertEquals(Short.valueOf((short) 300), preset.get((short) 2));
    }
}
