/*
 * Adapts the Google Mobile Ads rewarded video to the dla.ads.RewardedVideo interface. The SDK
 * object comes from MobileAds.getRewardedVideoAdInstance on the application context instead of
 * being constructed. It has no ad unit ID until loadAd(), which looks the ID up in AdMob on each
 * call and sends it with a request built from the stored consent status. setEventListener()
 * forwards SDK events to the caller's listener, and pause(), resume(), destroy(), isLoaded() and
 * show() pass straight through.
 */
package dla.admob;

import android.content.Context;
import android.util.Log;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import dla.ads.RewardedVideoEventListener;

public final class RewardedVideo implements dla.ads.RewardedVideo {

    private final Context context;
    private final ConsentStatus consentStatus;
    private final RewardedVideoAd ad;
    private RewardedVideoEventListener eventListener;

    public RewardedVideo(final Context context, final ConsentStatus consentStatus) {
        this.context = context.getApplicationContext();
        this.consentStatus = consentStatus;
        // No ad unit ID is set here; the SDK call takes it with each request in loadAd().
        this.ad = MobileAds.getRewardedVideoAdInstance(this.context);
    }

    @Override
    public String name() {
        return "AdMob RewardedVideoAd";
    }

    @Override
    public void setEventListener(final RewardedVideoEventListener listener) {
        // Passing the current listener again does nothing; null detaches the SDK listener.
        if (this.eventListener == listener) {
            return;
        }

        this.eventListener = listener;

        if (listener == null) {
            this.ad.setRewardedVideoAdListener(null);
        } else {
            // The adapter captures this listener argument, so each change installs a new one.
            // Every event is logged only under AdMob.DEBUG, except load failure, which is always
            // logged at error level.
            this.ad.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoAdLoaded() {
                    if (AdMob.DEBUG) {
                        Log.d("dla-admob::24ac2662::0.7.0", RewardedVideo.this.getClass() + "::RewardedVideoAdListener::onRewardedVideoAdLoaded()");
                    }
                    listener.onLoaded();
                }

                @Override
                public void onRewardedVideoAdOpened() {
                    if (AdMob.DEBUG) {
                        Log.d("dla-admob::24ac2662::0.7.0", RewardedVideo.this.getClass() + "::RewardedVideoAdListener::onRewardedVideoAdOpened()");
                    }
                    listener.onOpened();
                }

                @Override
                public void onRewardedVideoStarted() {
                    if (AdMob.DEBUG) {
                        Log.d("dla-admob::24ac2662::0.7.0", RewardedVideo.this.getClass() + "::RewardedVideoAdListener::onRewardedVideoStarted()");
                    }
                    listener.onStarted();
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    if (AdMob.DEBUG) {
                        Log.d("dla-admob::24ac2662::0.7.0", RewardedVideo.this.getClass() + "::RewardedVideoAdListener::onRewardedVideoAdClosed()");
                    }
                    listener.onClosed();
                }

                @Override
                public void onRewarded(final RewardItem reward) {
                    if (AdMob.DEBUG) {
                        Log.d("dla-admob::24ac2662::0.7.0", RewardedVideo.this.getClass() + "::RewardedVideoAdListener::onRewarded()");
                    }
                    // The SDK RewardItem is passed on unchanged, so the listener reads the reward
                    // type and amount from it.
                    listener.onRewarded(reward);
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {
                    // Leaving the application is only logged and not forwarded; the listener
                    // interface gets no call for it here.
                    if (AdMob.DEBUG) {
                        Log.d("dla-admob::24ac2662::0.7.0", RewardedVideo.this.getClass() + "::RewardedVideoAdListener::onRewardedVideoAdLeftApplication()");
                    }
                }

                @Override
                public void onRewardedVideoCompleted() {
                    if (AdMob.DEBUG) {
                        Log.d("dla-admob::24ac2662::0.7.0", RewardedVideo.this.getClass() + "::RewardedVideoAdListener::onRewardedVideoCompleted()");
                    }
                    // Completion and reward are forwarded separately, so the listener sees
                    // onCompleted() and onRewarded() as distinct calls, in whatever order the SDK
                    // reports them.
                    listener.onCompleted();
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(final int errorCode) {
                    Log.e("dla-admob::24ac2662::0.7.0", RewardedVideo.this.getClass() + "::RewardedVideoAdListener::onRewardedVideoAdFailedToLoad() -> " + errorCode);
                    listener.onFailedToLoad(errorCode);
                }
            });
        }
    }

    @Override
    public void resume() {
        this.ad.resume();
    }

    @Override
    public void pause() {
        this.ad.pause();
    }

    @Override
    public void destroy() {
        this.ad.destroy();
    }

    @Override
    public void loadAd() {
        final String adUnitId = AdMob.getRewardedVideoAdUnitId(this.context);
        // With no ad unit ID, the request is skipped after logging, and the listener receives no
        // onFailedToLoad() call for it.
        if (adUnitId == null) {
            Log.e("dla-admob::24ac2662::0.7.0", RewardedVideo.this.getClass() + "::loadAd() -> ad unit ID is null");
            return;
        }
        this.ad.loadAd(adUnitId, AdMob.newAdRequest(this.context, this.consentStatus));
    }

    @Override
    public boolean isLoaded() {
        return this.ad.isLoaded();
    }

    @Override
    public void show() {
        this.ad.show();
    }
}
