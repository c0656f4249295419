package app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.R;
import app.fragments.AudioEffectsFragment;
import app.fragments.BaseFragment;
import app.fragments.BottomRadioChannelPlayerFragment;
import app.fragments.FullFeaturesEnablerFragment;
import app.fragments.RadioChannelManagerFragment;
import app.fragments.RadioChannelPlayerServiceLoadingFragment;
import app.fragments.RadioChannelsFragment;
import app.fragments.SchedulesFragment;
import app.news.FragmentOfFeedProviders;
import app.services.RadioChannelPlayerService;
import app.utils.AppSettings;
import app.utils.Messages;
import app.widgets.ViewPagerEx;
import app.widgets.viewpager.DepthPageTransformer;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import d.fad7.ActivityWithFragments;
import d.fad7.utils.Views;
import d.gi3.Gi3;

/**
 * The main screen: the channel tabs (regions and their channels, favourites, recent) and the feature pages (news,
 * schedules, audio effects) in a pager, and the player bar below. It plays the channels that the lists ask for, and
 * shows what the player service reports through {@link #showRatingDialog(Context)} and
 * {@link #reportRadioChannelDown(Context, CharSequence)}.
 */
public class MainActivity extends BaseAdsActivity {

    /**
     * Prefix of the actions and extras below. The receiver matches actions by the exact string, so
     * these must stay unique.
     */
    private static final String ID = "dd162806-208a4aea-a2428121-d661a1b1.MainActivity";

    /**
     * Broadcast that asks a running main screen to show the rating dialog
     */
    private static final String ACTION_SHOW_RATING_DIALOG = ID + ".SHOW_RATING_DIALOG";

    /**
     * Broadcast that tells a running main screen that a channel could not be played
     */
    private static final String ACTION_REPORT_RADIO_CHANNEL_DOWN = ID + ".REPORT_RADIO_CHANNEL_DOWN";

    /**
     * value: {@link CharSequence}, optional
     */
    private static final String EXTRA_MESSAGE = ID + ".MESSAGE";

    /**
     * value: {@code int}, the tab to show first
     */
    private static final String EXTRA_SHOW_TAB = ID + ".SHOW_TAB";

    /**
     * Tab indices. They must follow the order of TAB_TITLES and the cases of PagerAdapter.getItem.
     */
    public static final int TAB_CHANNELS = 0;
    public static final int TAB_FAVORITES = 1;
    public static final int TAB_RECENT = 2;
    public static final int TAB_NEWS = 3;
    public static final int TAB_SCHEDULES = 4;
    public static final int TAB_AUDIO_EFFECTS = 5;

    /**
     * The titles of the tabs, by index
     */
    private static final int[] TAB_TITLES = {
            R.string.activity__main__tab__channels,
            R.string.activity__main__tab__favorites,
            R.string.recent,
            R.string.activity__main__tab__news,
            R.string.schedules,
            R.string.text__audio_effects,
    };

    private ViewPagerEx pager;

    private PagerAdapter pagerAdapter;

