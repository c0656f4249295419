package d.sp.database;

import d.sp.annotation.Column;

/**
 * Table contract whose items are keyed by an auto-incremented integer primary key.
 */
public interface BaseTable extends BaseEmptyTable {

	/**
	 * An unique numeric identifier for an item.
	 */
	@Column(type=Column.Type.INTEGER, primaryKey=true, autoIncrement=true, notNull=true)
	public static final String _ID = "_id";

}
