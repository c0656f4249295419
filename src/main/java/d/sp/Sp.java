package d.sp;

/**
 * Library-wide settings of D::SP.
 */
public final class Sp {

	/**
	 * Logs debug messages when true.
	 */
	public static final boolean DEBUG = false;

	/**
	 * Prefix of the names this library defines, such as its query parameters.
	 */
	public static final String ID = "4210a3a5-141f0147-11609534-6f7cc523";

	/**
	 * Only static settings live here, so the class has no instances.
	 */
	private Sp() {
	}

}
