/*
 * Checks that Cursors.getCount gives the row count of an open cursor and 0 for a closed cursor or
 * for null, using an in-memory MatrixCursor under Robolectric.
 */
package d.sp;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CursorsTest {
    @Test
    public void countsOpenCursorsAndGivesZeroForNullOrClosed() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
        cursor.addRow(new Object[]{1});
        cursor.addRow(new Object[]{2});
        assertEquals(2, Cursors.getCount(cursor));
        cursor.close();
        assertEquals(0, Cursors.getCount(cursor));
        assertEquals(0, Cursors.getCount(null));
    }
}
