/*
 * Constants for the ads module: its version, a log tag built from it ("ADS::0.3.5"), and a fixed
 * ID string.
 */
package d.ads;

public final class D {
  private D() {
  }

  public static final String VERSION = "0.3.5";

  public static final String TAG = "ADS::" + VERSION;

  public static final String ID = "cb945999-aeb5b53e-08a044e0-f5994ded";
}
