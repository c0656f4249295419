/*
 * Adapts the com.facebook.ads AdView to the shared dla.ads.AdView contract. The constructor reads
 * the placement id from resources and builds the SDK view, picking a banner height when no size is
 * given. setEventListener installs an SDK listener that forwards load success and failure to the
 * shared listener, while clicks and impressions are only logged. The remaining methods either
 * delegate to the SDK view or do nothing.
 */
package dla.fa;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;

import dla.ads.AdViewEventListener;

public final class AdView implements dla.ads.AdView
{
	/**
	 * Application context rather than the caller's, used for the placement string and the SDK
	 * view.
	 */
	private final Context context;
	private com.facebook.ads.AdView adView;
	private AdViewEventListener eventListener;


	/*
	Public
	-----------------------------------------------------------------------------------------------|
	*/

	public AdView(Context context, AdSize adSize)
	{
		this.context = context.getApplicationContext();

		String placementId = this.context.getString(R.string.dlfa_9ea547b1__placement_id__ad_view);

		// A null size is resolved from the is_tablet resource flag: BANNER_HEIGHT_90 when true,
		// BANNER_HEIGHT_50 otherwise.
		if (adSize == null)
		{
			boolean isTablet = context.getResources().getBoolean(
					R.bool.dlfa_9ea547b1__is_tablet);

			adSize = (
					isTablet
							? AdSize.BANNER_HEIGHT_90
							: AdSize.BANNER_HEIGHT_50);
		}

		adView = new com.facebook.ads.AdView(this.context, placementId, adSize);
	}


	@Override
	public void setEventListener(final AdViewEventListener eventListener)
	{
		// Setting the same listener again, including null twice, returns early so no duplicate SDK
		// listener is created.
		if (this.eventListener == eventListener)
		{
			return;
		}

		// The anonymous SDK listener captures this local, so a later call installs a new SDK
		// listener instead of redirecting this one.
		final AdViewEventListener listener = (this.eventListener = eventListener);

		if (listener == null)
		{
			// Null detaches the SDK listener, so later load results reach nobody.
			adView.setAdListener(null);
			return;
		}

		adView.setAdListener(new AdListener()
		{
			@Override
			public void onAdClicked(Ad ad)
			{
				if (Fa.DEBUG)
				{
					Log.d(
							Fa.TAG,
							AdView.this.getClass() + "::onAdClicked()"
					);
				}
			}

			@Override
			public void onAdLoaded(final Ad ad)
			{
				if (Fa.DEBUG)
				{
					Log.e(
							Fa.TAG,
							AdView.this.getClass() + "::onAdLoaded()"
					);
				}

				listener.onLoaded();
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
							AdView.this.getClass() + "::onError() -> " +
									(errorCode + " -> " + adError.getErrorMessage())
					);
				}
				else
				{
					Log.e(
							Fa.TAG,
							AdView.this.getClass() + "::onError() -> " + adError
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
							AdView.this.getClass() + "::onLoggingImpression()"
					);
				}
			}
		});
	}


	@Override
	public void destroy()
	{
		adView.destroy();
	}

	@Override
	public void loadAd()
	{
		adView.loadAd();
	}

	@Override
	public boolean isLoaded()
	{
		return true;
	}

	@Override
	public View getView()
	{
		return adView;
	}

	@Override
	public void fillAdContent()
	{
		// Do nothing.
	}

	@Override
	public void pause()
	{
		// Do nothing.
	}

	@Override
	public void resume()
	{
		// Do nothing.
	}

	@Override
	public int getWidth()
	{
		return -1;
	}


	@Override
	public String name()
	{
		return "Facebook AdView";
	}


}
