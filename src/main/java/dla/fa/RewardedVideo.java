/*
 * Adapts the Facebook RewardedVideoAd to dla.ads.RewardedVideo, reading the placement id from a
 * string resource. setEventListener installs an S2S listener on the ad only while a
 * RewardedVideoEventListener is set, and removes it when null is passed. Loading, readiness, show
 * and destroy go straight to the ad. The listener forwards load, close, completion and error
 * callbacks, and it reports completion as onCompleted followed by onRewarded(null). Reward-server
 * results, impressions and clicks are only logged.
 */
package dla.fa;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.S2SRewardedVideoAdListener;

import dla.ads.RewardedVideoEventListener;

import static dla.fa.Fa.DEBUG;

@Keep
@SuppressWarnings("unused")
public final class RewardedVideo implements dla.ads.RewardedVideo {

    private static final String TAG = "facebook-ads::9ea547b1::0.17.0";

    private final Context context;
    private final RewardedVideoAd ad;
    /**
     * Non-null whenever the ad has a listener, because setEventListener sets both together. The
     * callbacks below read it without a null check.
     */
    private RewardedVideoEventListener eventListener;

    public RewardedVideo(final Context context) {
        this.context = context.getApplicationContext();
        this.ad = new RewardedVideoAd(this.context, this.context.getString(R.string.dlfa_9ea547b1__placement_id__rewarded_video_ad));
    }

    @Override
    public void setEventListener(@Nullable final RewardedVideoEventListener eventListener) {
        // Passing the same listener again returns early, so the SDK listener is not replaced for
        // nothing.
        if (this.eventListener == eventListener) {
            return;
        }

        this.eventListener = eventListener;

        if (eventListener == null) {
            // Removing the SDK listener together with the event listener keeps callbacks from
            // running against a null eventListener.
            ad.setAdListener(null);
        } else {
            ad.setAdListener(new S2SRewardedVideoAdListener() {
                @Override
                public void onRewardServerFailed() {
                    if (DEBUG) {
                        Log.d(TAG, RewardedVideo.this.getClass() + "::S2SRewardedVideoAdListener::onRewardServerFailed()");
                    }
                }

                @Override
                public void onRewardServerSuccess() {
                    if (DEBUG) {
                        Log.d(TAG, RewardedVideo.this.getClass() + "::S2SRewardedVideoAdListener::onRewardServerSuccess()");
                    }
                }

                @Override
                public void onLoggingImpression(@NonNull final Ad ad) {
                    if (DEBUG) {
                        Log.d(TAG, RewardedVideo.this.getClass() + "::S2SRewardedVideoAdListener::onLoggingImpression()");
                    }
                }

                @Override
                public void onAdClicked(@NonNull final Ad ad) {
                    if (DEBUG) {
                        Log.d(TAG, RewardedVideo.this.getClass() + "::S2SRewardedVideoAdListener::onAdClicked()");
                    }
                }

                @Override
                public void onAdLoaded(@NonNull final Ad ad) {
                    if (DEBUG) {
                        Log.d(TAG, RewardedVideo.this.getClass() + "::S2SRewardedVideoAdListener::onAdLoaded()");
                    }

                    // Reads the field at callback time, so it reaches the listener stored most
                    // recently.
                    eventListener.onLoaded();
                }

                @Override
                public void onRewardedVideoClosed() {
                    if (DEBUG) {
                        Log.d(TAG, RewardedVideo.this.getClass() + "::S2SRewardedVideoAdListener::onRewardedVideoClosed()");
                    }

                    eventListener.onClosed();
                }

                @Override
                public void onRewardedVideoCompleted() {
                    if (DEBUG) {
                        Log.d(TAG, RewardedVideo.this.getClass() + "::S2SRewardedVideoAdListener::onRewardedVideoCompleted()");
                    }

                    // The reward is signalled with null on client-side completion, not from the
                    // reward-server callbacks above.
                    eventListener.onCompleted();
                    eventListener.onRewarded(null);
                }

                @SuppressWarnings("ConstantConditions")
                @Override
                public void onError(@NonNull final Ad ad, @Nullable final AdError error) {
                    // Integer.MIN_VALUE is the code reported when the SDK gives no AdError object,
                    // so onFailedToLoad still receives a value.
                    int errorCode = Integer.MIN_VALUE;

                    if (error != null) {
                        errorCode = error.getErrorCode();
                        Log.e(TAG, RewardedVideo.this.getClass() + "::onError() -> " + errorCode + " -> " + error.getErrorMessage());
                    } else {
                        Log.e(TAG, RewardedVideo.this.getClass() + "::onError() -> " + error);
                    }

                    eventListener.onFailedToLoad(errorCode);
                }
            });
        }
    }

    @Override
    public void destroy() {
        // Releases the SDK ad. Because ad is final, this instance cannot load again afterwards.
        ad.destroy();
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
        // Results arrive only through the SDK listener, so if no event listener is set, the load
        // finishes without notifying anyone.
        ad.loadAd(false);
    }

    @Override
    public boolean isLoaded() {
        return ad.isAdLoaded();
    }

    @Override
    public void show() {
        // Closing and completion of the shown video come back through onRewardedVideoClosed and
        // onRewardedVideoCompleted.
        ad.show();
    }

    @NonNull
    @Override
    public String name() {
        return "Facebook RewardedVideoAd";
    }
}
