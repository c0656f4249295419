/*
 * Version, log tag ("DA::0.2.0") and a mutable DEBUG switch that LiveDataCursor checks before
 * writing each debug log line.
 */
package renbezo.arch;

public final class D {
  private D() {
  }

  public static final String VERSION = "0.2.0";

  public static final String TAG = "DA::" + VERSION;

  ///////////////////////////////////////////////////////////////////////////

  public static boolean DEBUG = false;
}
