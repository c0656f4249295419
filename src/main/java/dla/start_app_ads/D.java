/*
 * Holds the module's constants: TAG joins CODE_NAME and VERSION, and DEBUG, false by default,
 * gates the callback logging.
 */
package dla.start_app_ads;

public final class D {

	private D(){
	}

    public static final String CODE_NAME = "start-app-ads";
    public static final String VERSION = "0.2.0";
	public static final String TAG = CODE_NAME + "::" + VERSION;
    public static final String ID = "e3de26ab-0efb4f4a-61698afb-204c3d06";

    public static boolean DEBUG;
}
