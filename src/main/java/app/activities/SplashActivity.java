/*
 * Launches background work at app start and then hands off to MainActivity, sometimes after
 * showing an interstitial ad first. onCreate starts an alarm job and a monitor service. Once a
 * web-service country code is stored, it also checks the embedded channel database and queues
 * channel updates. If ads are off, unsupported or disabled for this screen, it moves on at once.
 * Otherwise a Handler polls every 250 ms until the ad loads, the loading time runs out or the
 * activity finishes. The handler lives in an AtomicReference that destroyHandler clears, which
 * cancels pending posts and also stops the poll from re-posting itself.
 */
package app.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import app.R;
import app.ads.Ads;
import app.providers.RadioChannelsProvider;
import app.services.JobService;
import app.services.MonitorService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppSettings;

import java.io.File;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

public final class SplashActivity extends BaseAdsActivity {
    private static final String ID = "cd44b6a8-7c334ee6-cf2be3f6-3392e2f4.SplashActivity";
    /**
     * Null before polling starts and after destroyHandler; the poll re-posts itself only while
     * this is set.
     */
    private final AtomicReference<Handler> handler = new AtomicReference<>();

    public SplashActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        {
            JobService.IntentBuilder.newAlarmsUpdaterForRadioSchedules(this).start();
        }
        {
            startService(new Intent(this, MonitorService.class));
        }
        // With no country code stored, all channel updates are skipped; the labeled block has no
        // break and only groups the steps.
        if (!TextUtils.isEmpty(AppSettings.getWebServiceCountryCode(getContext()))) continueWithAppStart:{
            {
                checkToUpdateEmbeddedDb();
            }
            // Zero marks the first start: then all regions are fetched at once and the last-update
            // time is ignored, while on every start the update runs only if the store is empty.
            final int appStartCount = AppSettings.getAppStartCount(this);
            {
                RadioChannelsUpdaterService
                    .IntentBuilder
                    .newAllRegionsUpdater(this)
                    .setUpdateOnlyIfEmpty(true)
                    .setUpdateAllRegionsAtOnce(appStartCount == 0)
                    .setIgnoreLastUpdate(appStartCount == 0)
                    .start();
            }
            {
                // The most-listened region is refreshed from the server on every start that has a
                // country code, regardless of the empty-only check above.
                RadioChannelsUpdaterService
                    .IntentBuilder
                    .newRegionUpdater(getContext(), RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED)
                    .setAlwaysUpdateFromServer(true)
                    .start();
            }
        }
        assignIntentBuilder()
            .setUseToolbarAsActionBar(false)
            .setLayoutId(R.layout.activity__splash)
            ;
        super.onCreate(savedInstanceState);
        // If any one of the three checks fails, the ad is skipped and the next screen opens
        // immediately.
        if (!AppSettings.Ads.isEnabled(this) || !Ads.isSupported(this) || !getResources().getBoolean(
            R.bool.activity__splash__show_interstitial_ads
        )) {
            startNextActivityAndFinish();
        }
        else {
            // startTime marks when polling starts; the ad gets at most the configured max loading
            // time before the app moves on without it.
            final long startTime = System.currentTimeMillis();
            // Held in an AtomicReference so the lambda, once stored, can re-post itself through
            // runnable.get().
            final AtomicReference<Runnable> runnable = new AtomicReference<>();
            runnable.set(() -> {
                // Checks run in order: finishing, timeout, ad loaded, else retry in 250 ms; with a
                // 2000 ms limit, about eight retries happen before the timeout branch wins.
                if (isFinishing()) {
                    return;
                }
                else if (System.currentTimeMillis() - startTime >= getResources().getInteger(
                    R.integer.activity__splash__interstitial_ads__max_loading_time
                )) {
                    // On a first start whose ad timed out, the played-channel counter is
                    // incremented before moving on.
                    if (AppSettings.getAppStartCount(getContext()) == 0) {
                        AppSettings.incrementUserChannelPlayedCount(getContext());
                    }
                    startNextActivityAndFinish();
                }
                else if (isInterstitialAdLoaded()) {
                    // When showing succeeds, onInterstitialAdClosed continues to MainActivity
                    // instead; a false return means the ad was not shown, so the app moves on now.
                    if (!showInterstitialAd(null)) {
                        startNextActivityAndFinish();
                    }
                }
                else {
                    // The handler is read again on each tick so that destroyHandler can end the
                    // loop: once it is null, nothing more is posted.
                    final Handler handler = this.handler.get();
                    if (!isFinishing() && handler != null) {
                        handler.postDelayed(runnable.get(), 250);
                    }
                }
            });
            this.handler.set(new Handler());
            this.handler.get().postDelayed(runnable.get(), 250);
        }
    }
    @Override
    public void onBackPressed() {
        // Cancels polling before leaving, so no pending tick can open MainActivity after back was
        // pressed.
        destroyHandler();
        super.onBackPressed();
    }
    @Override
    protected void onDestroy() {
        destroyHandler();
        super.onDestroy();
    }
    @Override
    protected void onInterstitialAdClosed() {
        super.onInterstitialAdClosed();
        startNextActivityAndFinish();
    }
    private void destroyHandler() {
        // getAndSet means the callbacks are removed only once, even though onBackPressed and
        // onDestroy both call this.
        final Handler handler = this.handler.getAndSet(null);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
    private void startNextActivityAndFinish() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
    /**
     * Breaking out of the labeled block skips the full update at the end; falling through reaches
     * it.
     */
    private void checkToUpdateEmbeddedDb() { label:{
        if (!getResources().getBoolean(
            R.bool.radio_web_service__use_embedded_databases_if_available
        )) {
            break label;
        }
        final File db = getDatabasePath("radio-channels.sqlite");
        final boolean isFile = db.isFile();
        // Logs -1 and N/A when the database file does not exist.
        Log.d("RUY::ui8#46-4.5.3", ID + " -> " + db + ": length=" + (isFile ? db.length() : -1) + " lastModified=" + (isFile ? new Date(
            db.lastModified()
        ).toString() : "N/A")
        );
        // A missing or empty database file skips the timestamp check and always leads to the full
        // update.
        if (isFile && db.length() > 0L) {
            final PackageManager pm = getPackageManager();
            if (pm == null) {
                break label;
            }
            final long lastInstallTime, lastModified;
            try {
                // Last install or update time of the package named here; any lookup error is
                // logged and the update is skipped.
                lastInstallTime = pm.getPackageInfo("radio.Ghana.gratis", 0).lastUpdateTime;
                lastModified = db.lastModified();
            }
            catch (final Throwable ex) {
                Log.e("RUY::ui8#46-4.5.3", ex.getMessage(), ex);
                break label;
            }
            // Skips only when the file was written more than 180000 ms after that install time:
            // installed at T and written at T+10 min skips, written at T+1 min updates.
            if (lastInstallTime < lastModified - 180000L) {
                break label; // ok => embedded db can be used
            }
        }
        // Ignores the last-update time so that this refresh runs no matter when channels were last
        // fetched.
        RadioChannelsUpdaterService
            .IntentBuilder
            .newAllRegionsUpdater(this)
            .setIgnoreLastUpdate(true)
            .start();
    } }
}
