/*
 * Finds a display name for a Uri. File Uris give their last path segment directly. Other Uris go
 * through the ContentResolver, which is queried for the DISPLAY_NAME column of the first row. Null
 * is returned when the cursor is null or empty, or when any Throwable is caught and logged.
 */
package app.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

public final class URIs {

    private URIs() {
        super();
    }

    public static String getOpenableUriDisplayName(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getLastPathSegment();
        }
        try (Cursor cursor = context.getContentResolver()
                .query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        } catch (Throwable e) {
            Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
        }
        return null;
    }

}
