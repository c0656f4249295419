package d.sp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a table contract, whose {@link Column} fields are the columns of the table.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {

	/**
	 * The table name, which is also the path of its content uri.
	 */
	String value();

	/**
	 * The sort order of queries that give none.
	 */
	String defaultSortOrder() default "";

	/**
	 * The database version in which the table appeared.
	 */
	int since() default 1;

}
