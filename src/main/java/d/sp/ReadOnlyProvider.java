/*
 * Base provider that answers queries only: the uri-taking query hands its arguments, minus the
 * uri, to the abstract four-argument query, so one subclass answers all uris the same way. Insert,
 * update and delete each throw UnsupportedOperationException naming the uri.
 */
package d.sp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * A content provider that only answers queries; inserts, updates and deletes are refused.
 */
public abstract class ReadOnlyProvider extends ContentProvider {

	/**
	 * @see SimpleProvider#getAuthorities(Context, Class)
	 */
	public static String getAuthorities(Context context, Class<? extends ContentProvider> provider) {
		// Reuses the cached manifest lookup, which throws IllegalArgumentException for an
		// undeclared provider.
		return SimpleProvider.getAuthorities(context, provider);
	}

	/**
	 * Answers {@link #query(Uri, String[], String, String[], String)}.
	 */
	public abstract Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder);

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The uri is dropped here.
		return query(projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The exception reaches the resolver's caller.
		throw new UnsupportedOperationException("Read-only: " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Read-only: " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Read-only: " + uri);
	}

}
