/*
 * Shared base activity that sets up the toolbar and screen orientation. Only when the concrete
 * class is exactly MainActivity, it also counts app starts to schedule or send retention analytics
 * events, resumes the last played channel and refreshes ad settings. Menu support is split in two:
 * onPrepareOptionsMenu and setupCommonOptionMenu keep the sort and subscription items in step with
 * AppSettings, and handleCommonMenuItemClicks is for subclasses to call from their click handlers.
 * Back presses go to Fad7 fragments first, recursively through child fragment managers. On a fresh
 * creation, ad consent is queried, and an UNKNOWN status leads to a consent form whose answer is
 * saved in AppSettings.
 */
package app.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.R;
import app.ads.Ads;
import app.fragments.RadioChannelsFragment;
import app.fragments.RatingFragment;
import app.fragments.SubscriptionFragment;
import app.services.JobService;
import app.services.RadioChannelPlayerService;
import app.services.RadioWebService;
import app.utils.AppSettings;
import app.utils.FacebookSdk;
import app.utils.FirebaseAnalytics;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import d.ads.AdMob;
import d.fad7.ActivityWithFragments;
import d.fad7.Fad7;
import d.wls.CommandReceiver;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class BaseActivity extends ActivityWithFragments {

    private static final String ID = "ed429a9d-2e0db6e8-47303bba-30ace740."+BaseActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Defaults to using the toolbar as the action bar unless the launching intent already
        // chose. This runs before super.onCreate so the extra is on the intent when the superclass
        // handles creation.
        if (!getIntent().hasExtra(EXTRA_USE_TOOLBAR_AS_ACTION_BAR)) {
            assignIntentBuilder().setUseToolbarAsActionBar();
        }
        super.onCreate(savedInstanceState);
        // Devices without the large_screen flag are locked to portrait; large screens keep free
        // rotation.
        if (!getResources().getBoolean(R.bool.large_screen)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // This compares exact classes, so only MainActivity runs these start-up scenarios; other
        // subclasses, including subclasses of MainActivity, skip them.
        if (getClass() == MainActivity.class) {
            // Scenario#1: Check if App started multiple times
            int appStartCount = AppSettings.incrementAppStartCount(this);
            // The returned count includes this start. Only the first and third starts trigger
            // events here; every other count falls through without action.
            switch (appStartCount) {
                // On the very first start, both retention events are scheduled ahead of time, 3
                // and 7 days from now, each under a fresh random UUID.
                case 1:
                    // Schedule this event to be sent after +72 hours
                    CommandReceiver.scheduleCommand(this,
                            JobService.IntentBuilder.newAnalyticsEventSender(this, FirebaseAnalytics.Event.USER_KEPT_APP_FOR_3PLUS_DAYS)
                                    .buildPendingIntent(0, Intent.FLAG_ACTIVITY_NEW_TASK),
                            UUID.randomUUID(), System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS * 3, 30*1000);
                    // Schedule this event to be sent after +7 days
                    CommandReceiver.scheduleCommand(this,
                            JobService.IntentBuilder.newAnalyticsEventSender(this, FirebaseAnalytics.Event.USER_KEPT_APP_FOR_7PLUS_DAYS)
                                    .buildPendingIntent(0, Intent.FLAG_ACTIVITY_NEW_TASK),
                            UUID.randomUUID(), System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS * 7, 30*1000);
                    break;
                case 3:
                    FacebookSdk.Event.APP_OPENED_AT_3RD_TIME.send(this);
                    FirebaseAnalytics.Event.USER_OPENS_APP_AT_3RD_TIME.send(this, null, null);
                    break;
            }

            // Scenario#2: Check if App started after hours
            // Check to send this event only if the user opened the app more than once
            if (appStartCount > 1) {
                // Compares the install time of the hard-coded package against now. The 7-day check
                // comes first, so a 10-day-old install sends only the 7-plus event and a 5-day-old
                // one only the 3-plus event. Any failure, such as the package not being found, is
                // logged and ignored.
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo("radio.Ghana.gratis", 0);
                    if (System.currentTimeMillis() - packageInfo.firstInstallTime > DateUtils.DAY_IN_MILLIS * 7)
                        JobService.IntentBuilder.newAnalyticsEventSender(this, FirebaseAnalytics.Event.USER_KEPT_APP_FOR_7PLUS_DAYS)
                                .start();
                    else if (System.currentTimeMillis() - packageInfo.firstInstallTime > DateUtils.DAY_IN_MILLIS * 3)
                        JobService.IntentBuilder.newAnalyticsEventSender(this, FirebaseAnalytics.Event.USER_KEPT_APP_FOR_3PLUS_DAYS)
                                .start();
                } catch (Throwable ex) {
                    Log.e("RUY::ui8#46-4.5.3", ex.getMessage(), ex);
                }
            }

            // Scenario#3: Try to resume playing last the played channel
            RadioChannelPlayerService.IntentBuilder.newLastPlayResumer(this).start();

            // Scenario#4: Sync Ad settings
            if (System.currentTimeMillis() - AppSettings.Ads.getLastServerSynced(this) >= DateUtils.MINUTE_IN_MILLIS * 30)
                JobService.IntentBuilder.newAdSettingsUpdater(this).start();
        }

        // Skipped when the activity is recreated with saved state, such as after a configuration
        // change, so the consent request happens once per fresh launch.
        if (savedInstanceState == null) {
            checkToUpdateAdConsentStatuses();
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // Fragments get the first chance; if any of them consumed the event, the default back
        // navigation is skipped.
        if (checkIfSubFragmentsHandledBackPressEvent(getSupportFragmentManager()))
            return;
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, including after supportInvalidateOptionsMenu in
        // handleCommonMenuItemClicks, so the check mark follows the stored sort order.
        updateSortByMenuItems(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    protected void setupCommonOptionMenu(Menu menu) {
        updateSortByMenuItems(menu);
        updateSubscriptionMenuItems(menu);
    }

    private void updateSortByMenuItems(Menu menu) {
        int sortBy = AppSettings.getRadioChannelsSortBy(this);
        MenuItem menuItem;
        // Sort value 0 means by name and 1 means most listened; any other value leaves both items
        // unchecked. The null checks allow menus that lack these items.
        switch (sortBy) {
            case 0:
                menuItem = menu.findItem(R.id.action__sort_by__name);
                if (menuItem != null)
                    menuItem.setChecked(true);
                break;
            case 1:
                menuItem = menu.findItem(R.id.action__sort_by__most_listened);
                if (menuItem != null)
                    menuItem.setChecked(true);
                break;
        }
    }

    private void updateSubscriptionMenuItems(Menu menu) {
        MenuItem menuItem;

        // The subscription item is hidden whenever the menu has it, and the rewarded-video item is
        // removed outright; removing an id the menu lacks does nothing.
        if ((menuItem = menu.findItem(R.id.action__subscribe_to_pro_version))!=null) {
            menuItem.setVisible(false);
        }
        // Remove default menu items
        for (int menuItemId : new int[]{R.id.action__no_ads_rewarded_video}) {
            menu.removeItem(menuItemId);
        }
    }

    /**
     * Checks to handle menu item click event.
     * @param menuItemId menu item id
     * @return {@code true} if handled, {@code false} otherwise.
     */
    protected boolean handleCommonMenuItemClicks(int menuItemId) {
        switch (menuItemId) {
            // Both sort items share one branch, using the same 0/1 mapping that
            // updateSortByMenuItems reads. The menu is then invalidated to move the check mark,
            // and the channel list is reloaded in the new order.
            case R.id.action__sort_by__name:
            case R.id.action__sort_by__most_listened:
                int sortBy;
                if (menuItemId==R.id.action__sort_by__name)
                    sortBy=0;
                else
                    sortBy=1;
                AppSettings.setRadioChannelsSortBy(this, sortBy);
                supportInvalidateOptionsMenu();
                RadioChannelsFragment.reloadData(this);
                return true;

            case R.id.action__car_mode:
                startActivity(new Intent(this, CarModeActivity.class));
                return true;

            case R.id.action__subscribe_to_pro_version:
                new SubscriptionFragment()
                        .show(getSupportFragmentManager());
                return true;
        }
        return false;
    }

    protected void askUserToRateApp() {
        // Any failure while showing the rating dialog is logged and swallowed, so a failed prompt
        // never reaches the caller.
        try {
            new RatingFragment().show(getSupportFragmentManager());
        } catch (Throwable ex) { Log.e("RUY::ui8#46-4.5.3", ex.getMessage(), ex); }
    }

    /**
     * Checks if a {@link Fragment} and it's sub-{@link FragmentManager} are in {@code backStack} and notify them for {@code
     * backPress} event. In other words, they are handling the {@code backPress} event.
     * @param fragmentManager {@link FragmentManager}
     * @return {@code true} if any fragment handled the {@code backPress} event, {@code false} otherwise.
     */
    protected boolean checkIfSubFragmentsHandledBackPressEvent(@Nullable FragmentManager fragmentManager) {
        // A null manager, for example after getChildFragmentManager threw below, yields no
        // fragments and therefore false.
        List<Fragment> fragments = fragmentManager != null ? fragmentManager.getFragments() : null;
        boolean handled = false;
        if (fragments != null) {
            // Every fragment and all of its descendants are visited even after one has handled the
            // event, so each Fad7 fragment is notified. The result is true if any of them returned
            // true.
            for (Fragment fragment : fragments) {
                if (fragment instanceof Fad7 && ((Fad7)fragment).onBackPressed())
                    handled = true;

                @Nullable FragmentManager childFragmentManager = null;
                try {
                    childFragmentManager = fragment.getChildFragmentManager();
                } catch (Throwable ex) {
                    Log.e("RUY::ui8#46-4.5.3", ex.getMessage(), ex);
                }
                boolean childHandled = checkIfSubFragmentsHandledBackPressEvent(childFragmentManager);
                if (!handled) handled = childHandled;
            }}
        return handled;
    }

    /*
     * User consent management with AdMob
     */

    private final void checkToUpdateAdConsentStatuses() {
        // The automatic consent check runs only when the consent form is enabled and the activity
        // is exactly MainActivity.
        if (!Ads.isUserConsentFormEnabled(this) || getClass() != MainActivity.class) return;
        updateAdConsentStatusesForAdMob();
    }

    private final void updateAdConsentStatusesForAdMob() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        // Test devices are registered before the update request so that the request applies to
        // them.
        for (String testDeviceId : AdMob.TEST_DEVICE_IDS) {
            consentInformation.addTestDevice(testDeviceId);
        }
        consentInformation.requestConsentInfoUpdate(
                new String[]{ app.ads.AdMob.getPublisherId(this) },
                new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                        Log.d("RUY::ui8#46-4.5.3", BaseActivity.this.getClass() + "#onConsentInfoUpdated() -> " + consentStatus);
                        // A known answer is stored, and UNKNOWN opens the consent form. A failed
                        // update is only logged, leaving the stored status unchanged.
                        switch (consentStatus) {
                            case PERSONALIZED:
                            case NON_PERSONALIZED:
                                // Updates only if the status has been previously answered
                                AppSettings.Ads.setAdMobConsentStatus(BaseActivity.this, consentStatus);
                                break;
                            case UNKNOWN:
                                collectUserAdConsentForAdMob();
                                break;
                        }
                    }
                    @Override
                    public void onFailedToUpdateConsentInfo(String error) {
                        Log.d("RUY::ui8#46-4.5.3", BaseActivity.this.getClass() + "#onFailedToUpdateConsentInfo() -> " + error);
                    }
                });
    }

    /**
     * Unlike the automatic check, this entry point is not limited to MainActivity; it only
     * requires the consent form to be enabled.
     */
    protected final void collectUserAdConsent() {
        if (!Ads.isUserConsentFormEnabled(this)) return;
        // Currently there is only support for AdMob
        collectUserAdConsentForAdMob();
    }

    private final void collectUserAdConsentForAdMob() {
        URL privacyUrl;
        // The privacy policy address comes from the configured server. If it is malformed, the
        // error is logged and no form is shown.
        try {
            privacyUrl = new URL(RadioWebService.ServerFactory.getServer(this).getUrlOfPrivacyPolicies(this).toString());
        } catch (MalformedURLException ex) {
            Log.e("RUY::ui8#46-4.5.3", ex.getMessage(), ex);
            return;
        }
        // The listener must call show() on a form that does not exist yet when the listener is
        // built. The reference is filled before load() is called, so get() in onConsentFormLoaded
        // returns the form.
        final AtomicReference<ConsentForm> formAtomicReference = new AtomicReference<>();
        ConsentForm form = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        Log.d("RUY::ui8#46-4.5.3", BaseActivity.this.getClass() + "#onConsentFormLoaded()");
                        // The activity may be finishing when the form loads
                        if (!isFinishing()) {
                            formAtomicReference.get().show();
                        }
                    }
                    @Override
                    public void onConsentFormOpened() {
                    }
                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Whatever status the closed form reports is saved as the new AdMob
                        // consent status.
                        AppSettings.Ads.setAdMobConsentStatus(BaseActivity.this, consentStatus);
                    }
                    @Override
                    public void onConsentFormError(String error) {
                        Log.e("RUY::ui8#46-4.5.3", BaseActivity.this.getClass() + "#onConsentFormError() -> " + error);
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        formAtomicReference.set(form);
        form.load();
    }
}
