/*
 * Wraps one Facebook native ad layout as a dla.ads.AdView. The constructor inflates the layout and
 * looks up its child views. When no NativeAdsManager is given, it also creates its own NativeAd
 * from the layout's placement string. That own ad loads through loadAd, and its listener calls
 * fillAdContent and then notifies the AdViewEventListener. With a manager, the caller calls
 * fillAdContent, which takes the next ad from the manager on each call. fillAdContent copies the
 * ad's texts into the views, rebuilds the AdChoices view and registers the layout for interaction,
 * keeping boundAd so that ad can be unregistered on the next fill or in destroy.
 */
package dla.fa;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.AnyThread;
import androidx.annotation.Keep;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.MediaViewListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdsManager;

import d.ads.AdUnitId;
import d.ads.Layout;

import dla.ads.AdViewEventListener;

import java.util.ArrayList;
import java.util.List;

import static dla.fa.Fa.DEBUG;

@Keep
@SuppressWarnings("unused")
public final class NativeAdView implements dla.ads.AdView {

    private static final String TAG = "facebook-ads::9ea547b1::0.17.0";

    /**
     * Each Layout pairs a layout resource with a placement id string resource. The constructor
     * inflates the first and, when there is no manager, reads the second as the placement of its
     * own NativeAd.
     */
    public static final Layout BIG_LAYOUT = new Layout(R.layout.dlfa_9ea547b1__native_ad_unit, new AdUnitId(R.string.dlfa_9ea547b1__placement_id__native_ad));
    public static final Layout SMALL_LAYOUT = new Layout(R.layout.dlfa_9ea547b1__native_banner_ad, new AdUnitId(R.string.dlfa_9ea547b1__placement_id__native_banner_ad));

    private final Context context;
    /**
     * Only one of these supplies content. When nativeAdsManager is non-null, ad stays null and
     * each fill pulls an ad from the manager; otherwise ad is this instance's own NativeAd.
     */
    private final NativeAdsManager nativeAdsManager;
    private final NativeAd ad;
    /**
     * The ad whose registration currently covers these views, so it can be unregistered before
     * another ad is bound or when the view is destroyed.
     */
    private NativeAd boundAd;

    private ViewGroup adView;
    private ViewGroup adChoicesContainer;
    private AdChoicesView adChoicesView;
    /**
     * optionalMedia and optionalTextBody are null when the inflated layout has no view with that
     * id, and the code checks them for null. The other views are used without such checks.
     */
    private final MediaView optionalMedia;
    private final TextView optionalTextBody;
    private final TextView textSocialContext;
    private final TextView textSponsored;
    private final TextView textTitle;
    private final AdIconView icon;
    private final Button btnCallToAction;

    private AdViewEventListener eventListener;

    public NativeAdView(@NonNull final Context context, @NonNull final Layout layout, @Nullable final NativeAdsManager nativeAdsManager) {
        // Keeping the application context avoids holding on to an Activity passed in. The ad, the
        // inflater and each AdChoicesView are all built from it.
        this.context = context.getApplicationContext();

        this.nativeAdsManager = nativeAdsManager;
        // With a manager the own ad is left null, so loadAd, setupAdListener and the own-ad part
        // of destroy do nothing, and isLoaded returns false.
        this.ad = nativeAdsManager != null ? null : new NativeAd(this.context, this.context.getString(layout.adUnitId.resId));

        final LayoutInflater _inflater = LayoutInflater.from(this.context);
        // Inflated without a parent, so the root stays detached until the host adds the view
        // returned by getView.
        final ViewGroup _adView = adView = (ViewGroup) _inflater.inflate(layout.resId, null);
        adChoicesContainer = _adView.findViewById(R.id.dlfa_9ea547b1__container__ad_choices);
        optionalMedia = _adView.findViewById(R.id.dlfa_9ea547b1__media);
        optionalTextBody = _adView.findViewById(R.id.dlfa_9ea547b1__text__body);
        textSocialContext = _adView.findViewById(R.id.dlfa_9ea547b1__text__social_context);
        textSponsored = _adView.findViewById(R.id.dlfa_9ea547b1__text__sponsored);
        textTitle = _adView.findViewById(R.id.dlfa_9ea547b1__text__title);
        icon = _adView.findViewById(R.id.dlfa_9ea547b1__icon);
        btnCallToAction = _adView.findViewById(R.id.dlfa_9ea547b1__button__call_to_action);

        // The ad listener is skipped when a manager supplies the ads, and the media listener is
        // skipped when the layout has no media view.
        setupAdListener();
        setupMediaListener();
    }

