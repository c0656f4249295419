/*
 * Constant name, version and identifier strings for the ad contracts; TAG joins the code name, the
 * first eight UUID characters and the version, e.g. "dl-ads::791990ad::0.1.0".
 */
package dla.ads;

public final class Ads
{
	public final static String NAME = "Ads";
	public final static String CODE_NAME = "dl-ads";
	public final static String VERSION = "0.1.0";
	public final static String RELEASE_DATE = "April 3rd, 2020";
	public final static String UUID = "791990ad-6a48-4d69-a4af-07f293f76e72";

	public final static String TAG =
			CODE_NAME + "::" + Ads.UUID.substring(0, 8) + "::" + VERSION;

	protected Ads()
	{
	}

}
