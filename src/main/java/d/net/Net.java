/*
 * Identifying constants for the networking library: its names, version, a fixed identifier and a
 * tag.
 */
package d.net;

public final class Net {
    public static final String LIB_NAME = "Net";
    public static final String LIB_CODE_NAME = "net";
    public static final String LIB_VERSION_NAME = "0.1.0";
    public static final String UUID = "d6214c65-2207-4a66-aea2-cad2817b52d2";
    public static final String TAG = "NET_9104E59C_0.1.0";
    public static final String RELEASE_DATE = "April 2nd, 2020";

    private Net() {
    }
}
