/*
 * Adapts the Google Mobile Ads interstitial to the dla.ads.Interstitial interface. The constructor
 * creates the SDK interstitial on the application context, with the interstitial ad unit ID from
 * AdMob. load() requests an ad built from the stored consent status, and isLoaded() and show() ask
 * the SDK object directly. setEventListener() forwards load, open, close and failure callbacks to
 * the caller's listener.
 */
package dla.admob;

import android.content.Context;
import android.util.Log;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;

import dla.ads.Interstitial;
import dla.ads.InterstitialEventListener;

public final class InterstitialAd implements Interstitial {

    private final Context context;
    private final ConsentStatus consentStatus;
    private final com.google.android.gms.ads.InterstitialAd ad;
    private InterstitialEventListener eventListener;

    public InterstitialAd(final Context context, final ConsentStatus consentStatus) {
        this.context = context.getApplicationContext();
        this.consentStatus = consentStatus;
        this.ad = new com.google.android.gms.ads.InterstitialAd(this.context);
        this.ad.setAdUnitId(AdMob.getInterstitialAdUnitId(this.context));
    }

    @Override
    public String name() {
        return "AdMob InterstitialAd";
    }

    @Override
    public void setEventListener(final InterstitialEventListener listener) {
        // Re-registering the same listener is skipped; null removes the SDK listener, so no
        // further callbacks are forwarded.
        if (this.eventListener == listener) {
            return;
        }

        this.eventListener = listener;

        if (listener == null) {
            this.ad.setAdListener(null);
        } else {
            // A fresh AdListener is installed for each listener because it captures the argument,
            // not the field. Failures are logged every time; the other three events are logged
            // only when AdMob.DEBUG is set.
            this.ad.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (AdMob.DEBUG) {
                        Log.e("dla-admob::24ac2662::0.7.0", InterstitialAd.class + "::onAdLoaded()");
                    }
                    listener.onLoaded();
                }

                @Override
                public void onAdOpened() {
                    if (AdMob.DEBUG) {
                        Log.e("dla-admob::24ac2662::0.7.0", InterstitialAd.class + "::onAdOpened()");
                    }
                    listener.onOpened();
                }

                @Override
                public void onAdClosed() {
                    if (AdMob.DEBUG) {
                        Log.e("dla-admob::24ac2662::0.7.0", InterstitialAd.class + "::onAdClosed()");
                    }
                    listener.onClosed();
                }

                @Override
                public void onAdFailedToLoad(final int errorCode) {
                    Log.e("dla-admob::24ac2662::0.7.0", InterstitialAd.class + "::onAdFailedToLoad() -> " + errorCode);
                    listener.onFailedToLoad(errorCode);
                }
            });
        }
    }

    @Override
    public void load() {
        this.ad.loadAd(AdMob.newAdRequest(this.context, this.consentStatus));
    }

    @Override
    public boolean isLoaded() {
        return this.ad.isLoaded();
    }

    @Override
    public void show() {
        this.ad.show();
    }

    @Override
    public void destroy() {
    }
}
