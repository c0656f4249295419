package d.sp.simplesettings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import d.sp.SimpleContract;
import d.sp.SimpleProvider;
import d.sp.annotation.Column;
import d.sp.annotation.Table;
import d.sp.database.BaseTable;

/**
 * Stores settings as key/value rows. This class is the default store; subclasses keep their
 * settings in a database of their own.
 */
public class SimpleSettingsProvider extends SimpleProvider {

	@Override
	protected String getDatabaseFileName() {
		// Subclasses return a file name of their own, which keeps their settings apart from this
		// default store.
		return "simple-settings.sqlite";
	}

	/**
	 * The settings table, and helpers to read and write its values.
	 */
	@Table(SimpleSettings.TABLE_NAME)
	public static final class SimpleSettings implements BaseTable {

		public static final String TABLE_NAME = "simple_settings";

		/**
		 * The unique key keeps one row per key, which the replacing insert in setValue relies on.
		 */
		@Column(type = Column.Type.TEXT, notNull = true, unique = true)
		public static final String COLUMN_KEY = "key";

		@Column(type = Column.Type.TEXT)
		public static final String COLUMN_VALUE = "value";

		/**
		 * Sets the value of a key in the given store.
		 */
		public static void setValue(Context context, Class<? extends SimpleSettingsProvider> provider, String key, long value) {
			final ContentValues values = new ContentValues();
			values.put(COLUMN_KEY, key);
			values.put(COLUMN_VALUE, value);
			// The replace parameter asks the provider to overwrite the row of an existing key
			// instead of failing on the unique key.
			context.getContentResolver().insert(
				SimpleContract.getContentUri(context, provider, SimpleSettings.class).buildUpon()
					.appendQueryParameter(SimpleContract.PARAM_REPLACE, SimpleContract.TRUE_AS_STRING)
					.build(),
				values);
		}

		/**
		 * @return the value of a key in the given store, or the default value if the key has none
		 */
		public static long getLong(Context context, Class<? extends SimpleSettingsProvider> provider, String key, long defaultValue) {
			// A null cursor, a missing row and a NULL value all give the default value.
			final Cursor cursor = context.getContentResolver().query(
				SimpleContract.getContentUri(context, provider, SimpleSettings.class),
				new String[] { COLUMN_VALUE }, COLUMN_KEY + " = ?", new String[] { key }, null);
			try {
				return cursor != null && cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : defaultValue;
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}

		/**
		 * Sets the value of a key in the default store.
		 */
		public static void setValue(Context context, String key, boolean value) {
			// Booleans are stored as 1 or 0.
			setValue(context, SimpleSettingsProvider.class, key, value ? 1 : 0);
		}

		/**
		 * @return the value of a key in the default store, or the default value if the key has none
		 */
		public static boolean getBoolean(Context context, String key, boolean defaultValue) {
			// Any non-zero stored value reads back as true, not only 1.
			return getLong(context, SimpleSettingsProvider.class, key, defaultValue ? 1 : 0) != 0;
		}

		private SimpleSettings() {
		}

	}

}
