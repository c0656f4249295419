/*
 * Adapts the com.facebook.ads InterstitialAd to the shared Interstitial contract. The constructor
 * builds the SDK ad from the placement id resource. setEventListener maps SDK callbacks onto the
 * shared listener: loaded to onLoaded, error to onFailedToLoad, displayed to onOpened and
 * dismissed to onClosed, with clicks and impressions only logged. Callbacks reach the shared
 * listener only if it is set before the SDK fires them, and load, isLoaded, show and destroy
 * delegate straight to the SDK ad.
 */
package dla.fa;

import android.content.Context;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAdListener;

import dla.ads.Interstitial;
import dla.ads.InterstitialEventListener;

import java.util.EnumSet;

public final class InterstitialAd implements Interstitial
{
	private final Context context;
	private com.facebook.ads.InterstitialAd ad;
	private InterstitialEventListener eventListener;


	/*
	Public
	-----------------------------------------------------------------------------------------------|
	*/

	public InterstitialAd(Context context)
	{
		this.context = context.getApplicationContext();

		ad = new com.facebook.ads.InterstitialAd(
				this.context,
				this.context.getString(R.string.dlfa_9ea547b1__placement_id__interstitial_ad)
		);
	}


	@Override
	public void setEventListener(final InterstitialEventListener eventListener)
	{
		// Setting the same listener again returns early, avoiding a duplicate SDK listener.
		if (this.eventListener == eventListener)
		{
			return;
		}

		// Captured by the anonymous listener below, so replacing the listener installs a fresh SDK
		// listener rather than changing this one.
		final InterstitialEventListener listener = (this.eventListener = eventListener);

		if (listener == null)
		{
			// Null detaches the SDK listener, so later load, open and close events are dropped.
			ad.setAdListener(null);
			return;
		}

		ad.setAdListener(new InterstitialAdListener()
		{
			@Override
			public void onAdLoaded(final Ad ad)
			{
				if (Fa.DEBUG)
				{
					Log.d(
							Fa.TAG,
							InterstitialAd.this.getClass() + "::onAdLoaded()"
					);
				}

				listener.onLoaded();
			}

			@Override
			public void onAdClicked(Ad ad)
			{
				if (Fa.DEBUG)
				{
					Log.d(
							Fa.TAG,
							InterstitialAd.this.getClass() + "::onAdClicked()"
					);
				}
			}

			@Override
			public void onError(Ad ad, AdError adError)
			{
				// Stays Integer.MIN_VALUE when the SDK passes no AdError; errors are logged
				// whether or not DEBUG is set.
				int errorCode = Integer.MIN_VALUE;

				if (adError != null)
				{
					errorCode = adError.getErrorCode();

					Log.e(
							Fa.TAG,
							InterstitialAd.this.getClass() + "::onError() -> " +
									(errorCode + " -> " + adError.getErrorMessage())
					);
				}
				else
				{
					Log.e(
							Fa.TAG,
							InterstitialAd.this.getClass() + "::onError() -> " + adError
					);
				}

				listener.onFailedToLoad(errorCode);
			}

			@Override
			public void onLoggingImpression(Ad ad)
			{
				if (Fa.DEBUG)
				{
					Log.d(
							Fa.TAG,
							InterstitialAd.this.getClass() + "::onLoggingImpression()"
					);
				}
			}

			@Override
			public void onInterstitialDisplayed(Ad ad)
			{
				if (Fa.DEBUG)
				{
					Log.d(
							Fa.TAG,
							InterstitialAd.this.getClass() + "::onInterstitialDisplayed()"
					);
				}

				listener.onOpened();
			}

			@Override
			public void onInterstitialDismissed(Ad ad)
			{
				if (Fa.DEBUG)
				{
					Log.d(
							Fa.TAG,
							InterstitialAd.this.getClass() + "::onInterstitialDismissed()"
					);
				}

				listener.onClosed();
			}
		});
	}


	@Override
	public void load()
	{
		// CacheFlag.VIDEO asks the SDK to cache video content as part of loading the ad.
		ad.loadAd(EnumSet.of(CacheFlag.VIDEO));
	}

	@Override
	public boolean isLoaded()
	{
		return ad.isAdLoaded();
	}

	@Override
	public void show()
	{
		ad.show();
	}

	@Override
	public void destroy()
	{
		ad.destroy();
	}


	@Override
	public String name()
	{
		return "Facebook InterstitialAd";
	}


}
