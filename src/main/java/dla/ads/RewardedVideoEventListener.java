/*
 * Callbacks for a RewardedVideo, from load outcome through playback to reward delivery.
 */
package dla.ads;

public interface RewardedVideoEventListener
{
	void onLoaded();
	void onFailedToLoad(int errorCode);
	void onOpened();
	void onClosed();
	void onStarted();
	void onCompleted();
	void onRewarded(Object rewardItem);
}
