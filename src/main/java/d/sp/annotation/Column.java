package d.sp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@code static final String} field of a {@link Table} contract as a column; the field's
 * value is the column name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

	/**
	 * Column types, as SQLite names them.
	 */
	public static enum Type {
		INTEGER, TEXT
	}

	/**
	 * Required: every column names its SQLite type.
	 */
	Type type();

	boolean primaryKey() default false;

	boolean autoIncrement() default false;

	boolean notNull() default false;

	boolean unique() default false;

	/**
	 * When true, the column gets {@code DEFAULT} {@link #defaultValueAsLong()}.
	 */
	boolean hasDefaultValue() default false;

	/**
	 * Used only when hasDefaultValue is true, so a default of 0 must set both.
	 */
	long defaultValueAsLong() default 0;

}
