/*
 * Loads, rotates and shows ads for an activity: a general and a news interstitial, a big native ad
 * shown in a popup when leaving, and a rewarded video that grants an ad-free period. Each slot
 * draws from its own cycling provider iterator built in onCreate. A failed load posts a one-second
 * retry on uiHandler that moves to the next provider, and onDestroy removes those retries before
 * destroying the ads. Interstitials show only while the activity is visible, and the job passed
 * with a show runs once when the ad closes. Rewarded video and its menu item work only when the
 * runtime class is exactly MainActivity.
 */
package app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import app.R;
import app.ads.AdMob;
import app.ads.AdProvider;
import app.ads.Ads;
import app.ads.FacebookAn;
import app.fragments.AdsFragment;
import app.services.RadioChannelPlayerService;
import app.utils.AppSettings;
import app.utils.DateTime;
import app.utils.FirebaseAnalytics;

import d.fad7.ActivityWithFragments;
import d.fad7.Fad7;
import d.fad7.utils.Views;
import app.ju.RoCycleIter;

import dla.ads.AdView;
import dla.ads.AdViewEventListener;
import dla.ads.Interstitial;
import dla.ads.InterstitialEventListener;
import dla.ads.RewardedVideo;
import dla.ads.RewardedVideoEventListener;
import dla.fa.Fa;

import java.util.concurrent.atomic.AtomicReference;

public abstract class BaseAdsActivity extends BaseActivity {

    /**
     * Prefix that makes the task id and the intent extra key below specific to this class.
     */
    private static final String ID = "be63eb0e-4a1600a9-740c826e-2d7072c0.BaseAdsActivity";

    /**
     * Task id given to the confirmation dialog; handleFad7Msg matches the dialog's reply by this
     * id.
     */
    private static final String TASK__NO_ADS_REWARDED_VIDEO = ID + ".NO_ADS_REWARDED_VIDEO";

    /**
     * Intent extra holding the string passed to showRewardedVideoAd; after a reward it is copied
     * into the restart intent so the new activity can read it.
     */
    protected static final String EXTRA_FOCUSED_TAB_ON_REWARDED = ID + ".focused_tab_on_rewarded";

    /**
     * Bound to the looper of the thread that constructs the activity; every one-second retry is
     * posted here so onDestroy can drop them all in one call.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The general interstitial, the news interstitial, the native popup and the rewarded video
     * each get their own iterator, so a failure in one slot advances only that slot's provider.
     */
    private RoCycleIter<AdProvider> adProvidersForAdFragment;

    private RoCycleIter<AdProvider> adProvidersForInterstitialAds;

    private RoCycleIter<AdProvider> adProvidersForInterstitialAdsOfNews;

    private RoCycleIter<AdProvider> adProvidersForRewardedVideoAds;

    /**
     * Big native ad shown by NativeAdFragment; null when ads, the native popup or provider support
     * is off, and rebuilt after the popup is dismissed with no action.
     */
    private AdView nativeAdViewForNativeAdFragment;

    /**
     * Replaced by a new instance on each retry after a failed load; the same instance is reloaded
     * after each close.
     */
    private Interstitial interstitialAd;

    private Interstitial interstitialAdOfNews;

    private RewardedVideo rewardedVideoAd;

    /**
     * Job to run when the shown interstitial closes, shared by both slots; onInterstitialAdClosed
     * takes and clears it in one step, so each job runs at most once.
     */
    private final AtomicReference<Runnable> interstitialAdJobOnClosed = new AtomicReference<>();

    /**
     * True from onStart/onResume until onPause/onStop; showInterstitialAd shows nothing while it
     * is false.
     */
    private boolean visible = false;

