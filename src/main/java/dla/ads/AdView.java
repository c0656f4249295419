/*
 * Contract for an ad presented as an Android View, with load, lifecycle and listener hooks.
 */
package dla.ads;

import android.view.View;

public interface AdView
{
	void pause();
	void resume();
	void destroy();
	void loadAd();
	boolean isLoaded();
	View getView();
	void fillAdContent();
	void setEventListener(AdViewEventListener eventListener);
	int getWidth();
	String name();
}
