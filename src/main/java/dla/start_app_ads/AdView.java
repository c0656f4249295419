/*
 * Wraps a StartApp Banner behind the dla.ads.AdView interface. The banner itself is the view
 * handed out, and loadAd forwards to it. The banner's callbacks set isLoaded and pass success or
 * failure to the most recently set AdViewEventListener. Pause, resume, destroy and fillAdContent
 * do nothing here.
 */
package dla.start_app_ads;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.ads.banner.BannerListener;

import dla.ads.AdViewEventListener;

@SuppressWarnings("FieldCanBeLocal")
public final class AdView implements dla.ads.AdView {

	private final Banner banner;
	private boolean isLoaded;
	private AdViewEventListener eventListener;

	public AdView(final Context context) {
		// Field initializers run before the constructor body, so bannerListener, declared further
		// down, is already set when it is passed to the Banner.
		this.banner = new Banner(context, this.bannerListener);
	}

	@Override
	public View getView() {
		return this.banner;
	}

	@Override
	public int getWidth() {
		// The banner spans its parent's full width rather than taking a fixed pixel size.
		return ViewGroup.LayoutParams.MATCH_PARENT;
	}

	@Override
	public void loadAd() {
		this.banner.loadAd();
	}

	@Override
	public boolean isLoaded() {
		return this.isLoaded;
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void destroy() {
	}

	@Override
	public void setEventListener(final AdViewEventListener eventListener) {
		this.eventListener = eventListener;
	}

	private final BannerListener bannerListener = new BannerListener() {
		@Override
		public void onReceiveAd(final View view) {
			if(D.DEBUG) Log.d(D.TAG, AdView.this.name() + "::onReceiveAd()");
			AdView.this.isLoaded = true;
			// The listener is read into a local once, so the null check and the call use the same
			// reference even if setEventListener runs in between.
			final AdViewEventListener eventListener = AdView.this.eventListener;
			if(eventListener != null){
				eventListener.onLoaded();
			}
		}

		@Override
		public void onFailedToReceiveAd(final View view) {
			if(D.DEBUG) Log.d(D.TAG, AdView.this.name() + "::onFailedToReceiveAd()");
			AdView.this.isLoaded = false;
			final AdViewEventListener eventListener = AdView.this.eventListener;
			if(eventListener != null){
				// This callback carries no error code, so a failure is reported as 0.
				eventListener.onFailedToLoad(0);
			}
		}

		@Override
		public void onClick(final View view) {
			if(D.DEBUG) Log.d(D.TAG, AdView.this.name() + "::onClick()");
		}
	};

	@Override
	public void fillAdContent() {

	}

	@Override
	public String name() {
		return "StartApp AdView";
	}
}
