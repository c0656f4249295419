/*
 * Exercises the provider through the content resolver on the audio effects table: how inserts
 * handle conflicts, how an item URI narrows update and delete, the raw SQL mode switched on by a
 * query parameter, and change notification across tables. The helpers insert a row from a type and
 * settings, read the settings of the first row a URI reaches, and tag a URI for raw SQL.
 */
package d.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import app.providers.AudioEffectsProvider;
import app.providers.AudioEffectsProvider.AudioEffects;
import app.providers.AudioEffectsProvider.EqualizerCustomPreset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider rules, on AudioEffectsProvider's tables. */
@RunWith(RobolectricTestRunner.class)
public class SimpleProviderTest {

    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Table URI built from the provider class and the contract class; insert returns item URIs
     * that append the new row id to it.
     */
    private final Uri effects = SimpleContract.getContentUri(RuntimeEnvironment.getApplication(), AudioEffectsProvider.class, AudioEffects.class);

    private Uri insert(int type, String settings) {
        final ContentValues values = new ContentValues();
        values.put(AudioEffects.COLUMN_TYPE, type);
        values.put(AudioEffects.COLUMN_SETTINGS, settings);
        return cr.insert(effects, values);
    }

    private String settingsOf(Uri uri) {
        try (Cursor c = cr.query(uri, new String[] { AudioEffects.COLUMN_SETTINGS }, null, null, null)) {
            // Gives null when the URI reaches no row; when it reaches several, only the first
            // row's settings are returned.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static Uri raw(Uri uri) {
        // Keeps the path and any other parameters, so an item URI keeps its id and gains only the
        // raw SQL flag.
        return uri.buildUpon().appendQueryParameter(SimpleContract.PARAM_USE_RAW_SQL, SimpleContract.TRUE_AS_STRING).build();
    }

    @Test
    public void insertWithoutReplaceFailsOnConflict() {
        final Uri item = insert(0, "a");
        try {
            // Reuses type 0 with different settings and asks for no replace, so the test expects a
            // constraint exception.
            insert(0, "b");
            fail();
        } catch (SQLiteConstraintException expected) {
        }
        // The failed insert must leave the first row as it was.
        assertEquals("a", settingsOf(item));
    }

    @Test
    public void itemUriLimitsTheRowsReached() {
        final Uri first = insert(0, "a");
        final Uri second = insert(1, "b");
        final ContentValues values = new ContentValues();
        values.put(AudioEffects.COLUMN_SETTINGS, "c");

        // The item URI alone reaches only its own row, so exactly one row changes.
        assertEquals(1, cr.update(second, values, null, null));
        // The selection is applied on top of the item id: the second row has type 1, so "type = 0"
        // matches nothing and no row changes.
        assertEquals(0, cr.update(second, values, AudioEffects.COLUMN_TYPE + " = 0", null));
        assertEquals("a", settingsOf(first));
        assertEquals(1, cr.delete(first, null, null));
        // After the first row is deleted, only the updated second row is left, so the first row
        // the table URI reaches holds "c".
        assertEquals("c", settingsOf(effects));
    }

    @Test
    public void rawSqlModeRunsTheGivenStatements() {
        final Uri item = insert(2, "a");
        // In raw mode a query with no statement in its selection returns no cursor.
        assertNull(cr.query(raw(effects), null, null, null, null));

        // the statement decides the rows, not the item id of the uri
        assertEquals(1, cr.update(raw(ContentUris.withAppendedId(effects, 99)), null,
            "UPDATE audio_effects SET settings = ? WHERE type = ?", new String[] { "b", "2" }));
        // With null values the INSERT statement is passed in a query parameter; the returned URI
        // carries the id the statement set, 9.
        final Uri inserted = cr.insert(raw(effects).buildUpon()
            .appendQueryParameter(SimpleContract.PARAM_RAW_SQL, "INSERT INTO audio_effects (_id, type) VALUES (9, 1)").build(), null);
        assertEquals(9, ContentUris.parseId(inserted));
        // Here the selection is the whole SELECT and its arguments bind to the placeholders; it
        // reads back the value the raw UPDATE set.
        try (Cursor c = cr.query(raw(effects), null, "SELECT settings FROM audio_effects WHERE _id = ?",
                new String[] { item.getLastPathSegment() }, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("b", c.getString(0));
        }
    }

    @Test
    public void cursorsHearOfChangesToAnyTable() {
        // A one-element array, so the anonymous observer can set a flag that the test then reads.
        final boolean[] changed = { false };
        // The cursor is on the custom preset table, yet an insert into the audio effects table
        // must still reach its observer.
        try (Cursor c = cr.query(SimpleContract.getContentUri(RuntimeEnvironment.getApplication(),
                AudioEffectsProvider.class, EqualizerCustomPreset.class), null, null, null, null)) {
            c.registerContentObserver(new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    changed[0] = true;
                }
            });
            insert(0, "a");
        }
        assertTrue(changed[0]);
    }
}
