/*
 * Adapts a StartAppAd interstitial to the dla.ads.Interstitial interface. load requests an ad, and
 * its callbacks set isLoaded and call onLoaded or onFailedToLoad(0) on the listener. show displays
 * the ad and maps display and hide to onOpened and onClosed. show does not consult isLoaded, so
 * callers check it themselves after load, and destroy does nothing.
 */
package dla.start_app_ads;

import android.content.Context;
import android.util.Log;

import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import dla.ads.Interstitial;
import dla.ads.InterstitialEventListener;

public final class InterstitialAd implements Interstitial {

	public InterstitialAd(final Context context) {
		// Only the application context is kept and given to the StartAppAd, so an Activity passed
		// in is not retained by this object.
		this.context = context.getApplicationContext();
		this.ad = new StartAppAd(this.context);
		this.isLoaded = false;
	}

	@Override
	public void setEventListener(final InterstitialEventListener eventListener) {
		this.eventListener = eventListener;
	}

	@Override
	public void load() {
		// The flag is cleared first so that isLoaded reads false while a new request is in flight,
		// even if an earlier load succeeded.
		this.isLoaded = false;
		this.ad.loadAd(new AdEventListener() {
			@Override
			public void onReceiveAd(final Ad ad) {
				if(D.DEBUG) Log.e(D.TAG, InterstitialAd.this.name() + "::AdEventListener::onReceiveAd()");
				InterstitialAd.this.isLoaded = true;
				// Copying the listener to a local makes the null check and the call use the same
				// reference.
				final InterstitialEventListener eventListener = InterstitialAd.this.eventListener;
				if(eventListener != null){
					eventListener.onLoaded();
				}
			}

			@Override
			public void onFailedToReceiveAd(final Ad ad) {
				if(D.DEBUG) Log.e(D.TAG, InterstitialAd.this.name() + "::AdEventListener::onFailedToReceiveAd()");
				InterstitialAd.this.isLoaded = false;
				final InterstitialEventListener eventListener = InterstitialAd.this.eventListener;
				if(eventListener != null){
					// The SDK's failure callback gives no code, so 0 is always passed on.
					eventListener.onFailedToLoad(0);
				}
			}
		});
	}

	@Override
	public boolean isLoaded() {
		return this.isLoaded;
	}

	@Override
	public void show() {
		this.ad.showAd(new AdDisplayListener() {
			@Override
			public void adHidden(final Ad ad) {
				if(D.DEBUG) Log.e(D.TAG, InterstitialAd.this.name() + "::AdDisplayListener::adHidden()");
				final InterstitialEventListener eventListener = InterstitialAd.this.eventListener;
				if(eventListener != null){
					eventListener.onClosed();
				}
			}

			@Override
			public void adDisplayed(final Ad ad) {
				if(D.DEBUG) Log.e(D.TAG, InterstitialAd.this.name() + "::AdDisplayListener::adDisplayed()");
				final InterstitialEventListener eventListener = InterstitialAd.this.eventListener;
				if(eventListener != null){
					eventListener.onOpened();
				}
			}

			// Clicks are only logged; the listener receives no callback for them.
			@Override
			public void adClicked(final Ad ad) {
				if(D.DEBUG) Log.e(D.TAG, InterstitialAd.this.name() + "::AdDisplayListener::adClicked()");
			}

			// A failure to display is only logged, so the listener hears neither onOpened nor
			// anything else for that attempt.
			@Override
			public void adNotDisplayed(final Ad ad) {
				if(D.DEBUG) Log.e(D.TAG, InterstitialAd.this.name() + "::AdDisplayListener::adNotDisplayed()");
			}
		});
	}

	@Override
	public void destroy() {
	}

	@Override
	public String name() {
		return "StartApp InterstitialAd";
	}

	private final StartAppAd ad;
	private final Context context;
	private boolean isLoaded;
	private InterstitialEventListener eventListener;
}
