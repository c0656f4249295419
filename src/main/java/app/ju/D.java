/*
 * Version string, a log tag built from it, and a mutable global debug flag.
 */
package app.ju;

public final class D {
    public static final String VERSION = "0.4.0";
    public static final String TAG = "JU::" + VERSION;
    public static boolean DEBUG = false;

    private D() {
    }
}