    @Override
    public void setEventListener(@Nullable final AdViewEventListener eventListener) {
        // Only stores the listener. The ad listener installed in the constructor reads this field
        // at each callback, so a change applies from the next load or error on.
        if (this.eventListener == eventListener) {
            return;
        }

        this.eventListener = eventListener;
    }

    @Override
    public void destroy() {
        // The ad last taken from the manager is unbound; the own ad is unbound and destroyed.
        final NativeAd _ad = ad;
        final NativeAd _boundAd = boundAd;

        // The identity check keeps the own ad from being unregistered twice when it is also the
        // bound ad.
        if (_boundAd != null && _boundAd != _ad) {
            _boundAd.unregisterView();
        }

        if (_ad != null) {
            _ad.unregisterView();
            _ad.destroy();
        }
    }

    @Override
    public void pause() {

        // Nothing to do.
    }

    @Override
    public void resume() {

        // Nothing to do.
    }

    @Override
    public void loadAd() {
        final NativeAd _ad = ad;

        if (_ad != null) {
            // MediaCacheFlag.ALL asks the SDK to cache all media of the ad; the listener's
            // onAdLoaded then fills the views.
            _ad.loadAd(NativeAdBase.MediaCacheFlag.ALL);
        }
    }

    @Override
    public boolean isLoaded() {
        final NativeAd _ad = ad;
        // Always false with a manager, because ad is null in that case.
        return _ad != null && _ad.isAdLoaded();
    }

    @NonNull
    @Override
    public View getView() {
        return adView;
    }

    @Override
    public void fillAdContent() {
        fillAdContent(this);
    }

    @NonNull
    @Override
    public String name() {
        return "Facebook NativeAdView";
    }

    @Override
    public int getWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * Used both by the instance method and by the ad listener's onAdLoaded. With a manager, each
     * call takes one ad through nextNativeAd, so two calls bind two successive ads.
     */
    @AnyThread
    public static void fillAdContent(final NativeAdView self) {
        final NativeAdsManager _nativeAdsManager = self.nativeAdsManager;
        // When _ad is null, the branches below clear the texts, hide the call-to-action button and
        // skip AdChoices and registration, which leaves a blank layout.
        NativeAd _ad = _nativeAdsManager != null ? _nativeAdsManager.nextNativeAd() : self.ad;

        if (DEBUG) {
            Log.d(TAG, NativeAdView.class + "::fillAdContent() -> ad = " + _ad);
        }

        // Drops any earlier view binding of this ad, and of the ad these views showed before, before
        // the views are rebound below, so no ad is registered twice or left on the same layout.
        final NativeAd _boundAd = self.boundAd;
        if (_boundAd != null && _boundAd != _ad) {
            _boundAd.unregisterView();
        }
        // Recorded before registering, so a later fill or destroy can unregister this ad. A null
        // value makes the first unregister step skip next time.
        self.boundAd = _ad;
        if (_ad != null) {
            _ad.unregisterView();
        }

        // Cleared on every fill, even when there is no ad, so the container never holds more than
        // one AdChoices view.
        self.adChoicesContainer.removeAllViews();

        if (_ad != null) {
            // A new AdChoicesView is built on each fill, because each one is constructed for a
            // specific ad.
            final AdChoicesView _adChoicesView = self.adChoicesView = new AdChoicesView(self.context, _ad, true);
            self.adChoicesContainer.addView(_adChoicesView);
        }

        if (DEBUG) {
            Log.d(TAG, NativeAdView.class + "::fillAdContent() -> call-to-action -> " + (_ad != null ? _ad.getAdCallToAction() : null));
        }

        self.btnCallToAction.setText(_ad != null ? _ad.getAdCallToAction() : null);
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // an ad has no call to action.
        self.btnCallToAction.setVisibility(_ad != null && _ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);

        if (DEBUG) {
            Log.d(TAG, NativeAdView.class + "::fillAdContent() -> advertiser-name -> " + (_ad != null ? _ad.getAdvertiserName() : null));
        }

        // The title view shows the advertiser name.
        self.textTitle.setText(_ad != null ? _ad.getAdvertiserName() : null);
        self.textSocialContext.setText(_ad != null ? _ad.getAdSocialContext() : null);
        self.textSponsored.setText(_ad != null ? _ad.getSponsoredTranslation() : null);

        if (DEBUG) {
            Log.d(TAG, NativeAdView.class + "::fillAdContent() -> body -> " + (_ad != null ? _ad.getAdBodyText() : null));
        }

        final TextView _optionalTextBody = self.optionalTextBody;

        if (_optionalTextBody != null) {
            _optionalTextBody.setText(_ad != null ? _ad.getAdBodyText() : null);
        }

        // The clickable views are the icon, the button and, when the layout has one, the media
        // view. The media view, or else the icon, is passed as the second argument of
        // registerViewForInteraction.
        if (_ad != null) {
            final List<View> _clickableViews = new ArrayList<>();

            _clickableViews.add(self.icon);
            _clickableViews.add(self.btnCallToAction);

            final MediaView _optionalMedia = self.optionalMedia;
            if ((_optionalMedia) != null) {
                _clickableViews.add(self.optionalMedia);
                _ad.registerViewForInteraction(self.adView, self.optionalMedia, _clickableViews);
            } else {
                _ad.registerViewForInteraction(self.adView, self.icon, _clickableViews);
            }
        }
    }