    private final ViewPager.OnPageChangeListener pagerOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // The fragments read the current tab from this activity's intent, and each tab has
            // its own menu items.
            getIntent().putExtra(Messages.EXTRA_PARENT_ACTIVITY_CURRENT_TAB_INDEX, position);
            supportInvalidateOptionsMenu();
        }
    };

    /**
     * Receives the broadcasts of the lists, the player service and the full-features enabler, and
     * this class's own.
     */
    private final BroadcastReceiver gi3Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or action is ignored. So is anything that arrives while the screen is
            // finishing, so a closing screen shows no dialog or snackbar.
            final String action = intent != null ? intent.getAction() : null;
            Log.d("RUY::ui8#46-4.5.3", ID + ": received: " + action);
            if (action == null || isFinishing()) {
                return;
            }
            switch (action) {
                case Messages.MSG_PLAY_RADIO_CHANNEL: {
                    // This is -1 when the sender gave no id, and it goes to the player service
                    // unchanged.
                    final long channelId = intent.getLongExtra(Messages.EXTRA_ID, -1L);
                    RadioChannelPlayerService.IntentBuilder.newChannelPlayer(getContext(), channelId).start();
                    // The loading dialog is shown at once; nothing here waits for the player
                    // service to start.
                    RadioChannelPlayerServiceLoadingFragment.showAsDialog(getSupportFragmentManager());
                    break;
                }
                case Messages.MSG_SHOW_FULL_FEATURES_REMINDER: {
                    FullFeaturesEnablerFragment.showAsDialog(getSupportFragmentManager());
                    break;
                }
                case Messages.MSG_ALL_FEATURES_ENABLED: {
                    // Rebuilds the pages' views, so the feature pages show what is now enabled.
                    pagerAdapter.notifyDataSetChanged();
                    supportInvalidateOptionsMenu();
                    break;
                }
                case ACTION_SHOW_RATING_DIALOG: {
                    askUserToRateApp();
                    break;
                }
                case ACTION_REPORT_RADIO_CHANNEL_DOWN: {
                    final CharSequence message = intent.getCharSequenceExtra(EXTRA_MESSAGE);
                    Snackbar.make(Views.findById(MainActivity.this, R.id.activity__main__coordinator),
                            message != null ? message : getString(R.string.msg__channel_not_available),
                            Snackbar.LENGTH_LONG).show();
                    break;
                }
            }
        }
    };

    /**
     * Asks a running main screen to show the rating dialog. It needs no activity and may be called from any thread.
     */
    public static void showRatingDialog(Context context) {
        Gi3.sendBroadcast(context, ACTION_SHOW_RATING_DIALOG);
    }

    /**
     * Tells a running main screen that a channel could not be played. It needs no activity and may be called from
     * any thread.
     *
     * @param message the value can be {@code null}, for the default message
     */
    public static void reportRadioChannelDown(Context context, CharSequence message) {
        Gi3.sendBroadcast(context, new Intent(ACTION_REPORT_RADIO_CHANNEL_DOWN).putExtra(EXTRA_MESSAGE, message));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The builder is configured before super.onCreate, which inflates the layout it names.
        assignIntentBuilder().setLayoutId(R.layout.activity__main);
        super.onCreate(savedInstanceState);
        // Until a country is chosen there is nothing to list: the wizard asks for one and then
        // opens this screen again.
        if (TextUtils.isEmpty(AppSettings.getWebServiceCountryCode(this))) {
            startActivity(new Intent(this, WizardActivity.class));
            // Returns before the pager is set up, so pagerAdapter stays null; onDestroy checks
            // that to know nothing was registered.
            finish();
            return;
        }
        pager = Views.findById(this, R.id.pager);
        // With reverse drawing order, lower-index pages are drawn on top, which the depth effect
        // needs for the page sliding out over the one coming in.
        pager.setPageTransformer(true, new DepthPageTransformer());
        // The adapter field also tells onDestroy that setup ran.
        pager.setAdapter(pagerAdapter = new PagerAdapter(getSupportFragmentManager()));
        ((TabLayout) Views.findById(this, R.id.tab_layout)).setupWithViewPager(pager);
        // A restored pager shows its own page; a new one shows the page of the rewarded video,
        // or the tab that the caller asked for.
        if (savedInstanceState == null) {
            pager.setCurrentItem(findTabToShow(), false);
            // The player bar is added only on a fresh start. After a restore, the fragment manager
            // brings the earlier one back, and adding it again would stack two.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment__bottom_radio_channel_player, new BottomRadioChannelPlayerFragment())
                    .commit();
        }
        // The page listener is added only after this, so it never saw the first page; the initial
        // tab is recorded here instead.
        getIntent().putExtra(Messages.EXTRA_PARENT_ACTIVITY_CURRENT_TAB_INDEX, pager.getCurrentItem());
        pager.addOnPageChangeListener(pagerOnPageChangeListener);
        // Registered last, once the adapter exists, because MSG_ALL_FEATURES_ENABLED calls into
        // it.
        Gi3.registerReceiver(this, gi3Receiver, Gi3.newIntentFilter(null,
                Messages.MSG_PLAY_RADIO_CHANNEL,
                Messages.MSG_SHOW_FULL_FEATURES_REMINDER,
                Messages.MSG_ALL_FEATURES_ENABLED,
                ACTION_SHOW_RATING_DIALOG,
                ACTION_REPORT_RADIO_CHANNEL_DOWN));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // Nothing was set up when the wizard was opened instead.
        if (pagerAdapter != null) {
            unregisterReceiver(gi3Receiver);
        }
        super.onDestroy();
    }

    /**
     * A page named in EXTRA_FOCUSED_TAB_ON_REWARDED wins over EXTRA_SHOW_TAB. An unknown page name
     * falls through to EXTRA_SHOW_TAB, and without that to the channels tab.
     */
    private int findTabToShow() {
        final String focusedPage = getIntent().getStringExtra(EXTRA_FOCUSED_TAB_ON_REWARDED);
        if (focusedPage != null) {
            switch (focusedPage) {
                case FragmentOfFeedProviders.ID:
                    return TAB_NEWS;
                case SchedulesFragment.ID:
                    return TAB_SCHEDULES;
                case AudioEffectsFragment.ID:
                    return TAB_AUDIO_EFFECTS;
            }
        }
        return getIntent().getIntExtra(EXTRA_SHOW_TAB, TAB_CHANNELS);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity__main, menu);
        setupCommonOptionMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The common items are tried first; whatever they do not handle goes to the base class.
        return handleCommonMenuItemClicks(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /**
     * The pages, by tab index. Each page knows its index, so it can tell whether it is the current
     * tab.
     */
    private final class PagerAdapter extends FragmentPagerAdapter {

        PagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            final Fragment fragment;
            // The default case serves TAB_AUDIO_EFFECTS, so any index past TAB_SCHEDULES gets the
            // audio effects page.
            switch (position) {
                case TAB_CHANNELS:
                    fragment = new RadioChannelManagerFragment();
                    break;
                case TAB_FAVORITES:
                    fragment = new RadioChannelsFragment().setShowFavoritesOnly(true);
                    break;
                case TAB_RECENT:
                    fragment = new RadioChannelsFragment().setShowRecentPlayedOnly(true);
                    break;
                case TAB_NEWS:
                    fragment = new FragmentOfFeedProviders();
                    break;
                case TAB_SCHEDULES:
                    fragment = new SchedulesFragment();
                    break;
                default:
                    fragment = new AudioEffectsFragment();
                    break;
            }
            // Every page needs an arguments bundle here. The index stored in it is what the page
            // compares with the current tab kept in the activity's intent.
            fragment.getArguments().putInt(BaseFragment.EXTRA_INDEX, position);
            return fragment;
        }

        /**
         * Every page is shown again on {@link #notifyDataSetChanged()}, so it reads the settings anew.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // The page count comes from TAB_TITLES, so a new tab needs a title there and a case in
            // getItem.
            return TAB_TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TAB_TITLES[position]);
        }
    }

    public static class IntentBuilder extends ActivityWithFragments.IntentBuilder {

        public IntentBuilder(Context context) {
            super(context, MainActivity.class);
        }

        /**
         * @param tabIndex one of the {@code TAB_*} values
         */
        public <T extends IntentBuilder> T setShowTab(int tabIndex) {
            getIntent().putExtra(EXTRA_SHOW_TAB, tabIndex);
            // Pending intents that differ only in their extras replace each other; the data keeps
            // the tabs apart.
            getIntent().setData(Uri.fromParts("tab", Integer.toString(tabIndex), null));
            // Unchecked cast: the caller picks T, and a wrong choice fails only where the result
            // is used.
            return (T) this;
        }
    }
}
