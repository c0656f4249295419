package d.sp.utils;

import android.content.ContentProviderOperation;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Factories of {@link ContentProviderOperation} builders.
 */
public final class CPOBuilder {

	public static ArrayList<ContentProviderOperation> newOperations() {
		return new ArrayList<ContentProviderOperation>();
	}

	public static ContentProviderOperation.Builder newInsert(Uri uri) {
		return ContentProviderOperation.newInsert(uri);
	}

	public static ContentProviderOperation.Builder newUpdate(Uri uri) {
		return ContentProviderOperation.newUpdate(uri);
	}

	/**
	 * @param selection the rows to update, as an SQL WHERE clause without the WHERE
	 */
	public static ContentProviderOperation.Builder newUpdate(Uri uri, String selection) {
		// The selection takes no arguments, so it must carry its values in the SQL rather than as
		// ? placeholders.
		return newUpdate(uri).withSelection(selection, null);
	}

	public static ContentProviderOperation.Builder newDelete(Uri uri) {
		return ContentProviderOperation.newDelete(uri);
	}

	/**
	 * @param selection the rows to delete, as an SQL WHERE clause without the WHERE
	 */
	public static ContentProviderOperation.Builder newDelete(Uri uri, String selection) {
		// As in newUpdate, values go into the selection itself, not as ? placeholders.
		return newDelete(uri).withSelection(selection, null);
	}

	private CPOBuilder() {
	}

}
