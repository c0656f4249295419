/*
 * Wraps the Google Mobile Ads banner view behind the dla.ads.AdView interface. The constructor
 * builds the SDK view on the application context, with the banner ad unit ID from AdMob and the
 * requested size. loadAd() sends a request built from the stored consent status.
 * setEventListener() bridges the SDK's load and failure callbacks to the caller's listener, and
 * pause(), resume() and destroy() pass straight through to the SDK view.
 */
package dla.admob;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;

import d.ads.admob.DSize;

import dla.ads.AdViewEventListener;

public final class AdView implements dla.ads.AdView {

    private final Context context;
    private final ConsentStatus consentStatus;
    private final com.google.android.gms.ads.AdView adView;
    private AdViewEventListener eventListener;

    public AdView(final Context context, final ConsentStatus consentStatus, final DSize size) {
        // The application context is stored and used for the SDK view and for requests, so this
        // object does not hold the caller's context; only the size conversion below uses the
        // caller's context.
        this.context = context.getApplicationContext();
        this.consentStatus = consentStatus;
        this.adView = new com.google.android.gms.ads.AdView(this.context);
        this.adView.setAdUnitId(AdMob.getBannerAdUnitId(this.context));
        // A null size falls back to DSize.getDefault(), so callers may pass null.
        this.adView.setAdSize((size != null ? size : DSize.getDefault()).adSize(context));
    }

    @Override
    public String name() {
        return "AdMob AdView";
    }

    @Override
    public void setEventListener(final AdViewEventListener listener) {
        // Setting the same listener again returns early, so the SDK listener is not replaced
        // needlessly.
        if (this.eventListener == listener) {
            return;
        }

        this.eventListener = listener;

        if (listener == null) {
            this.adView.setAdListener(null);
        } else {
            // The adapter captures the listener argument rather than the field, so each new
            // listener needs a new AdListener. Failures are logged every time; loads are logged
            // only when AdMob.DEBUG is set.
            this.adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(final int errorCode) {
                    Log.e("dla-admob::24ac2662::0.7.0", AdView.this.getClass() + "::onAdFailedToLoad() -> " + errorCode);
                    listener.onFailedToLoad(errorCode);
                }

                @Override
                public void onAdLoaded() {
                    if (AdMob.DEBUG) {
                        Log.e("dla-admob::24ac2662::0.7.0", AdView.this.getClass() + "::onAdLoaded()");
                    }
                    listener.onLoaded();
                }
            });
        }
    }

    @Override
    public void resume() {
        this.adView.resume();
    }

    @Override
    public void pause() {
        this.adView.pause();
    }

    @Override
    public void destroy() {
        this.adView.destroy();
    }

    @Override
    public void loadAd() {
        this.adView.loadAd(AdMob.newAdRequest(this.context, this.consentStatus));
    }

    @Override
    public View getView() {
        return this.adView;
    }

    @Override
    public void fillAdContent() {
    }

    @Override
    public int getWidth() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public boolean isLoaded() {
        return true;
    }
}
