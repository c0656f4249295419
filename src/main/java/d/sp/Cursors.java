package d.sp;

import android.database.Cursor;
import android.util.Log;

/**
 * This class consists exclusively of static methods that operate on or return {@link Cursor}
 * or related objects.
 */
public final
class Cursors {
    /**
     * Similar to {@link Cursor#getCount()}, except:
     * <ol>
     *     <li>It takes {@code null} or a closed cursor as param and returns {@code 0}</li>
     *     <li>It won't throw; any {@link Throwable} is logged and {@code 0} is returned
     *         instead</li>
     * </ol>
     */
    public static //
    int getCount(final Cursor cursor) {
        // Checking isClosed first keeps getCount from being called on a closed cursor; a null or
        // closed cursor both yield 0.
        if ((cursor != null) && !cursor.isClosed()) {
            try {
                return cursor.getCount();
            }
            catch (final Throwable e) {
                Log.e("D::SP::0.1.2", e.getMessage(), e);
                return 0;
            }
        }
        return 0;
    }

    // Suppress default constructor for noninstantiability
    private
    Cursors() {
    }
}
