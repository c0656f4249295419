package d.sp.database;

import d.sp.annotation.Column;

/**
 * Adds creation and modification timestamps to every item, both non-null integer columns filled by
 * a default when omitted.
 */
public interface BaseTimingTable extends BaseTable {

	/**
	 * Timestamp when the item was created.
	 */
	@Column(type=Column.Type.INTEGER, hasDefaultValue=true, notNull=true)
	public static final String _DATE_CREATED = "_date_created";

	/**
	 * Timestamp when the item was last modified.
	 */
	@Column(type=Column.Type.INTEGER, hasDefaultValue=true, notNull=true)
	public static final String _DATE_MODIFIED = "_date_modified";

}
