/*
 * Holds library constants: a version, an id string, a log tag built from the version, and a DEBUG
 * flag that is not final and can be changed at runtime.
 */
package d.fad7;

public final
class D {

private
D() {//disallow instantiation
}//D

public static final String VERSION = "0.7.0";
public static final String ID = "06a04e4f-348c1179-d98b93f3-01244f60";
public static final String TAG = "FAD7::" + VERSION;

public static boolean DEBUG = false;

}//D
