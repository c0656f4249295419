/*
 * Contract for an ad that is loaded first and shown on demand, reporting through an
 * InterstitialEventListener.
 */
package dla.ads;

public interface Interstitial
{
	void load();
	boolean isLoaded();
	void show();
	void destroy();
	void setEventListener(InterstitialEventListener eventListener);
	String name();
}
