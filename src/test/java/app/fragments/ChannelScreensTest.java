/*
 * Exercises the screens that browse and pick channels, over four channels in two regions set up
 * before each test. Bind requests for the player service get a local IWakeLockService stub: the
 * test sets its state and PLAYER_STATE bundle and pushes changes to the one listener registered
 * with it. Screens are either hosted through Screens.host or started from the intents the app
 * queues, and waitFor polls until their loaders deliver rows. Player commands are read back from
 * the application's started-service queue, and play requests from its broadcasts. A later group
 * builds RadioChannelsAdapter directly, with list banners forced on, to test ad slots under the
 * AdMob no-fill shadow.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static app.fragments.Screens.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.activities.DialogWhenLargeActivity;
import app.adapters.RadioChannelsAdapter;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.services.RadioState;
import app.services.RadioWebService;
import app.utils.AppSettings;
import app.widgets.SearchViewEx;

import com.google.android.material.tabs.TabLayout;

import d.fad7.ActivityWithFragments;
import d.sp.SimpleContract;
import d.sp.services.CPOExecutorTest;
import d.wls.IWakeLockService;
import d.wls.IWakeLockServiceEventListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens that browse and pick channels, on channels stored in RadioChannelsProvider, hosted
 * in DialogWhenLargeActivity as the app opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelScreensTest {
    /**
     * The action and extra that the bar's play button broadcasts, matched here as plain strings.
     */
    private static final String PLAY_RADIO_CHANNEL = "a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL";
    private static final String PLAY_RADIO_CHANNEL_ID = "a9c2069d-fb12-404c-881f-0242d8f5f4df.ID";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Saved so that tearDown can put back the default zone, which the sleep-time test replaces.
     */
    private final TimeZone timeZone = TimeZone.getDefault();

    /** What the player reports to the screens bound to it: its state and its PLAYER_STATE bundle. */
    private int playerState = -1;
    private Bundle playerStateBundle;
    /**
     * The listener registered most recently. Unregistering that same listener sets this to null,
     * which the rotation test checks.
     */
    private IWakeLockServiceEventListener playerListener;
    /**
     * Returned for every bind to RadioChannelPlayerService from setUp on, so any screen that binds
     * the player talks to this stub.
     */
    private final IWakeLockService.Stub player = new IWakeLockService.Stub() {
        @Override
        public void registerEventListener(IWakeLockServiceEventListener listener) {
            playerListener = listener;
        }

        @Override
        public void unregisterEventListener(IWakeLockServiceEventListener listener) {
            // Clears only when the current listener is the one leaving, so an earlier screen
            // unregistering cannot remove a later screen's listener.
            if (listener == playerListener) playerListener = null;
        }

        @Override
        public int getServiceState() {
            return playerState;
        }

        @Override
        public Bundle getBundleValue(String id) {
            // Only the PLAYER_STATE id is answered; any other id gives null.
            return "PLAYER_STATE".equals(id) ? playerStateBundle : null;
        }

        @Override
        public int getIntValue(String id) {
            return -1;
        }
    };

    @Before
    public void setUp() {
        // Each region holds two of the channels below: North has 11 and 12, South has 21 and 22.
        region(1, "North", 2);
        region(2, "South", 2);
        // channel id, name, region, favourite, last played, times listened
        channel(11, "beta FM", 1, 1, 100, 5);
        channel(12, "Alpha Radio", 1, 0, 0, 0);
        channel(21, "Gamma", 2, 0, 300, 9);
        channel(22, "Delta", 2, 1, 200, 2);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioChannelPlayerService.class), player);
    }

    @After
    public void tearDown() {
        // Restores the zone the sleep-time test set, so it cannot carry over into later tests run
        // in the same JVM.
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void regionsAreListedAndATapOpensThatRegionsChannels() {
        final RadioChannelManagerFragment manager = mainFragment(host(RadioChannelManagerFragment.class, null));
        final RadioRegionsFragment regions = childOf(manager, RadioRegionsFragment.class);
        final RecyclerView list = regions.getRecyclerView();
        // The list is filled by a loader, so the test polls for its rows instead of reading them
        // at once.
        waitFor(() -> rowsOf(list) == 2);
        assertEquals("North", rowText(list, 0, R.id.text__title));
        assertEquals("2 stations", rowText(list, 0, R.id.text__count));

        ((SearchViewEx) regions.getView().findViewById(R.id.search)).setQuery("sou", false);
        // "sou" matches South only, which leaves one row to tap.
        waitFor(() -> rowsOf(list) == 1);
        click(list, 0);

        // childOf returns only resumed children, so this waits until the transaction that shows
        // South's channels has finished.
        waitFor(() -> childOf(manager, RadioChannelsFragment.class) != null);
        final RadioChannelsFragment channels = childOf(manager, RadioChannelsFragment.class);
        waitFor(() -> names(channels).size() == 2);
        // South holds 21 Gamma and 22 Delta, listed by name.
        assertEquals(Arrays.asList("Delta", "Gamma"), names(channels));
    }

    @Test
    public void searchNarrowsTheGridAndNoMatchShowsTheEmptyText() {
        final RadioChannelsFragment channels = mainFragment(host(RadioChannelsFragment.class, null));
        waitFor(() -> names(channels).size() == 4);
        final SearchViewEx search = channels.getView().findViewById(R.id.search);

        // "ta" matches beta FM and Delta but not Alpha Radio or Gamma. beta FM coming before Delta
        // shows that the name order ignores case.
        search.setQuery("ta", false);
        waitFor(() -> names(channels).size() == 2);
        assertEquals(Arrays.asList("beta FM", "Delta"), names(channels));

        search.setQuery("no such radio", false);
        waitFor(() -> names(channels).isEmpty());
        // The message view belongs to the recycler layout that RadioChannelsFragment is built on.
        final TextView message = channels.getView().findViewById(R.id.fad7_f5f48ccd__fragment__recycler_view__text__message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(app.getString(R.string.text__no_channels), message.getText().toString());
    }

    @Test
    public void filtersAndSortOrdersGiveTheirChannelsInOrder() {
        // region 1, by name and then by times listened
        final RadioChannelsFragment region = mainFragment(host(RadioChannelsFragment.class, new RadioChannelsFragment().setRegionId(1).getArguments()));
        waitFor(() -> names(region).size() == 2);
        assertEquals(Arrays.asList("Alpha Radio", "beta FM"), names(region));
        // Sort order 1 puts beta FM, with 5 listens, ahead of Alpha Radio, with 0. reloadData
        // makes the shown list query again, and the test waits for the new first row.
        AppSettings.setRadioChannelsSortBy(app, 1);
        RadioChannelsFragment.reloadData(app);
        waitFor(() -> names(region).get(0).equals("beta FM"));
        assertEquals(Arrays.asList("beta FM", "Alpha Radio"), names(region));

        // the most listened, whatever the sort order
        final RadioChannelsFragment mostListened = mainFragment(host(RadioChannelsFragment.class, new RadioChannelsFragment().setRegionId(-99).getArguments()));
        waitFor(() -> names(mostListened).size() == 3);
        assertEquals(Arrays.asList("Gamma", "beta FM", "Delta"), names(mostListened));

        // the search screen's tabs: favourites, then recent
        AppSettings.setRadioChannelsSortBy(app, 0);
        final FragmentActivity search = searchScreen();
        final RadioChannelsFragment all = (RadioChannelsFragment) search.getSupportFragmentManager().findFragmentById(R.id.fragment__radio_channels);
        waitFor(() -> names(all).size() == 4);
        final TabLayout tabs = search.findViewById(R.id.tab_layout);
        // The favourites are 11 and 22, listed by name as beta FM and Delta.
        tabs.getTabAt(RadioChannelFiltersFragment.TAB_FAVORITES).select();
        waitFor(() -> names(all).size() == 2);
        assertEquals(Arrays.asList("beta FM", "Delta"), names(all));
        // Recent lists channels with a last-played time, newest first: Gamma 300, Delta 200, beta
        // FM 100. Alpha Radio, at 0, is left out.
        tabs.getTabAt(RadioChannelFiltersFragment.TAB_RECENT).select();
        waitFor(() -> names(all).size() == 3);
        assertEquals(Arrays.asList("Gamma", "Delta", "beta FM"), names(all));
    }

    @Test
    public void theSearchScreenReturnsThePickedChannelsUri() {
        final FragmentActivity search = searchScreen();
        final RadioChannelsFragment all = (RadioChannelsFragment) search.getSupportFragmentManager().findFragmentById(R.id.fragment__radio_channels);
        waitFor(() -> names(all).size() == 4);

        // The row is found by name, so the click does not depend on the sort order.
        click(all.getRecyclerView(), names(all).indexOf("Delta"));

        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals(SimpleContract.getContentItemUri(app, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class, 22),
                shadowOf(search).getResultIntent().getData());
        // Picking from the search screen only returns Delta's item uri, for channel 22. It does
        // not ask the player to play it.
        assertTrue(broadcasts(PLAY_RADIO_CHANNEL).isEmpty());
    }

    @Test
    public void theBarsFavouriteToggleChangesTheProvider() {
        // The bar is opened on channel 12, Alpha Radio, which starts out as not a favourite.
        final BottomRadioChannelPlayerFragment bar = mainFragment(host(BottomRadioChannelPlayerFragment.class, channelArgs(12)));
        waitFor(() -> "Alpha Radio".equals(((TextView) bar.getView().findViewById(R.id.text__radio_channel__display_name)).getText().toString()));

        bar.getView().findViewById(R.id.image__favorite).performClick();
        // The toggle writes through started commands, so nothing reaches the provider until they
        // are run here, turning favorite from 0 to 1.
        CPOExecutorTest.runStartedCommands();

        assertEquals(1, column(12, "favorite"));
    }

    @Test
    public void theBarsPlaySendsTheChannelAndPauseReachesThePlayer() {
        final BottomRadioChannelPlayerFragment bar = mainFragment(host(BottomRadioChannelPlayerFragment.class, channelArgs(21)));
        final View playPause = bar.getView().findViewById(R.id.image__media_play_pause);

        // While the player reports nothing for this channel, play goes out as a broadcast that
        // carries the id as a long.
        playPause.performClick();
        assertEquals(21L, broadcasts(PLAY_RADIO_CHANNEL).get(0).getLongExtra(PLAY_RADIO_CHANNEL_ID, -1));

        // Once the player reports that it plays 21, the same button pauses it by starting the
        // service with ACTION_PAUSE.
        playing(21);
        playPause.performClick();
        assertEquals(RadioChannelPlayerService.ACTION_PAUSE, startedPlayerCommand().getAction());
    }

    @Test
    public void aPastSleepTimeIsRefusedAndAFutureOneIsSetOnThePlayer() {
        // Noon here, so that 00:00 is past and 23:59 to come.
        final Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Example: if UTC reads 09:30, minutesOfDay is 570, and the offset is (720 - 570) × 60000
        // ms, which is +2h30m, putting local time at 12:00. Seconds are ignored, so local time
        // falls somewhere within the noon minute.
        final int minutesOfDay = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
        TimeZone.setDefault(new java.util.SimpleTimeZone((12 * 60 - minutesOfDay) * 60_000, "noon"));
        final BottomRadioChannelPlayerFragment bar = mainFragment(host(BottomRadioChannelPlayerFragment.class, channelArgs(21)));
        playing(21);

        // 00:00 today has already passed, so the bar shows the toast and starts no player command.
        pickStopTime(bar, 0, 0);
        assertEquals(app.getString(R.string.msg__pick_a_time_in_future), ShadowToast.getTextOfLatestToast());
        assertEquals(null, startedPlayerCommand());

        // 23:59 is still to come today, so the bar sends the stop time in milliseconds. It is read
        // back in the same local zone to check the hour and minute.
        pickStopTime(bar, 23, 59);
        final Intent command = startedPlayerCommand();
        assertEquals(RadioChannelPlayerService.ACTION_UPDATE_STOP_TIME, command.getAction());
        final Calendar stopTime = Calendar.getInstance();
        stopTime.setTimeInMillis(command.getLongExtra(RadioChannelPlayerService.EXTRA_STOP_TIME, 0));
        assertEquals(23, stopTime.get(Calendar.HOUR_OF_DAY));
        assertEquals(59, stopTime.get(Calendar.MINUTE));
    }

    @Test
    public void aPickedCountryIsStoredAndTheRegionsUpdateStarts() {
        final FragmentActivity activity = host(CountrySelectorFragment.class, null);
        final CountrySelectorFragment selector = mainFragment(activity);
        final RecyclerView list = selector.getRecyclerView();
        // Kenya's name is looked up in the app's strings, so the match follows whatever those
        // strings say.
        final String kenya = app.getString(RadioWebService.findCountry("KE").resName);
        // A tap on Kenya's row, wherever the sort by name puts it
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            final RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(row, position);
            if (kenya.equals(((TextView) row.itemView.findViewById(R.id.text__name)).getText().toString()))
                row.itemView.performClick();
        }

        shadowOf(activity).clickMenuItem(R.id.action__done);

        assertEquals("KE", AppSettings.getWebServiceCountryCode(app));
        boolean regionsUpdate = false;
        // Drains every started service, since other services may be queued ahead of the regions
        // update.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            regionsUpdate |= RadioChannelsUpdaterService.class.getName().equals(intent.getComponent().getClassName());
        assertTrue(regionsUpdate);
    }


    // the data

    private static Bundle channelArgs(long channelId) {
        final Bundle args = new Bundle();
        args.putLong(BottomRadioChannelPlayerFragment.EXTRA_CHANNEL_ID, channelId);
        return args;
    }


    // the player

    /** The player reports that it plays the channel, as its listeners hear it. */
    private void playing(long channelId) {
        // The pushed state number is -2. The screens read the channel and RADIO_STATE_PLAYING from
        // the PLAYER_STATE bundle.
        playerState = -2;
        playerStateBundle = new Bundle();
        playerStateBundle.putLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID, channelId);
        playerStateBundle.putSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE, RadioState.RADIO_STATE_PLAYING);
        try {
            // Reaches the listener of whichever screen bound last, so a screen must already be
            // bound before this is called.
            playerListener.onStateChanged(playerState);
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        }
        // Idling delivers the callbacks that the state change posted, before the test continues.
        idle();
    }

    /** The next command started on the player (its binds carry none). */
    private Intent startedPlayerCommand() {
        // Returns null once the queue is empty, as when a sleep time is refused. Bind intents
        // carry no action and are skipped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (RadioChannelPlayerService.class.getName().equals(intent.getComponent().getClassName()) && intent.getAction() != null)
                return intent;
        return null;
    }

    private void pickStopTime(BottomRadioChannelPlayerFragment bar, int hour, int minute) {
        bar.getView().findViewById(R.id.image__stop_time).performClick();
        idle();
        // The time dialog is the AppCompat AlertDialog, and its TimePicker is found inside its
        // decor view.
        final androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        final TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(hour);
        picker.setMinute(minute);
        // Confirming runs the bar's check of the picked time, and the idle that follows lets any
        // toast or command appear.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }


    // the screens

    private FragmentActivity host(Class<? extends Fragment> fragment, Bundle args) {
        return Screens.host(DialogWhenLargeActivity.class, fragment, args);
    }

    private FragmentActivity searchScreen() {
        // This only queues the search intent; the screen is then started from that same intent.
        RadioChannelsFragment.startActivityForExternalSearch(app);
        return start(DialogWhenLargeActivity.class, shadowOf(app).getNextStartedActivity());
    }

    private static <F extends Fragment> F childOf(Fragment parent, Class<F> type) {
        // Only resumed children count, so a fragment that is still being added or removed gives
        // null and waitFor keeps polling.
        for (Fragment child : parent.getChildFragmentManager().getFragments())
            if (type.isInstance(child) && child.isResumed()) return type.cast(child);
        return null;
    }

    private static List<String> names(RadioChannelsFragment fragment) {
        final List<String> names = new ArrayList<>();
        // Reads the names straight from the adapter's cursor, in cursor order, so rows that are
        // not laid out are included too. An adapter with no cursor yet gives an empty list.
        final Cursor cursor = ((RadioChannelsAdapter) fragment.getRecyclerView().getAdapter()).getCursor();
        if (cursor != null)
            for (cursor.moveToPosition(-1); cursor.moveToNext(); )
                names.add(cursor.getString(cursor.getColumnIndex("display_name")));
        return names;
    }

    private List<Intent> broadcasts(String action) {
        final List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction())) sent.add(intent);
        return sent;
    }


    // a channel list's ad slots, with the lists' banners on (this build has them off)

    @Test
    @org.robolectric.annotation.Config(shadows = app.ads.AdMobNoFill.ShadowBaseAdView.class)
    public void anAdSlotWhoseLoadFailsShowsTheNextNetworksAd() {
        // One channel with its ad slot at position 0. boundSlot has already let the AdMob failure
        // run, so the slot shows the next network's view.
        final RecyclerView.ViewHolder slot = boundSlot(adapterWithBanners(1));
        assertEquals("com.facebook.ads.AdView", adShown(slot.itemView).getClass().getName());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = app.ads.AdMobNoFill.ShadowBaseAdView.class)
    public void anAdSlotScrolledOffAndBackShowsANewAd() {
        // With no view cache and 200 rows, scrolling to the end and back recycles the first row,
        // so its ad slot is bound again.
        final RecyclerView list = new RecyclerView(themed());
        list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(themed()));
        list.setItemViewCacheSize(0);
        list.setAdapter(adapterWithBanners(200));
        row(list, 0);
        idle();
        final View shown = adShown(row(list, 0));
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        row(list, list.getAdapter().getItemCount() - 1);
        list.scrollToPosition(0);
        row(list, 0);
        idle();
        // The slot bound again must hold a different ad view from the one it showed before
        // scrolling.
        org.junit.Assert.assertNotSame(shown, adShown(row(list, 0)));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = app.ads.AdMobNoFill.ShadowBaseAdView.class)
    public void anAdSlotRecycledWithItsPositionUnknownShowsANewAdWhenBoundAgain() {
        final RadioChannelsAdapter adapter = adapterWithBanners(1);
        // held by no list, the slot has no adapter position, as after a data set change
        final RecyclerView.ViewHolder slot = boundSlot(adapter);
        final View shown = adShown(slot.itemView);
        adapter.onViewRecycled(slot);
        // Binding again after recycling must give a new ad view rather than keep the old one.
        adapter.bindViewHolder(slot, 0);
        idle();
        org.junit.Assert.assertNotSame(shown, adShown(slot.itemView));
    }

    private RadioChannelsAdapter adapterWithBanners(int channels) {
        final android.content.res.Resources res = app.getResources();
        // getBoolean reports true for the two list-banner flags and the real value for every other
        // id.
        final android.content.res.Resources banners = new android.content.res.Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id == R.bool.ads__show_banners_in_lists || id == R.bool.ads__lists__use_normal_banner || super.getBoolean(id);
            }
        };
        // The adapter reads its resources through this wrapper, so it sees the banner flags as on.
        final RadioChannelsAdapter adapter = new RadioChannelsAdapter(new android.content.ContextWrapper(themed()) {
            @Override
            public android.content.res.Resources getResources() {
                return banners;
            }
        }, false, 1);
        // The column set the adapter reads. Every row is a non-favourite with no logo and 0
        // listens.
        final android.database.MatrixCursor cursor = new android.database.MatrixCursor(
                new String[] { "_id", "channel_id", "display_name", "favorite", "logo_uri", "listened_times" });
        for (int i = 1; i <= channels; i++) cursor.addRow(new Object[] { i, i, "Channel " + i, 0, null, 0 });
        adapter.changeCursor(cursor);
        return adapter;
    }

    /** The first ad slot, bound and past its first load */
    private RecyclerView.ViewHolder boundSlot(RadioChannelsAdapter adapter) {
        // Created with the ad container layout as its view type, inside a parent that no list
        // owns.
        final RecyclerView.ViewHolder slot = adapter.createViewHolder(new android.widget.FrameLayout(themed()), R.layout.ad_view_container);
        adapter.bindViewHolder(slot, 0);
        idle();
        return slot;
    }

    private android.content.Context themed() {
        // Views from the app's layouts need the app theme's attributes to inflate.
        return new android.view.ContextThemeWrapper(app, R.style.AppTheme);
    }

    private static View adShown(View slot) {
        return ((android.view.ViewGroup) slot).getChildAt(0);
    }

    @Test
    public void theLoadingDialogGoesWhenThePlayerEndsWhileTheAppIsInTheBackground() throws Exception {
        final ActivityController<ActivityWithFragments> screen = Robolectric.buildActivity(ActivityWithFragments.class).setup();
        // The loading dialog is tied to the player service, so it binds the player stub.
        LoadingFragment.showAsDialog(screen.get().getSupportFragmentManager(), "Loading", RadioChannelPlayerService.class);
        idle();
        screen.pause().stop();

        // The player reports -1 while the screen is stopped. The dialog must still be gone once
        // the screen is back in the foreground.
        playerListener.onStateChanged(-1);
        idle();
        screen.start().resume();
        idle();
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag(LoadingFragment.DIALOG_TAG));
    }

    @Test
    public void thePlayersLoadingDialogLeavesThePlayerWhenItGoesAlsoAfterARotation() throws Exception {
        // As on a device, unbinding tells the fragment nothing
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        final ActivityController<ActivityWithFragments> screen = Robolectric.buildActivity(ActivityWithFragments.class).setup();
        RadioChannelPlayerServiceLoadingFragment.showAsDialog(screen.get().getSupportFragmentManager());
        idle();
        // The player is idle: the dialog goes one second after it connected, but the screen turns first
        playerListener.onStateChanged(-1);
        idle();
        // recreate destroys and rebuilds the activity. The dialog restored with it binds again and
        // registers a new listener.
        screen.recreate();

        playerListener.onStateChanged(-1);
        // Two seconds of looper time covers the one-second delay after the player connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag(RadioChannelPlayerServiceLoadingFragment.DIALOG_TAG));
        // A null listener shows that the dialog left the player when it went, even though the
        // unbind reports no disconnect.
        assertNull(playerListener);
    }

    @Test
    public void aCursorAdapterGivenItsCursorAgainKeepsItOpen() {
        final MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
        // A bare adapter whose holders are never built; only changeCursor is under test.
        final RecyclerFragment.BaseCursorAdapter<RecyclerView.ViewHolder> adapter = new RecyclerFragment.BaseCursorAdapter<RecyclerView.ViewHolder>(app) {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return null; }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
        };
        adapter.changeCursor(cursor);
        // Handing the adapter the cursor it already holds must not close that cursor.
        adapter.changeCursor(cursor);
        assertFalse(cursor.isClosed());
    }
}
