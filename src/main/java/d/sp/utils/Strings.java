package d.sp.utils;

import java.lang.reflect.Array;

/**
 * String helpers, mostly to build SQL from its tokens.
 */
public final class Strings {

	/**
	 * Joins the string values of the parts with one space, e.g. {@code join("_id", '=', 5)}
	 * gives {@code "_id = 5"}.
	 */
	public static String join(Object... parts) {
		return joinWith(' ', parts);
	}

	/**
	 * Joins the string values of the parts with the separator. The elements of an array part are
	 * joined as parts of their own.
	 */
	public static String joinWith(char separator, Object... parts) {
		final StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (Object part : parts) {
			// A null part is not an array; it is appended as "null".
			final boolean isArray = part != null && part.getClass().isArray();
			// first is cleared only after an element is written, so an empty array adds neither
			// text nor a separator; join("a", new int[0], "b") gives "a b".
			for (int i = 0; i < (isArray ? Array.getLength(part) : 1); i++, first = false) {
				if (!first)
					builder.append(separator);
				builder.append(String.valueOf(isArray ? Array.get(part, i) : part));
			}
		}
		return builder.toString();
	}

	/**
	 * @param object any object, or null
	 * @param emptyIfNull whether null gives an empty string
	 * @return the string value of the object; for null, an empty string or null
	 */
	public static String toString(Object object, boolean emptyIfNull) {
		// Null gives "" only when asked; otherwise null is passed on.
		return object != null ? object.toString() : emptyIfNull ? "" : null;
	}

	private Strings() {
	}

}