    @MainThread
    private void setupAdListener() {
        // Only the own ad gets a listener here; ads taken from a manager get none from this class.
        if (ad == null) {
            return;
        }

        ad.setAdListener(new NativeAdListener() {

            @Override
            public void onMediaDownloaded(@NonNull final Ad ad) {
                if (DEBUG) {
                    Log.d(TAG, NativeAdView.class + "::onMediaDownloaded()");
                }
            }

            @Override
            public void onAdClicked(@NonNull final Ad ad) {
                if (DEBUG) {
                    Log.d(TAG, NativeAdView.class + "::onAdClicked()");
                }
            }

            @Override
            public void onAdLoaded(@NonNull final Ad ad) {
                if (DEBUG) {
                    Log.d(TAG, NativeAdView.class + "::onAdLoaded()");
                }

                // The views are filled before onLoaded, so a listener that shows getView finds the
                // ad's content already bound.
                fillAdContent(NativeAdView.this);

                final AdViewEventListener _eventListener = eventListener;
                if (_eventListener != null) {
                    _eventListener.onLoaded();
                }
            }

            @SuppressWarnings("ConstantConditions")
            @Override
            public void onError(@NonNull final Ad ad, @Nullable final AdError error) {
                // Integer.MIN_VALUE is the code reported when the SDK gives no AdError object, so
                // the listener still receives a value.
                int errorCode = Integer.MIN_VALUE;

                if (error != null) {
                    errorCode = error.getErrorCode();
                    Log.e(TAG, NativeAdView.class + "::onError() -> " + errorCode + " -> " + error.getErrorMessage());
                } else {
                    Log.e(TAG, NativeAdView.class + "::onError() -> " + error);
                }

                final AdViewEventListener _eventListener = eventListener;
                if (_eventListener != null) {
                    _eventListener.onFailedToLoad(errorCode);
                }
            }

            @Override
            public void onLoggingImpression(@NonNull final Ad ad) {
                if (DEBUG) {
                    Log.d(TAG, NativeAdView.class + "::onLoggingImpression()");
                }
            }
        });
    }

    @MainThread
    private void setupMediaListener() {
        // The media listener only logs, and it is not installed for layouts without a media view.
        if (optionalMedia == null) {
            return;
        }

        optionalMedia.setListener(new MediaViewListener() {
            @Override
            public void onComplete(final MediaView view) {
                if (DEBUG) Log.d(TAG, NativeAdView.class + "::MediaViewListener::onComplete()");
            }

            @Override
            public void onEnterFullscreen(final MediaView view) {
                if (DEBUG) Log.d(TAG, NativeAdView.class + "::MediaViewListener::onEnterFullscreen()");
            }

            @Override
            public void onExitFullscreen(final MediaView view) {
                if (DEBUG) Log.d(TAG, NativeAdView.class + "::MediaViewListener::onExitFullscreen()");
            }

            @Override
            public void onFullscreenBackground(final MediaView view) {
                if (DEBUG) Log.d(TAG, NativeAdView.class + "::MediaViewListener::onFullscreenBackground()");
            }

            @Override
            public void onFullscreenForeground(final MediaView view) {
                if (DEBUG) Log.d(TAG, NativeAdView.class + "::MediaViewListener::onFullscreenForeground()");
            }

            @Override
            public void onPlay(final MediaView view) {
                if (DEBUG) Log.d(TAG, NativeAdView.class + "::MediaViewListener::onPlay()");
            }

            @Override
            public void onPause(final MediaView view) {
                if (DEBUG) Log.d(TAG, NativeAdView.class + "::MediaViewListener::onPause()");
            }

            @Override
            public void onVolumeChange(final MediaView view, final float volume) {
                if (DEBUG) Log.d(TAG, NativeAdView.class + "::MediaViewListener::onVolumeChange() -> " + volume);
            }
        });
    }
}