    /**
     * Set by showInterstitialAd and by either slot's onOpened, cleared by either slot's onClosed;
     * one flag serves both slots.
     */
    private boolean interstitialAdBeingShown = false;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        {
            // Four iterators from the same loadAll call, so each slot starts at the same provider
            // but advances on its own failures.
            adProvidersForAdFragment = AdProvider.loadAll(this);
            adProvidersForInterstitialAds = AdProvider.loadAll(this);
            adProvidersForInterstitialAdsOfNews = AdProvider.loadAll(this);
            adProvidersForRewardedVideoAds = AdProvider.loadAll(this);
        }
        {
            FacebookAn.stealAndPrintTestDeviceIdToStdout(this);
            Log.d("RUY::ui8#46-4.5.3", "Fa's test device ID: " + Fa.getTestDeviceId(this));
            Fa.addTestDeviceIds(this
                    , "1b3d21b8a97e76e8a70dfc16b54994308c38da894d0563c1f9b26403075ddd4c"
                    , "bcd2aae24636bf904d97029c1dbb3ad058b5cb8e943e746805595d65cfbb4338"
            );
        }
        // Each setup returns early when ads are turned off in settings, so these calls are
        // harmless with ads disabled.
        setupInterstitialAds(false);
        setupInterstitialAdsOfNews(false);
        checkToSetupNativeAdFragment(false);
        // Only on first creation: after recreation the fragment manager restores the AdsFragment
        // itself, and adding another would show it twice.
        if (savedInstanceState == null) {
            final View v = findViewById(R.id.fragment__ads__container);
            if (v != null) {
                Log.d("RUY::ui8#46-4.5.3", ID + "#onCreate() >> Building AdsFragment for R.layout#fragment__ads__container...");
                getSupportFragmentManager().beginTransaction().add(R.id.fragment__ads__container, new AdsFragment()).commit();
            }
        }
        // Decides for itself whether to load; it loads only for MainActivity with ads enabled and
        // supported.
        checkToLoadRewardedVideoAd(false);
        // Paired with unregisterReceiver in onDestroy; records the time of each screen-off in
        // settings.
        registerReceiver(screenStateReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        // The rewarded ad is resumed before super.onResume and paused before super.onPause,
        // mirroring each other.
        if (rewardedVideoAd != null) {
            rewardedVideoAd.resume();
        }
        super.onResume();
        visible = true;
        // Exact class comparison, so subclasses of MainActivity never take this path.
        if (getClass() == MainActivity.class) {
            if (AppSettings.Ads.areNoAdsRewardedVideosEnabled(this)) {
                final long end = AppSettings.Ads.getNoAdsRewardedVideosEnding(this);
                // An end of 0 means no ad-free period is running. Example: a reward at time T with
                // a period of 3600000 ms stores T+3600000; the first resume at or after that time
                // resets the end to 0, so the restart happens once, and rebuilds the task so ads
                // return.
                if (end > 0 && end <= System.currentTimeMillis()) {
                    AppSettings.Ads.setNoAdsRewardedVideosEnding(this, 0L);
                    new ActivityWithFragments.IntentBuilder(this, getClass()).makeRestartTask().start();
                    finish();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.pause();
        }
        super.onPause();
        visible = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        super.onStop();
        visible = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        showInterstitialAd(null);
        // Retries of failed loads still pending would make new ads for this dead activity.
        uiHandler.removeCallbacksAndMessages(null);
        // Destroys both interstitial slots; either may be null when ads are disabled.
        for (Interstitial interstitialAd : new Interstitial[]{
                this.interstitialAd,
                this.interstitialAdOfNews})
        {
            if (interstitialAd != null) {
                interstitialAd.destroy();
            }
        }
        destroyNativeAdsForNativeAdFragment();
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy();
        }
        // unregisterReceiver throws when the receiver is not registered; the error is only logged
        // so super.onDestroy still runs.
        try {
            unregisterReceiver(screenStateReceiver);
        } catch (Throwable e) {
            Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
        }
        super.onDestroy();
    }

    /**
     * Destroys the native ad and clears the field, so showNativeAdFragmentForLeaving and the popup
     * fall back to their no-ad paths afterwards.
     */
    private void destroyNativeAdsForNativeAdFragment() {
        if (nativeAdViewForNativeAdFragment != null) {
            nativeAdViewForNativeAdFragment.destroy();
            nativeAdViewForNativeAdFragment = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // Nested fragments get the first chance to consume the back press.
        if (checkIfSubFragmentsHandledBackPressEvent(getSupportFragmentManager())) {
            return;
        }
        if (getClass() == MainActivity.class) {
            // The leaving popup replaces the default back action only when a native ad is ready;
            // otherwise back proceeds as usual.
            if (AppSettings.Ads.isPopupEnabledForBackButtonExit(this)) {
                if (showNativeAdFragmentForLeaving(false)) {
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setupCommonOptionMenu(Menu menu) {
        super.setupCommonOptionMenu(menu);
        if (getClass() == MainActivity.class) {
            final MenuItem item = menu.findItem(R.id.action__no_ads_rewarded_video);
            if (item != null) {
                final boolean areNoAdsRewardedVideosEnabled = AppSettings.Ads.areNoAdsRewardedVideosEnabled(this);
                Log.d("RUY::ui8#46-4.5.3", ID + ": AppSettings.Ads.areNoAdsRewardedVideosEnabled() -> " + areNoAdsRewardedVideosEnabled);
                // Shown only when ads are supported, the feature is enabled, and no ad-free period
                // is running (an end of 0 or one already passed). Enabled only once the video is
                // loaded; the rewarded listener's onLoaded invalidates the menu to refresh this.
                item.setVisible(Ads.isSupported(this)
                        && areNoAdsRewardedVideosEnabled
                        && AppSettings.Ads.getNoAdsRewardedVideosEnding(this) <= System.currentTimeMillis());
                item.setEnabled(item.isVisible() && isRewardedVideoAdLoaded());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean handleCommonMenuItemClicks(int menuItemId) {
        if (getClass() == MainActivity.class) {
            if (menuItemId == R.id.action__no_ads_rewarded_video) {
                // Asks for confirmation with the reward period formatted as hours, minutes and
                // seconds; the reply comes back through handleFad7Msg tagged with
                // TASK__NO_ADS_REWARDED_VIDEO.
                new Fad7().setTaskId(TASK__NO_ADS_REWARDED_VIDEO).addFad7Handlers(this)
                        .setMessage(getString(
                                R.string.pmsg__no_ads_rewarded_video_confirmation
                                , DateTime.formatXHoursYMinutesZSeconds(
                                        this, AppSettings.Ads.getNoAdsRewardedVideosRewardedPeriod(this)
                                )
                        ))
                        .setPositiveButton(android.R.string.ok).setNegativeButton(android.R.string.cancel)
                        .show(getSupportFragmentManager());
                return true;
            }
        }
        return super.handleCommonMenuItemClicks(menuItemId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleFad7Msg(Fad7 who, String taskId, Message message) {
        super.handleFad7Msg(who, taskId, message);
        // Messages without a task id belong to no dialog of this class and are ignored.
        if (taskId == null) {
            return;
        }
        switch (taskId) {
            case TASK__NO_ADS_REWARDED_VIDEO: {
                // The video is shown only for this reply code and only if it is still loaded when
                // the reply arrives; no tab focus is passed.
                if (message.what == -3) {
                    if (isRewardedVideoAdLoaded()) {
                        showRewardedVideoAd(null);
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns true only when the popup was shown, letting callers fall back to their default
     * action otherwise. With confirmingExit the popup asks to confirm leaving, where yes exits and
     * no does nothing; without it, three buttons offer shutting down the radio, minimizing, or
     * staying.
     */
    protected final boolean showNativeAdFragmentForLeaving(boolean confirmingExit) {
        if (nativeAdViewForNativeAdFragment != null) {
            if (nativeAdViewForNativeAdFragment.isLoaded()) {
                if (nativeAdViewForNativeAdFragment.getView() != null) {
                    final NativeAdFragment fr = new NativeAdFragment();
                    final Bundle args = fr.getArguments();
                    if (confirmingExit) {
                        args.putInt(NativeAdFragment.EXTRA_MESSAGE, R.string.s__confirm_exiting_app);
                        args.putInt(NativeAdFragment.EXTRA_NEGATIVE_TEXT, android.R.string.yes);
                        args.putInt(NativeAdFragment.EXTRA_NEGATIVE_ACTION, NativeAdFragment.ACTION_EXIT);
                        args.putInt(NativeAdFragment.EXTRA_POSITIVE_TEXT, android.R.string.no);
                        args.putInt(NativeAdFragment.EXTRA_POSITIVE_ACTION, NativeAdFragment.ACTION_NOTHING);
                    } else {
                        args.putInt(NativeAdFragment.EXTRA_NEGATIVE_TEXT, R.string.text__shutdown_radio);
                        args.putInt(NativeAdFragment.EXTRA_NEGATIVE_ACTION, NativeAdFragment.ACTION_EXIT);
                        args.putInt(NativeAdFragment.EXTRA_NEUTRAL_TEXT, R.string.msg__minimize_app);
                        args.putInt(NativeAdFragment.EXTRA_NEUTRAL_ACTION, NativeAdFragment.ACTION_CLOSE);
                        args.putInt(NativeAdFragment.EXTRA_POSITIVE_TEXT, R.string.msg__stay_in_app);
                        args.putInt(NativeAdFragment.EXTRA_POSITIVE_ACTION, NativeAdFragment.ACTION_NOTHING);
                    }
                    fr.show(getSupportFragmentManager());
                    return true;
                }
            }
        }
        return false;
    }

    protected boolean isInterstitialAdLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    public boolean isInterstitialAdOfNewsLoaded() {
        return interstitialAdOfNews != null && interstitialAdOfNews.isLoaded();
    }

    /**
     * The being-shown flag is shared by both slots, so this is also true while the news
     * interstitial is on screen, as long as the general slot exists.
     */
    protected boolean isInterstitialAdBeingShown() {
        return interstitialAd != null && interstitialAdBeingShown;
    }

    /**
     * @param jobOnClosed the value can be {@code null}
     */
    protected boolean showInterstitialAd(Interstitial interstitialAd, Runnable jobOnClosed) {
        Log.d("RUY::ui8#46-4.5.3", ID + "#showInterstitialAd()");
        // While the activity is not visible nothing is shown, false is returned and the job is not
        // stored, so it never runs through onInterstitialAdClosed.
        if (visible) {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
                interstitialAdBeingShown = true;
            }
            // Also true when an interstitial is already on screen; then the new job replaces the
            // pending one and the shown count still increments.
            if (interstitialAdBeingShown) {
                interstitialAdJobOnClosed.set(jobOnClosed);
                // The count is persisted across launches; analytics events fire only when it
                // reaches exactly 5, 10 or 15.
                final int interstitialShownCount = AppSettings.Ads.incrementInterstitialShownCount(this);
                Log.i("RUY::ui8#46-4.5.3", ID + " -> Interstitial ad shown: " + interstitialShownCount);
                System.out.println("RUY::ui8#46-4.5.3" + "::" + ID + " -> Interstitial ad shown: " + interstitialShownCount);
                switch (interstitialShownCount) {
                    case 5: {
                        FirebaseAnalytics.Event.USER_SAW_FIFTH_INTERSTITIAL_AD.send(this, null, null);
                        break;
                    }
                    case 10: {
                        FirebaseAnalytics.Event.USER_SAW_TENTH_INTERSTITIAL_AD.send(this, null, null);
                        break;
                    }
                    case 15: {
                        FirebaseAnalytics.Event.USER_SAW_FIFTEENTH_INTERSTITIAL_AD.send(this, null, null);
                        break;
                    }
                }
                AppSettings.Ads.setInterstitialLastShown(this, System.currentTimeMillis());
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the general slot; the news variant below differs only in which interstitial it passes.
     */
    protected boolean showInterstitialAd(Runnable onClosed) {
        return showInterstitialAd(interstitialAd, onClosed);
    }

    public boolean showInterstitialAdOfNews(Runnable onClosed) {
        return showInterstitialAd(interstitialAdOfNews, onClosed);
    }

    /**
     * Called from both slots' onClosed after the ad is reloaded. Clearing before running lets a
     * job that shows another interstitial store its own job without it being wiped.
     */
    protected void onInterstitialAdClosed() {
        final Runnable job = interstitialAdJobOnClosed.getAndSet(null);
        if (job != null) {
            job.run();
        }
    }

    /**
     * Builds a new native ad only when ads, the native popup and provider support are all enabled;
     * otherwise the field keeps its current value.
     */
    private void checkToSetupNativeAdFragment(boolean loadingNextAd) {
        if (AppSettings.Ads.isEnabled(this)) {
            if (AppSettings.Ads.isPopupNativeEnabled(getContext())) {
                if (AdMob.isSupported(getContext())) {
                    // The previous native ad is destroyed before its replacement is assigned.
                    destroyNativeAdsForNativeAdFragment();
                    final ContextWrapper cw = new ContextWrapper(getContext());
                    cw.getTheme().applyStyle(R.style.AlertDialogTheme, true);
                    // With loadingNextAd false the current provider is reused; a retry passes true
                    // so the iterator moves to the next provider, cycling back after the last one.
                    nativeAdViewForNativeAdFragment = AdProvider.currentOrNext(adProvidersForAdFragment, loadingNextAd).newBigNativeAd(cw);
                    nativeAdViewForNativeAdFragment.setEventListener(new AdViewEventListener() {
                        @Override
                        public void onLoaded() {
                            Log.d("RUY::ui8#46-4.5.3", BaseAdsActivity.this.getClass() + " -> AdMob NativeAdView -> onLoaded()");
                        }

                        @Override
                        public void onVideoEnded() {
                            // no need to handle
                        }

                        @Override
                        public void onFailedToLoad(int errorCode) {
                            // Retries after 1000 ms with the next provider; onDestroy removes the
                            // pending retry.
                            Log.d("RUY::ui8#46-4.5.3", BaseAdsActivity.this.getClass() + " -> NativeAdView onFailedToLoad() -> " + errorCode);
                            try {
                                uiHandler.postDelayed(() -> {
                                    try {
                                        checkToSetupNativeAdFragment(true);
                                    } catch (Throwable err) {
                                        Log.e("RUY::ui8#46-4.5.3", err.getMessage(), err);
                                    }
                                }, 1000);
                            } catch (Throwable err) {
                                Log.e("RUY::ui8#46-4.5.3", err.getMessage(), err);
                            }
                        }
                    });
                    nativeAdViewForNativeAdFragment.loadAd();
                }
            }
        }
    }

    private void setupInterstitialAds(boolean loadingNextAd) {
        // return if ads module is disabled
        if (!AppSettings.Ads.isEnabled(this)) {
            return;
        }
        // destroy current interstitial if exists
        if (interstitialAd != null) {
            {
                // The field is cleared before destroy() so nothing reading it sees the destroyed
                // ad.
                final Interstitial adv = interstitialAd;
                interstitialAd = null;
                adv.destroy();
            }
        }
        // create & configure new interstitial
        interstitialAd = AdProvider.currentOrNext(adProvidersForInterstitialAds, loadingNextAd).newInterstitialAd(this);
        interstitialAd.setEventListener(new InterstitialEventListener() {
            @Override
            public void onLoaded() {
                // no need to handle
            }

            @Override
            public void onOpened() {
                // Also set here, so an interstitial opened without showInterstitialAd still marks
                // itself as shown.
                interstitialAdBeingShown = true;
            }

            @Override
            public void onClosed() {
                // The same ad is reloaded right after closing, unless the activity is finishing,
                // so it is ready for the next show; the pending job runs afterwards.
                interstitialAdBeingShown = false;
                if (!isFinishing()) {
                    if (interstitialAd != null) {
                        interstitialAd.load();
                    }
                }
                onInterstitialAdClosed();
            }

            @Override
            public void onFailedToLoad(int errorCode) {
                // A failed load drops any pending close job, since no close event will follow to
                // run it; a job of an interstitial still on screen is kept for its close.
                if (!interstitialAdBeingShown) {
                    interstitialAdJobOnClosed.set(null);
                }
                // Rebuilds the slot one second later with the next provider; onDestroy removes the
                // pending rebuild.
                try {
                    uiHandler.postDelayed(() -> {
                        try {
                            setupInterstitialAds(true);
                        } catch (Throwable err) {
                            Log.e("RUY::ui8#46-4.5.3", err.getMessage(), err);
                        }
                    }, 1000);
                } catch (Throwable err) {
                    Log.e("RUY::ui8#46-4.5.3", err.getMessage(), err);
                }
            }
        });
        // Loaded immediately so it can be shown as soon as the provider delivers.
        interstitialAd.load();
    }

    private void setupInterstitialAdsOfNews(boolean loadingNextAd) {
        // return if ads module is disabled
        if (!AppSettings.Ads.isEnabled(this)) {
            return;
        }
        // destroy current interstitial if exists
        if (interstitialAdOfNews != null) {
            {
                final Interstitial adv = interstitialAdOfNews;
                interstitialAdOfNews = null;
                adv.destroy();
            }
        }
        // create & configure new interstitial
        interstitialAdOfNews = AdProvider.currentOrNext(adProvidersForInterstitialAdsOfNews, loadingNextAd).newInterstitialAd(this);
        // Same logic as the general slot but on interstitialAdOfNews and its own iterator; the
        // being-shown flag and the close job are shared with the general slot.
        interstitialAdOfNews.setEventListener(new InterstitialEventListener() {
            @Override
            public void onLoaded() {
                Log.d("RUY::ui8#46-4.5.3", ID + " -> successfully loaded interstitial ad of news");
            }

            @Override
            public void onOpened() {
                interstitialAdBeingShown = true;
            }

            @Override
            public void onClosed() {
                interstitialAdBeingShown = false;
                if (!isFinishing()) {
                    if (interstitialAdOfNews != null) {
                        interstitialAdOfNews.load();
                    }
                }
                onInterstitialAdClosed();
            }

            @Override
            public void onFailedToLoad(int errorCode) {
                Log.e("RUY::ui8#46-4.5.3", ID + " -> failed to load interstitial ad of news: errorCode=" + errorCode);
                // Keeps a job that belongs to an interstitial still on screen, as the general slot
                // does.
                if (!interstitialAdBeingShown) {
                    interstitialAdJobOnClosed.set(null);
                }
                try {
                    uiHandler.postDelayed(() -> {
                        try {
                            setupInterstitialAdsOfNews(true);
                        } catch (Throwable err) {
                            Log.e("RUY::ui8#46-4.5.3", err.getMessage(), err);
                        }
                    }, 1000);
                } catch (Throwable err) {
                    Log.e("RUY::ui8#46-4.5.3", err.getMessage(), err);
                }
            }
        });
        interstitialAdOfNews.load();
    }

    /**
     * Any guard failing leaves rewardedVideoAd untouched and returns without scheduling a retry.
     */
    private void checkToLoadRewardedVideoAd(boolean loadingNextAd) {
        {
            // return if ads module is disabled
            if (!AppSettings.Ads.isEnabled(this)) {
                return;
            }
            // return if activity is finishing
            if (isFinishing()) {
                return;
            }
            // load for MainActivity only
            if (getClass() != MainActivity.class) {
                return;
            }
            // load if supported
            if (!Ads.isSupported(this)) {
                return;
            }
        }
        // try to remove listener if exists
        if (rewardedVideoAd != null) {
            // The old ad's listener is detached so its late callbacks cannot reload or reward
            // through this activity, and the ad is destroyed so its resources are freed.
            rewardedVideoAd.setEventListener(null);
            rewardedVideoAd.destroy();
            rewardedVideoAd = null;
        }
        // create & configure new rewarded video
        RewardedVideo rewardedVideoAd;
        // If creation throws or returns null there is no retry, and the field stays null after the
        // earlier reset, so the menu item stays disabled.
        try {
            rewardedVideoAd = AdProvider.currentOrNext(adProvidersForRewardedVideoAds, loadingNextAd).newRewardedVideoAd(this);
        } catch (Throwable e) {
            Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
            return;
        }
        if (rewardedVideoAd == null) {
            return;
        }
        rewardedVideoAd.setEventListener(new RewardedVideoEventListener() {

            @Override
            public void onLoaded() {
                Log.d("RUY::ui8#46-4.5.3", BaseAdsActivity.this.getClass() + "::RewardedVideoEventListener::onLoaded()");
                // Refreshes the menu so the no-ads item becomes enabled now that the video is
                // loaded.
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onStarted() {
                // no need to handle
            }

            @Override
            public void onRewarded(Object data) {
                // Both the reward and completion callbacks grant the reward; each records the
                // period, restarts the task and finishes this activity.
                rewardUserForWatchingVideoAdAndRestart();
            }

            @Override
            public void onCompleted() {
                rewardUserForWatchingVideoAdAndRestart();
            }

            @Override
            public void onOpened() {
                // no need to handle
            }

            @Override
            public void onClosed() {
                // After a reward the activity is finishing, so the reload below returns early;
                // otherwise a new video is prepared from the current provider.
                Log.d("RUY::ui8#46-4.5.3", BaseAdsActivity.this.getClass() + "::RewardedVideoEventListener::onClosed()");
                // reload video
                checkToLoadRewardedVideoAd(false);
            }

            @Override
            public void onFailedToLoad(int errorCode) {
                // Retries after 1000 ms with the next provider; the retry again passes every guard
                // at the top of this method.
                Log.d("RUY::ui8#46-4.5.3", BaseAdsActivity.this.getClass() + "::RewardedVideoEventListener::onFailedToLoad() -> " + errorCode);
                try {
                    uiHandler.postDelayed(() -> {
                        try {
                            checkToLoadRewardedVideoAd(true);
                        } catch (Throwable err) {
                            Log.e("RUY::ui8#46-4.5.3", err.getMessage(), err);
                        }
                    }, 1000);
                } catch (Throwable err) {
                    Log.e("RUY::ui8#46-4.5.3", err.getMessage(), err);
                }
            }
        });
        (this.rewardedVideoAd = rewardedVideoAd).loadAd();
        // Refreshes the menu so the no-ads item is disabled until the new video reports onLoaded.
        supportInvalidateOptionsMenu();
    }

    /**
     * @return {@code true} if the rewarded video ad is supported & loaded; {@code false} otherwise
     */
    public boolean isRewardedVideoAdLoaded() {
        if (rewardedVideoAd != null) {
            return rewardedVideoAd.isLoaded();
        }
        return false;
    }

    /**
     * @see #EXTRA_FOCUSED_TAB_ON_REWARDED
     */
    public void showRewardedVideoAd(String focusedResourceIdOnRewarded) {
        if (rewardedVideoAd != null) {
            if (rewardedVideoAd.isLoaded()) {
                // The focus value is stored in this activity's intent before showing, because the
                // reward callback reads it back from there when building the restart intent.
                this.getIntent().putExtra(EXTRA_FOCUSED_TAB_ON_REWARDED, focusedResourceIdOnRewarded);
                rewardedVideoAd.show();
            }
        }
    }

    private void rewardUserForWatchingVideoAdAndRestart() {
        // A one-time event, sent through OneTimeEvent rather than on every reward.
        FirebaseAnalytics.OneTimeEvent.USER_WATCHED_1ST_REWARDED_VIDEO_AD.send(this);
        // End time is now plus the configured period, e.g. now 1000 with a period of 3600000 ms
        // stores 3601000; onResume restarts the task once that time is reached.
        AppSettings.Ads.setNoAdsRewardedVideosEnding(this,
                System.currentTimeMillis() + AppSettings.Ads.getNoAdsRewardedVideosRewardedPeriod(this)
        );
        AppSettings.setAllFeaturesUnlocked(this, true);
        // The restart intent carries over the tab focus recorded by showRewardedVideoAd, possibly
        // null.
        final ActivityWithFragments.IntentBuilder builder = (ActivityWithFragments.IntentBuilder) (new ActivityWithFragments.IntentBuilder(this, getClass())
                .makeRestartTask()
        );
        builder.getIntent().putExtra(EXTRA_FOCUSED_TAB_ON_REWARDED, getIntent().getStringExtra(EXTRA_FOCUSED_TAB_ON_REWARDED));
        builder.start();
        finish();
    }

    /**
     * Popup dialog that embeds the host activity's native ad view in its body and shows up to
     * three buttons, each with a text and an action taken from the arguments.
     */
    public static final class NativeAdFragment extends Fad7 {

        /**
         * Actions a button can trigger; any other value behaves like ACTION_NOTHING.
         */
        public static final int ACTION_NOTHING = 0;

        public static final int ACTION_EXIT = 1;

        public static final int ACTION_CLOSE = 2;

        private static final String ID = "495219ea-53942498-48b3e8ff-fe138b1a.NativeAdFragment";

        /**
         * value: {@link Integer} or {@link CharSequence}
         */
        public static final String EXTRA_MESSAGE = ID + ".MESSAGE";

        /**
         * value: {@link Integer} or {@link CharSequence}
         */
        public static final String EXTRA_POSITIVE_TEXT = ID + ".POSITIVE_TEXT";

        /**
         * Integer action for the positive button; when missing, the button does nothing but
         * dismiss.
         */
        public static final String EXTRA_POSITIVE_ACTION = ID + ".POSITIVE_ACTION";

        /**
         * value: {@link Integer} or {@link CharSequence}
         */
        public static final String EXTRA_NEUTRAL_TEXT = ID + ".NEUTRAL_TEXT";

        public static final String EXTRA_NEUTRAL_ACTION = ID + ".NEUTRAL_ACTION";

        /**
         * value: {@link Integer} or {@link CharSequence}
         */
        public static final String EXTRA_NEGATIVE_TEXT = ID + ".NEGATIVE_TEXT";

        public static final String EXTRA_NEGATIVE_ACTION = ID + ".NEGATIVE_ACTION";

        private ViewGroup bodyView;

        private TextView
                textMessage;

        private TextView
                textNegative,
                textNeutral,
                textPositive;

        @Override
        public void onCreate(Bundle savedState) {
            super.onCreate(savedState);
            setCancellable(false);
            setIcon(R.mipmap.ic_launcher);
            setStyle(STYLE_NO_TITLE, 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedState) {
            if (getShowsDialog()) {
                if (!isUsedForAlertDialog(inflater)) {
                    return null;
                }
            }
            final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.activity__main__fragment__native_ad, root, false);
            bodyView = Views.findById(rootView, R.id.body);
            textMessage = Views.findById(rootView, R.id.text__message);
            textNegative = Views.findById(rootView, R.id.text__negative);
            textNeutral = Views.findById(rootView, R.id.text__neutral);
            textPositive = Views.findById(rootView, R.id.text__positive);
            return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Assumes the host is a BaseAdsActivity, since it reads the activity's native ad field
            // directly.
            final BaseAdsActivity activity = (BaseAdsActivity) getActivity();
            {
                final View adView;
                // An empty TextView stands in for the ad when there is no native ad, it is not
                // loaded, or it has no view.
                if (activity.nativeAdViewForNativeAdFragment != null) {
                    if (activity.nativeAdViewForNativeAdFragment.isLoaded()) {
                        if (activity.nativeAdViewForNativeAdFragment.getView() != null) {
                            activity.nativeAdViewForNativeAdFragment.fillAdContent();
                            adView = activity.nativeAdViewForNativeAdFragment.getView();
                        } else {
                            adView = new TextView(getContext());
                        }
                    } else {
                        adView = new TextView(getContext());
                    }
                } else {
                    adView = new TextView(getContext());
                }
                // The native ad view may still sit in an earlier popup's body; a view that has a
                // parent cannot be added elsewhere, so the old parent is emptied first.
                final ViewParent oldParent = adView.getParent();
                if (oldParent instanceof ViewGroup) {
                    ((ViewGroup) oldParent).removeAllViews();
                }
                bodyView.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // An Integer value is read as a string resource id, anything else as a CharSequence;
            // without the key the message is hidden.
            if (getArguments().containsKey(EXTRA_MESSAGE)) {
                final Object value = getArguments().get(EXTRA_MESSAGE);
                textMessage.setText(value instanceof Integer ? getString((int) value) : (CharSequence) value);
                (textMessage).setVisibility(View.VISIBLE);
            } else {
                (textMessage).setVisibility(View.GONE);
            }
            {
                final View vCommandNegative = view.findViewById(R.id.cmd__negative);
                final View vCommandNeutral = view.findViewById(R.id.cmd__neutral);
                final View vCommandPositive = view.findViewById(R.id.cmd__positive);
                if (getArguments().containsKey(EXTRA_NEGATIVE_TEXT)) {
                    final Object value = getArguments().get(EXTRA_NEGATIVE_TEXT);
                    textNegative.setText(value instanceof Integer ? getString((int) value) : (CharSequence) value);
                    vCommandNegative.setVisibility(View.VISIBLE);
                } else {
                    vCommandNegative.setVisibility(View.GONE);
                }
                if (getArguments().containsKey(EXTRA_NEUTRAL_TEXT)) {
                    final Object value = getArguments().get(EXTRA_NEUTRAL_TEXT);
                    textNeutral.setText(value instanceof Integer ? getString((int) value) : (CharSequence) value);
                    vCommandNeutral.setVisibility(View.VISIBLE);
                } else {
                    vCommandNeutral.setVisibility(View.GONE);
                }
                if (getArguments().containsKey(EXTRA_POSITIVE_TEXT)) {
                    final Object value = getArguments().get(EXTRA_POSITIVE_TEXT);
                    textPositive.setText(value instanceof Integer ? getString((int) value) : (CharSequence) value);
                    vCommandPositive.setVisibility(View.VISIBLE);
                } else {
                    vCommandPositive.setVisibility(View.GONE);
                }
                // All three buttons get the listener, hidden ones included; hidden buttons cannot
                // be clicked.
                for (View commandView : new View[]{
                        vCommandNegative,
                        vCommandNeutral,
                        vCommandPositive
                }) {
                    commandView.setOnClickListener(commandViewsOnClickListener);
                }
            }
        }

        private final View.OnClickListener commandViewsOnClickListener = (View view) -> {
            // An unknown view id leaves the action at ACTION_NOTHING.
            int action = ACTION_NOTHING;
            switch (view.getId()) {
                case R.id.cmd__negative: {
                    action = getArguments().getInt(EXTRA_NEGATIVE_ACTION, ACTION_NOTHING);
                    break;
                }
                case R.id.cmd__neutral: {
                    action = getArguments().getInt(EXTRA_NEUTRAL_ACTION, ACTION_NOTHING);
                    break;
                }
                case R.id.cmd__positive: {
                    action = getArguments().getInt(EXTRA_POSITIVE_ACTION, ACTION_NOTHING);
                    break;
                }
            }
            // The body is emptied first so the shared native ad view is detached before the popup
            // goes away.
            bodyView.removeAllViews();
            switch (action) {
                // Close finishes the activity; exit finishes it and also starts an intent that
                // pauses the radio player service.
                case ACTION_CLOSE: {
                    finishActivity();
                    break;
                }
                case ACTION_EXIT: {
                    finishActivity();
                    RadioChannelPlayerService.IntentBuilder.newPauser(getContext()).start();
                    break;
                }
                // Staying dismisses the popup and builds a fresh native ad for the next leave,
                // since the current one has been shown.
                default: {
                    dismiss();
                    getActivity().runOnUiThread(() -> ((BaseAdsActivity) getActivity()).checkToSetupNativeAdFragment(false));
                    break;
                }
            }
        };

        @Override
        public void onDestroy() {
            // The ad view belongs to the activity and is reused, so it is detached from this
            // fragment's body when the fragment is destroyed.
            if (bodyView != null) {
                bodyView.removeAllViews();
            }
            super.onDestroy();
        }
    }

    /**
     * Records when the device's screen is turned off.
     */
    private final BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent yields a null action, which the equals check below rejects.
            final String action = intent != null ? intent.getAction() : null;
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Log.d("RUY::ui8#46-4.5.3", ID + ": received: " + action);
                // Display.getState needs a newer API level than the base, so the display state is
                // logged only from Lollipop on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        Log.d("RUY::ui8#46-4.5.3",
                                ID + ": default display's state: " + getWindow().getWindowManager().getDefaultDisplay().getState()
                        );
                    } catch (Throwable e) {
                        Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
                    }
                }
                // Uses the receiver's context to store the screen-off time in settings.
                AppSettings.setDeviceLastScreenOff(context, System.currentTimeMillis());
            }
        }
    };
}
