/*
 * Shows a StartApp native ad inside an inflated SMALL or BIG layout behind the dla.ads.AdView
 * interface. loadAd requests one ad. The listener keeps the first returned NativeAdDetails, or
 * null on failure, calls fillAdContent to bind icon, title, description and optional image and to
 * swap the text views with their placeholders, then notifies the AdViewEventListener. isLoaded is
 * simply whether details are held.
 */
package dla.start_app_ads;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.startapp.android.publish.ads.nativead.NativeAdDetails;
import com.startapp.android.publish.ads.nativead.NativeAdPreferences;
import com.startapp.android.publish.ads.nativead.StartAppNativeAd;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import dla.ads.AdViewEventListener;

import java.util.ArrayList;

public final class NativeAd implements dla.ads.AdView {

	/**
	 * Each constant carries the layout resource that the constructor inflates.
	 */
	public enum Layout {
		SMALL(R.layout.dl_saa__e296b38e__native_ad__small),
		BIG(R.layout.dl_saa__e296b38e__native_ad__big)
		;
		Layout(final int layoutId) {
			this.layoutId = layoutId;
		}
		private final int layoutId;
	}

	public NativeAd(final Context context, final Layout layout) {
		// The layout is inflated without a parent, so its root's layout attributes are not applied
		// here; the container that adds getView() supplies them.
		this.adView = LayoutInflater.from(context).inflate(layout.layoutId, null);
		// findViewById returns null for an id missing from the chosen layout; imageAd and the
		// placeholders are null-checked before use.
		this.imageIcon = this.adView.findViewById(R.id.dl_saa__e296b38e__image__icon);
		this.textTitle = this.adView.findViewById(R.id.dl_saa__e296b38e__text__title);
		this.textTitlePlaceholder = this.adView.findViewById(R.id.dl_saa__e296b38e__text__title__placeholder);
		this.textDescription = this.adView.findViewById(R.id.dl_saa__e296b38e__text__description);
		this.textDescriptionPlaceholder = this.adView.findViewById(R.id.dl_saa__e296b38e__text__description__placeholder);
		this.imageAd = this.adView.findViewById(R.id.dl_saa__e296b38e__image__ad);
		this.nativeAd = new StartAppNativeAd(context);
	}

	@Override
	public void loadAd() {
		// Asks for a single ad with bitmaps downloaded by the SDK, so onReceiveAd can take the
		// first list entry and fillAdContent can read getImageBitmap directly.
		this.nativeAd.loadAd(new NativeAdPreferences().setAdsNumber(1).setAutoBitmapDownload(true).setPrimaryImageSize(2), this.nativeAdListener);
	}

	@Override
	public boolean isLoaded() {
		return this.nativeAdDetails != null;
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

	@Override
	public int getWidth() {
		return ViewGroup.LayoutParams.MATCH_PARENT;
	}

	@Override
	public View getView() {
		return this.adView;
	}

	@Override
	public void fillAdContent() {
		final boolean isLoaded;
		final NativeAdDetails ad = this.nativeAdDetails;
		// isLoaded is captured once here and drives both the content branch and the visibility
		// loops below.
		if((isLoaded = (ad != null))) {
			this.imageIcon.setImageBitmap(ad.getImageBitmap());
			this.textTitle.setText(ad.getTitle());
			this.textDescription.setText(ad.getDescription());
			if(this.imageAd != null) {
				try {
					// The main image loads by URL through the drawee view; a bad or null URL makes
					// Uri.parse or setImageURI throw, which is logged and the image cleared
					// instead.
					this.imageAd.setImageURI(Uri.parse(ad.getImageUrl()));
				} catch(final Throwable thr) {
					Log.e(D.TAG, thr.getMessage(), thr);
					this.imageAd.setImageBitmap(null);
				}
			}
			// The whole inflated view is handed to the SDK's interaction registration, not just
			// one child.
			ad.registerViewForInteraction(this.adView);
		}
		else {
			// With no ad, every bound view is cleared so nothing from an earlier ad stays on
			// screen.
			this.imageIcon.setImageBitmap(null);
			this.textTitle.setText(null);
			this.textDescription.setText(null);
			if(this.imageAd != null) {
				this.imageAd.setImageBitmap(null);
			}
		}
		final View[] views = new View[] {
				this.textTitle,
				this.textDescription,
		};
		// For example, with an ad loaded the title and description become VISIBLE and both
		// placeholders GONE; after a failed load the reverse holds.
		for(final View view : views) {
			if(view != null) {
				view.setVisibility(isLoaded ? View.VISIBLE : View.GONE);
			}
		}
		final View[] placeholders = new View[] {
				this.textTitlePlaceholder,
				this.textDescriptionPlaceholder,
		};
		for(final View view : placeholders) {
			if(view != null) {
				view.setVisibility(isLoaded ? View.GONE : View.VISIBLE);
			}
		}
	}

	private final ImageView imageIcon;
	private final TextView textTitle;
	private final TextView textDescription;
	private final SimpleDraweeView imageAd;
	private final View adView;
	private final StartAppNativeAd nativeAd;
	private final View textTitlePlaceholder;
	private final View textDescriptionPlaceholder;

	private NativeAdDetails nativeAdDetails;
	private AdViewEventListener eventListener;

	private final AdEventListener nativeAdListener = new AdEventListener() {
		@Override
		public void onReceiveAd(final Ad ad) {
			if(D.DEBUG) Log.d(D.TAG, NativeAd.this.name() + "::onReceiveAd()");
			// The ads are read from the StartAppNativeAd that made the request, not from the Ad
			// argument.
			final ArrayList<NativeAdDetails> adsList = NativeAd.this.nativeAd.getNativeAds();
			// An empty or null list is a failed load.
			if(adsList != null && !adsList.isEmpty()) {
				// Only the first ad is used, matching the single ad requested in loadAd.
				NativeAd.this.nativeAdDetails = adsList.get(0);
				NativeAd.this.fillAdContent();
				final AdViewEventListener eventListener = NativeAd.this.eventListener;
				if(eventListener != null) {
					eventListener.onLoaded();
				}
			} else {
				// An empty or missing list goes through the failure path, which clears any earlier
				// details, resets the views and reports code 0.
				onFailedToReceiveAd(ad);
			}
		}

		@Override
		public void onFailedToReceiveAd(final Ad ad) {
			if(D.DEBUG) Log.d(D.TAG, NativeAd.this.name() + "::onFailedToReceiveAd()");
			NativeAd.this.nativeAdDetails = null;
			NativeAd.this.fillAdContent();
			final AdViewEventListener eventListener = NativeAd.this.eventListener;
			if(eventListener != null) {
				eventListener.onFailedToLoad(0);
			}
		}
	};

	@Override
	public String name() {
		return "StartApp NativeAd";
	}
}
