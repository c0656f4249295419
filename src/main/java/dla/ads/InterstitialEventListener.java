/*
 * Callbacks for an Interstitial: load success or failure code, then opened and closed.
 */
package dla.ads;

public interface InterstitialEventListener
{
	void onLoaded();
	void onFailedToLoad(int errorCode);
	void onOpened();
	void onClosed();
}
