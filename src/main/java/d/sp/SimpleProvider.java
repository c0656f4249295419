package d.sp;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import d.sp.annotation.Table;
import d.sp.database.BaseTable;
import d.sp.database.BaseTimingTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A content provider over one SQLite database, whose tables are the public member types of the
 * provider class that carry {@link Table}.
 * <p>
 * Uris are {@code content://<authority>/<table>} for a whole table and
 * {@code content://<authority>/<table>/<_id>} for one item. Query parameters:
 * {@link SimpleContract#PARAM_USE_RAW_SQL} runs the selection (or {@link SimpleContract#PARAM_RAW_SQL})
 * as a whole SQL statement, {@link SimpleContract#PARAM_REPLACE} makes an insert replace the rows it
 * conflicts with.
 * </p>
 * Every change is notified on the table uri, and cursors are notified by any change of the
 * provider, as joins may read several tables.
 */
public abstract class SimpleProvider extends ContentProvider {

	/**
	 * Shared by all instances and threads. Two threads may both look up the same provider; they
	 * store the same authority.
	 */
	private static final Map<Class<?>, String> AUTHORITIES = new ConcurrentHashMap<Class<?>, String>();

	/**
	 * Uris to notify once the batch that this thread runs is committed; null outside batches.
	 */
	private final ThreadLocal<Set<Uri>> batchChanges = new ThreadLocal<Set<Uri>>();

	/**
	 * Written only in onCreate and read afterwards.
	 */
	private final Map<String, Class<?>> tables = new HashMap<String, Class<?>>();
	private SQLiteOpenHelper openHelper;

	/**
	 * @return the authorities that the manifest declares for the provider class
	 */
	public static String getAuthorities(Context context, Class<? extends ContentProvider> provider) {
		String authorities = AUTHORITIES.get(provider);
		if (authorities == null) {
			try {
				authorities = context.getPackageManager()
					.getProviderInfo(new ComponentName(context, provider), 0).authority;
			} catch (PackageManager.NameNotFoundException e) {
				throw new IllegalArgumentException("Provider not declared: " + provider.getName(), e);
			}
			AUTHORITIES.put(provider, authorities);
		}
		return authorities;
	}

	/**
	 * @return the database file name
	 */
	protected abstract String getDatabaseFileName();

	/**
	 * @return the database version; {@link #onDatabaseUpgrade(SQLiteDatabase, int, int)} is called
	 * when it rises
	 */
	protected int getDatabaseVersion() {
		return 1;
	}

	/**
	 * Upgrades an existing database; new tables are created by the subclass itself, through
	 * {@link SimpleContract#buildSqlCreator(Class, String)}.
	 */
	protected void onDatabaseUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public boolean onCreate() {
		// getClasses returns public member types, inherited ones included. Two types with the same
		// table name keep only the later one.
		for (Class<?> type : getClass().getClasses())
			if (type.isAnnotationPresent(Table.class))
				tables.put(SimpleContract.getTableName(type), type);

		// The helper opens the database lazily, on the first getWritableDatabase call.
		openHelper = new SQLiteOpenHelper(getContext(), getDatabaseFileName(), null, getDatabaseVersion()) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				// Runs only when the database file is first created. Tables added later must be
				// created in onDatabaseUpgrade.
				for (Class<?> table : tables.values())
					db.execSQL(SimpleContract.buildSqlCreator(table, null));
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				onDatabaseUpgrade(db, oldVersion, newVersion);
			}
		};
		return true;
	}

	/**
	 * @return the table class that the uri names
	 * @throws IllegalArgumentException if the uri names no table or item
	 */
	private Class<?> getTable(Uri uri) {
		// Only /table or /table/id are accepted, with the first segment naming a registered table.
		final Class<?> table = uri.getPathSegments().size() <= 2 && uri.getPathSegments().size() > 0
			? tables.get(uri.getPathSegments().get(0)) : null;
		if (table == null)
			throw new IllegalArgumentException("Unknown URI: " + uri);
		return table;
	}

	/**
	 * @return the selection, restricted to the item if the uri names one
	 */
	private static String getSelection(Uri uri, String selection) {
		// An item uri adds "_id = ?", ANDed with the caller's selection.
		return uri.getPathSegments().size() < 2
			? selection : DatabaseUtils.concatenateWhere(selection, BaseTable._ID + " = ?");
	}

	private static String[] getSelectionArgs(Uri uri, String[] selectionArgs) {
		// The id is appended last, matching the "?" added last in getSelection. A last segment
		// that is not a number throws NumberFormatException.
		return uri.getPathSegments().size() < 2
			? selectionArgs : DatabaseUtils.appendSelectionArgs(selectionArgs,
				new String[] { Long.toString(ContentUris.parseId(uri)) });
	}

	private static boolean isRawSql(Uri uri) {
		return SimpleContract.getBooleanQueryParameter(uri, SimpleContract.PARAM_USE_RAW_SQL, false);
	}

	/**
	 * @return the table uri of the uri, without item id and query parameters
	 */
	private Uri getTableUri(Uri uri) {
		// Item id and query parameters are dropped, so every change of a table is notified on the
		// same uri.
		return new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority())
			.appendPath(SimpleContract.getTableName(getTable(uri))).build();
	}

	private void notifyChange(Uri uri) {
		final Uri tableUri = getTableUri(uri);
		// Inside a batch the uri is only collected, and the set holds each table once.
		final Set<Uri> changes = batchChanges.get();
		if (changes != null)
			changes.add(tableUri);
		else
			getContext().getContentResolver().notifyChange(tableUri, null, false);
	}

	@Override
	public String getType(Uri uri) {
		// Called only for its check: an unknown uri throws.
		getTable(uri);
		return uri.getPathSegments().size() < 2
			? ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + uri.getAuthority()
			: SimpleContract.getContentItemType(uri.getAuthority());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final SQLiteDatabase db = openHelper.getWritableDatabase();
		final Cursor cursor;
		if (isRawSql(uri)) {
			// Raw mode needs the statement in selection and returns null without one. The uri's
			// table is not checked in raw mode.
			if (selection == null)
				return null;
			cursor = db.rawQuery(selection, selectionArgs);
		} else {
			final Class<?> table = getTable(uri);
			final String defaultSortOrder = table.getAnnotation(Table.class).defaultSortOrder();
			cursor = db.query(SimpleContract.getTableName(table), projection,
				getSelection(uri, selection), getSelectionArgs(uri, selectionArgs), null, null,
				sortOrder != null ? sortOrder : TextUtils.isEmpty(defaultSortOrder) ? null : defaultSortOrder);
		}
		// Registered on the authority root so that a change notified on any table uri of this
		// provider reaches the cursor, since joins may read several tables.
		cursor.setNotificationUri(getContext().getContentResolver(),
			new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority()).build());
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final SQLiteDatabase db = openHelper.getWritableDatabase();
		// Checked even for raw SQL, because the notification and the returned uri need the table.
		final Class<?> table = getTable(uri);
		final long id;
		if (isRawSql(uri)) {
			final SQLiteStatement statement = db.compileStatement(uri.getQueryParameter(SimpleContract.PARAM_RAW_SQL));
			try {
				// executeInsert gives the row id of the insert, or -1 when the statement inserted
				// nothing.
				id = statement.executeInsert();
			} finally {
				statement.close();
			}
		} else {
			// A copy, so the timestamps are not added to the caller's values.
			values = new ContentValues(values);
			if (BaseTimingTable.class.isAssignableFrom(table)) {
				// One timestamp for both columns, so a new row has equal dates; values the caller
				// gave are kept.
				final long now = System.currentTimeMillis();
				if (!values.containsKey(BaseTimingTable._DATE_CREATED))
					values.put(BaseTimingTable._DATE_CREATED, now);
				if (!values.containsKey(BaseTimingTable._DATE_MODIFIED))
					values.put(BaseTimingTable._DATE_MODIFIED, now);
			}
			// In replace mode a failure yields -1 and a uri ending in /-1; otherwise it throws an
			// SQLException.
			id = SimpleContract.getBooleanQueryParameter(uri, SimpleContract.PARAM_REPLACE, false)
				? db.insertWithOnConflict(SimpleContract.getTableName(table), null, values, SQLiteDatabase.CONFLICT_REPLACE)
				: db.insertOrThrow(SimpleContract.getTableName(table), null, values);
		}
		notifyChange(uri);
		return ContentUris.withAppendedId(getTableUri(uri), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = openHelper.getWritableDatabase();
		final int count;
		if (isRawSql(uri)) {
			final String sql = uri.getQueryParameter(SimpleContract.PARAM_RAW_SQL);
			// PARAM_RAW_SQL holds the statement when present, else the selection does. Arguments
			// are bound as strings.
			final SQLiteStatement statement = db.compileStatement(sql != null ? sql : selection);
			try {
				if (selectionArgs != null)
					statement.bindAllArgsAsStrings(selectionArgs);
				count = statement.executeUpdateDelete();
			} finally {
				statement.close();
			}
		} else {
			final Class<?> table = getTable(uri);
			// Values are copied only when the timestamp must be added.
			if (BaseTimingTable.class.isAssignableFrom(table) && !values.containsKey(BaseTimingTable._DATE_MODIFIED)) {
				values = new ContentValues(values);
				values.put(BaseTimingTable._DATE_MODIFIED, System.currentTimeMillis());
			}
			count = db.update(SimpleContract.getTableName(table), values,
				getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
		}
		// Notified even when no row changed.
		notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final int count = openHelper.getWritableDatabase().delete(SimpleContract.getTableName(getTable(uri)),
			getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
		notifyChange(uri);
		return count;
	}

	/**
	 * Applies the operations in one transaction: all of them, or none if one fails.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
		throws OperationApplicationException {
		final SQLiteDatabase db = openHelper.getWritableDatabase();
		final Set<Uri> changes = new LinkedHashSet<Uri>();
		batchChanges.set(changes);
		// Operations run through this provider's insert, update and delete on this thread, so
		// their writes join this transaction and their notifications go to changes.
		db.beginTransaction();
		try {
			final ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			// Without setTransactionSuccessful this rolls back. The collected uris are notified
			// either way.
			db.endTransaction();
			// Removed first, so later single operations on this thread notify at once again.
			batchChanges.remove();
			for (Uri uri : changes)
				getContext().getContentResolver().notifyChange(uri, null, false);
		}
	}

}
