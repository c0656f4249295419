package d.sp;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import d.sp.annotation.Column;
import d.sp.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Uris, query parameters and SQL of the tables that a {@link SimpleProvider} serves.
 */
public final class SimpleContract {

	/**
	 * The value that turns a boolean query parameter on.
	 */
	public static final String TRUE_AS_STRING = "true";

	/**
	 * Boolean query parameter: the selection of a query or an update is a whole SQL statement,
	 * unless {@link #PARAM_RAW_SQL} gives it.
	 */
	public static final String PARAM_USE_RAW_SQL = Sp.ID + ".use_raw_sql";

	/**
	 * Query parameter holding the SQL statement that an insert or update runs in raw SQL mode.
	 */
	public static final String PARAM_RAW_SQL = Sp.ID + ".raw_sql";

	/**
	 * Boolean query parameter: an insert replaces the rows it conflicts with.
	 */
	public static final String PARAM_REPLACE = Sp.ID + ".replace";

	/**
	 * @return {@code content://<provider authority>/<table name>}
	 */
	public static Uri getContentUri(Context context, Class<? extends ContentProvider> provider, Class<?> table) {
		// The table class must carry Table: getAnnotation returns null otherwise and getTableName
		// throws NullPointerException.
		return new Uri.Builder()
			.scheme(ContentResolver.SCHEME_CONTENT)
			.authority(SimpleProvider.getAuthorities(context, provider))
			.appendPath(getTableName(table))
			.build();
	}

	/**
	 * @return {@code content://<provider authority>/<table name>/<id>}
	 */
	public static Uri getContentItemUri(Context context, Class<? extends ContentProvider> provider, Class<?> table, long id) {
		return ContentUris.withAppendedId(getContentUri(context, provider, table), id);
	}

	public static String getContentItemType(String authority) {
		// For example, authority a.b gives vnd.android.cursor.item/vnd.a.b.
		return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + authority;
	}

	public static boolean getBooleanQueryParameter(Uri uri, String key, boolean defaultValue) {
		// "false" and "0" read as false, ignoring case, and any other value as true; a missing key
		// gives defaultValue.
		return uri.getBooleanQueryParameter(key, defaultValue);
	}

	/**
	 * @return the {@link Table#value()} of the table class
	 */
	public static String getTableName(Class<?> table) {
		return table.getAnnotation(Table.class).value();
	}

	/**
	 * Builds the statement that creates a table from the {@link Column} fields of its class and of
	 * the types it extends. A column declared again in a subtype takes the subtype's definition.
	 * @param table the table class
	 * @param tableName the name of the table to create, or null for the table's own name
	 * @return a {@code CREATE TABLE IF NOT EXISTS} statement
	 */
	public static String buildSqlCreator(Class<?> table, String tableName) {
		// A key put again keeps its first position but takes the new Column, so redefined columns
		// stay in the supertype's place.
		final Map<String, Column> columns = new LinkedHashMap<String, Column>();
		collectColumns(table, columns);

		final StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
			.append(tableName != null ? tableName : getTableName(table)).append(" (");
		for (Map.Entry<String, Column> entry : columns.entrySet()) {
			final Column column = entry.getValue();
			// The name of the type enum constant is written as the SQL type.
			sql.append(entry.getKey()).append(' ').append(column.type().name());
			if (column.primaryKey())
				sql.append(" PRIMARY KEY");
			if (column.autoIncrement())
				sql.append(" AUTOINCREMENT");
			if (column.notNull())
				sql.append(" NOT NULL");
			if (column.unique())
				sql.append(" UNIQUE");
			if (column.hasDefaultValue())
				sql.append(" DEFAULT ").append(column.defaultValueAsLong());
			sql.append(", ");
		}
		// Removes the ", " after the last column.
		sql.setLength(sql.length() - 2);
		return sql.append(")").toString();
	}

	/**
	 * Puts the columns of the super types first, so that the subtype's own fields replace theirs.
	 */
	private static void collectColumns(Class<?> type, Map<String, Column> columns) {
		// Superclass first, then interfaces, then the type's own fields, so the most derived
		// definition is put last and wins.
		if (type.getSuperclass() != null)
			collectColumns(type.getSuperclass(), columns);
		for (Class<?> superInterface : type.getInterfaces())
			collectColumns(superInterface, columns);

		for (Field field : type.getDeclaredFields()) {
			final Column column = field.getAnnotation(Column.class);
			// Only static fields are read, since their value is fetched with a null receiver.
			if (column == null || !Modifier.isStatic(field.getModifiers()))
				continue;
			try {
				// The field's value, not its name, is the column name, and it must be a String. A
				// field this class cannot access ends in IllegalArgumentException.
				columns.put((String) field.get(null), column);
			} catch (IllegalAccessException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	private SimpleContract() {
	}

}
