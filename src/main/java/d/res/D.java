/*
 * Identity, version and log tag of the res library, plus a mutable debug switch.
 */
package d.res;

public final class D {
    public final static String ID = "5d25fcbf-f676241a-ec1d415a-87343c27";
    public static final String CODE_NAME = "res";
    /**
     * Capitalizes the first letter of the code name, giving Res.
     */
    public static final String NAME = CODE_NAME.toUpperCase().charAt(0) + CODE_NAME.substring(1);
    public static final String VERSION_NAME = "0.1.2";
    public static final String RELEASE_DATE = "April 22nd, 2020";
    /**
     * Yields res::0.1.2.
     */
    public static final String TAG = CODE_NAME + "::" + VERSION_NAME;
    public static boolean DEBUG = false;

    private D() {
    }
}
