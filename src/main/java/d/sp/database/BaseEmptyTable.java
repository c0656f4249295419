/*
 * Declares an empty root interface that BaseTable extends; it defines no columns.
 */
package d.sp.database;

public interface BaseEmptyTable {

}
