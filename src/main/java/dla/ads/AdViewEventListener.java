/*
 * Callbacks from an AdView: loaded, failed with an error code, or video ended.
 */
package dla.ads;

public interface AdViewEventListener
{
	void onLoaded();
	void onFailedToLoad(int errorCode);
	void onVideoEnded();
}
