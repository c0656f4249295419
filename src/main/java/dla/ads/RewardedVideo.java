/*
 * Contract for a rewarded video: pause, resume and destroy lifecycle, load, readiness check and
 * show.
 */
package dla.ads;

public interface RewardedVideo
{
	void resume();
	void pause();
	void destroy();
	void loadAd();
	boolean isLoaded();
	void show();
	void setEventListener(RewardedVideoEventListener eventListener);
	String name();
}
