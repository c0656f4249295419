/*
 * Shows a grid of radio channels whose rows come from a ChannelModel cursor;
 * runNewChannelModelQuery rebuilds the raw SQL for that cursor from the fragment arguments, the
 * search text and the sort setting. The argument bundle is shared mutable state: the fluent
 * setters, the filter-tab broadcasts and the external-search launcher write flags into it, and
 * every re-query reads them again. The cursor observer in onCreate gives each new cursor to the
 * adapter, swaps the ad size when the list changes between empty and non-empty, restores the saved
 * scroll position and toggles the loading indicator. A bound player service reports state changes,
 * which mark the playing channel, and a RegionModel cursor starts a server refresh when the region
 * data is more than five minutes old. A click can broadcast a play request, send a Message to the
 * caller and finish the host activity with the channel's URI.
 */
package app.fragments;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.activities.DialogWhenLargeActivity;
import app.adapters.RadioChannelsAdapter;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppSettings;
import app.widgets.SearchViewEx;
import app.widgets.SearchViewSearchAutoCompleteEx;

import d.ads.admob.DSize;
import renbezo.arch.AcuVm;
import d.fad7.ActivityWithFragments;
import d.fad7.fragments.RecyclerViewFragment;
import d.fad7.utils.Views;
import d.gi3.Gi3;
import d.sp.SimpleContract;
import d.sp.utils.Strings;
import d.wls.IWakeLockService;
import d.wls.IWakeLockServiceEventListener;

import java.io.IOException;
import java.util.UUID;

/**
 * The fragment is its own ServiceConnection to the player service. The connection is bound in
 * onActivityCreated and unbound in onDestroy. Listeners are kept in fields so that the same
 * instance can be registered and later unregistered.
 */
@SuppressWarnings("FieldCanBeLocal")
public final class RadioChannelsFragment extends RecyclerViewFragment implements ServiceConnection {

    // fragment id, also used as settings id
    private static final String ID = "aa256778-77c8c385-72dfe1ec-217c4293";

    // constants
    private static final int REQ__PICK_RADIO_CHANNEL_TO_PLAY = 0;
    /**
     * Settings key for the first fully visible position. The scroll listener writes it, and the
     * cursor observer reads it back once, when the adapter gets its first cursor.
     */
    private static final String KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION = "LAST_COMPLETELY_VISIBLE_ITEM_POSITION";

    // extras
    public static final String EXTRA_REGION_ID = ID + ".REGION_ID";
    /**
     * Every extra key starts with ID, which keeps these names apart from other keys in the same
     * argument bundle.
     */
    public static final String EXTRA_SHOW_FAVORITES_ONLY = ID + ".SHOW_FAVORITES_ONLY";
    public static final String EXTRA_SHOW_RECENT_PLAYED_ONLY = ID + ".SHOW_RECENT_PLAYED_ONLY";
    public static final String EXTRA_CHANNEL_ID = ID + ".CHANNEL_ID";
    public static final String EXTRA_FOR_SEARCH_ONLY = ID + ".FOR_SEARCH_ONLY";
    /**
     * Holds a Message supplied by the caller; handleChannelClicked sends a copy of it with the
     * clicked id stored under EXTRA_CHANNEL_ID.
     */
    private static final String EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER = ID + ".ON_RADIO_CHANNEL_CLICKED_LISTENER";
    public static final String EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER = ID + ".ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER";
    /**
     * When true, the search box lives in the options menu and the SearchViewEx in the layout stays
     * hidden.
     */
    private static final String EXTRA_USE_SEARCH_VIEW_IN_MENU = ID + ".USE_SEARCH_VIEW_IN_MENU";
    public static final String EXTRA_SHOW_SEARCH_MENU_FOR_EXTERNAL_SEARCH = ID + ".SHOW_SEARCH_MENU_FOR_EXTERNAL_SEARCH";
    public static final String EXTRA_DONT_PLAY_CHANNEL_ON_CLICKED = ID + ".DONT_PLAY_CHANNEL_ON_CLICKED";
    public static final String EXTRA_FINISH_PARENT_ACTIVITY_ON_ITEM_CLICKED = ID + ".FINISH_PARENT_ACTIVITY_ON_ITEM_CLICKED";
    /**
     * Holds a random action string created by startActivityForExternalSearch. The same string is
     * handed to the filters fragment, so its tab broadcasts reach this fragment through
     * shouldUseGi3.
     */
    private static final String EXTRA_FILTER_RECEIVER = ID + ".FILTER_RECEIVER";

    // intent actions
    private static final String ACTION_PERFORM_BACK_BUTTON_CLICK = ID + ".PERFORM_BACK_BUTTON_CLICK";
    /**
     * Broadcast by reloadData; any instance whose Gi3 filter contains it rebuilds its query.
     */
    private static final String ACTION_RELOAD_DATA = ID + ".RELOAD_DATA";

    // constant
    public static final int MAX_RECENT_CHANNELS = 10;

    // models
    private RadioChannelsFragment.RegionModel regionModel;
    /**
     * The two model instances come from ViewModelProviders, so they are kept across configuration
     * changes; both fields are assigned in onCreate.
     */
    private RadioChannelsFragment.ChannelModel channelModel;

    // data cursors
    private Cursor regionCursor;

    // views
    private SearchViewEx searchView;

    // adapters
    private RadioChannelsAdapter radioChannelsAdapter;

    // service connections
    private IWakeLockService radioChannelPlayerService;

    // temp variables
    private String searchQuery;

    // event listeners
    private final IWakeLockServiceEventListener radioChannelPlayerServiceEventListener = new IWakeLockServiceEventListener.Stub() {
        @Override
        public void onStateChanged(int state) throws RemoteException {
            updatePlayingChannelId();
        }

        @Override
        public void onMessage(Message msg) throws RemoteException {
            updatePlayingChannelId();
        }


        // Reads the player state bundle from the service. A missing bundle or a missing key gives
        // -1 as the playing id. The adapter update is posted to the RecyclerView because the
        // callback can run on a binder thread instead of the UI thread.
        private void updatePlayingChannelId() throws RemoteException {
            // Drops events that arrive before onActivityCreated creates the adapter, or after the
            // view is gone.
            if (radioChannelsAdapter == null) return;
            final RecyclerView recyclerView = getRecyclerView();
            if (recyclerView == null) return;

            final Bundle playerState = radioChannelPlayerService.getBundleValue("PLAYER_STATE");
            final long channelId = playerState != null ? playerState.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1) : -1;
            recyclerView.post(() -> radioChannelsAdapter.setPlayingChannelId(channelId));
        }
    };

    private final RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Any change of scroll state, including the start of a drag, dismisses the keyboard.
            Views.hideSoftInput(getContext(), recyclerView);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Saves the position on each scroll event so a recreated fragment can restore it. The
            // cast holds because newLayoutManager returns a GridLayoutManager, which extends
            // LinearLayoutManager.
            getSettings().putInt(KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION, ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        }
    };
    private final SearchViewSearchAutoCompleteEx.EventListener searchViewSearchAutoCompleteExEventListener = new SearchViewSearchAutoCompleteEx.EventListener() {
        @Override
        public void onInputMethodServiceConnect() {
            // On the favorites and recent lists, the ads container is hidden while the keyboard is
            // up and shown again on disconnect below; other lists leave the ads alone.
            if (getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY) || getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY)) {
                final View fragmentView = getView();
                if (fragmentView != null) {
                    final View adsView = fragmentView.findViewById(R.id.fragment__ads);
                    if (adsView != null) adsView.setVisibility(View.GONE);
                }
            }

            try {
                // Reports 1 (keyboard shown) under the soft-input listener key, and the disconnect
                // path reports 0. Any throwable is only logged, so the input event still
                // completes.
                sendMsg(EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER, 1);
            } catch (Throwable ex) {
                Log.e("RUY::ui8#46-4.5.3", ex.getMessage(), ex);
            }
        }

        @Override
        public void onInputMethodServiceDisconnect() {
            if (getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY) || getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY)) {
                final View fragmentView = getView();
                if (fragmentView != null) {
                    final View adsView = fragmentView.findViewById(R.id.fragment__ads);
                    if (adsView != null) adsView.setVisibility(View.VISIBLE);
                }
            }

            try {
                sendMsg(EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER, 0);
            } catch (Throwable ex) {
                Log.e("RUY::ui8#46-4.5.3", ex.getMessage(), ex);
            }
        }
    };
    private final SearchView.OnCloseListener searchViewOnCloseListener = new SearchView.OnCloseListener() {
        @Override
        public boolean onClose() {
            Views.hideSoftInput(getContext(), searchView);
            // Returning false lets SearchView run its default close handling after the keyboard
            // has been hidden.
            return false;
        }
    };
    private final SearchView.OnQueryTextListener searchViewOnQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submitted text is trimmed and re-queries only if it differs from searchQuery.
            // Because onQueryTextChange already stores trimmed text on every keystroke, submitting
            // the same text skips the query.
            if (!TextUtils.isEmpty(query)) query = query.trim();
            if (!TextUtils.equals(searchQuery, query)) {
                searchQuery = query;
                runNewChannelModelQuery();
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Every keystroke re-queries, so the list filters as the user types; null text clears
            // the query.
            searchQuery = newText != null ? newText.trim() : null;
            runNewChannelModelQuery();
            return true;
        }
    };
    private final RadioChannelsAdapter.EventListener radioChannelsAdapterEventListener = new RadioChannelsAdapter.EventListener() {
        @Override
        public void onItemClick(long channelId) {
            handleChannelClicked(channelId);
        }
    };


    /**
     * Reaches only instances registered for the action, and onReceiveGi3Broadcast acts on it just
     * when the host is on tab 0 and the fragment is resumed.
     */
    public static final void performBackButtonClick(Context context) {
        Gi3.sendBroadcast(context, new Intent(ACTION_PERFORM_BACK_BUTTON_CLICK));
    }

    public static final void reloadData(Context context) {
        Gi3.sendBroadcast(context, new Intent(ACTION_RELOAD_DATA));
    }

    /**
     * Opens a DialogWhenLargeActivity that hosts a filters fragment and a search-only channels
     * fragment; the two are linked by a shared random action string.
     */
    public static void startActivityForExternalSearch(Context context, Bundle args, Object caller, int requestCode) {
        final Bundle channelFragmentArgs = new Bundle();
        if (args != null) {
            channelFragmentArgs.putAll(args);
            // Removes keys tied to the caller, so the new fragment does not inherit the caller's
            // tab index, click listener, keyboard listener or external-search flag.
            final String[] argsKeys = new String[]{BaseFragment.EXTRA_INDEX, EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER, EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER, EXTRA_SHOW_SEARCH_MENU_FOR_EXTERNAL_SEARCH};
            for (String argsKey : argsKeys) channelFragmentArgs.remove(argsKey);
        }
        // The new list is search-only and uses a search box in the menu. A click there plays
        // nothing; it finishes with the channel's URI, which onActivityResult turns into a play
        // broadcast.
        channelFragmentArgs.putBoolean(EXTRA_FOR_SEARCH_ONLY, true);
        channelFragmentArgs.putBoolean(EXTRA_USE_SEARCH_VIEW_IN_MENU, true);
        channelFragmentArgs.putBoolean(EXTRA_FINISH_PARENT_ACTIVITY_ON_ITEM_CLICKED, true);
        channelFragmentArgs.putBoolean(EXTRA_DONT_PLAY_CHANNEL_ON_CLICKED, true);
        // A fresh random action for each launch pairs this channel fragment with its own filters
        // fragment, so tab broadcasts from other launches are not received.
        final String filterEventListener = UUID.randomUUID().toString();
        channelFragmentArgs.putString(EXTRA_FILTER_RECEIVER, filterEventListener);

        final Bundle filterFragmentArgs = new Bundle();
        filterFragmentArgs.putString("2d5a6665-14e80ef9-e0424855-6b4105e7.RadioChannelFiltersFragment.TAB_CHANGE_RECEIVER", filterEventListener);

        final ActivityWithFragments.IntentBuilder intentBuilder = new ActivityWithFragments.IntentBuilder(context, DialogWhenLargeActivity.class)
                .setHomeAsUp()
                .setLayoutId(R.layout.fragment__radio_channel_selector)
                .addFragment(RadioChannelFiltersFragment.class, R.id.fragment__radio_channel_filters, filterFragmentArgs)
                .addFragment(RadioChannelsFragment.class, R.id.fragment__radio_channels, channelFragmentArgs);
        // A negative requestCode, or a caller that is neither an Activity nor a Fragment, starts
        // the activity without a result; the shorter overloads pass null and -1, so they always
        // take this path.
        if (0 <= requestCode) {
            if (caller instanceof Activity)
                intentBuilder.startForResult((Activity) caller, requestCode);
            else if (caller instanceof Fragment)
                intentBuilder.startForResult((Fragment) caller, requestCode);
            else
                intentBuilder.start();
        } else
            intentBuilder.start();
    }

    public static void startActivityForExternalSearch(Context context, Bundle args) {
        startActivityForExternalSearch(context, args, null, -1);
    }

    public static void startActivityForExternalSearch(Context context) {
        startActivityForExternalSearch(context, null);
    }


    /**
     * These setters write straight into the argument bundle, so arguments must already exist; the
     * generic return type lets calls be chained.
     */
    @SuppressWarnings("unchecked")
    public <T extends RadioChannelsFragment> T setShowFavoritesOnly(boolean showFavoritesOnly) {
        getArguments().putBoolean(EXTRA_SHOW_FAVORITES_ONLY, showFavoritesOnly);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends RadioChannelsFragment> T setForSearchOnly(boolean forSearchOnly) {
        getArguments().putBoolean(EXTRA_FOR_SEARCH_ONLY, forSearchOnly);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends RadioChannelsFragment> T setRegionId(long regionId) {
        getArguments().putLong(EXTRA_REGION_ID, regionId);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends RadioChannelsFragment> T setShowRecentPlayedOnly(boolean showAsRecentPlayed) {
        getArguments().putBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY, showAsRecentPlayed);
        return (T) this;
    }

    /**
     * A null listener removes the key, so later clicks send no Message.
     */
    @SuppressWarnings("unchecked")
    public <T extends RadioChannelsFragment> T setOnRadioChannelClickedListener(Message listener) {
        if (listener != null)
            getArguments().putParcelable(EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER, listener);
        else
            getArguments().remove(EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER);
        return (T) this;
    }

    @Override
    protected RecyclerView.LayoutManager newLayoutManager() {
        // The column count comes from a resource, so it can vary with the configuration;
        // onActivityCreated passes the same value to the adapter.
        return new GridLayoutManager(getContext(), getResources().getInteger(R.integer.fragment__radio_channels__columns));
    }

    private boolean isUsingSearchViewInMenu() {
        return getArguments().getBoolean(EXTRA_USE_SEARCH_VIEW_IN_MENU, false);
    }

    /**
     * Playing is the default; only an explicit true under EXTRA_DONT_PLAY_CHANNEL_ON_CLICKED turns
     * it off.
     */
    private boolean shouldPlayChannelOnClicked() {
        return !getArguments().getBoolean(EXTRA_DONT_PLAY_CHANNEL_ON_CLICKED, false);
    }

    private boolean isFinishingParentActivityOnItemClicked() {
        return getArguments().getBoolean(EXTRA_FINISH_PARENT_ACTIVITY_ON_ITEM_CLICKED, false);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);

        // The observer runs for each cursor the model delivers. radioChannelsAdapter can still be
        // null here because it is created later, in onActivityCreated.
        channelModel = ViewModelProviders.of(this).get(ChannelModel.class);
        channelModel.cursor.observe(this, newCursor -> {
            final RadioChannelsAdapter adapter = radioChannelsAdapter;
            // Captured before changeCursor so the steps below can tell whether this is the first
            // cursor the adapter has seen.
            final boolean oldCursorWasNull = adapter == null || adapter.getCursor() == null;
            final int oldItemCount = adapter != null ? adapter.getItemCount() : -1;
            if (adapter != null) {
                adapter.changeCursor(newCursor);

                final int newItemCount = newCursor != null ? newCursor.getCount() : 0;

                // Ads are swapped only when the item count crosses zero. For example, an old count
                // of 0 and a new count of 5 gives an adaptive banner, and an old count of 5 and a
                // new count of 0 gives a medium rectangle.
                if (0 < oldItemCount && newItemCount <= 0
                        || oldItemCount <= 0 && 0 < newItemCount)
                    try {
                        final Bundle args = getArguments();
                        if ((args.getBoolean(EXTRA_SHOW_FAVORITES_ONLY) || args.getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY))
                                && getView().findViewById(R.id.fragment__ads) != null) {
                            final AdsFragment f = new AdsFragment();
                            f.getArguments().putSerializable("bba001a9-1af41659-e869b2b1-df4ea86b.AdsFragment.d_size", 0 < newItemCount ? DSize.ADAPTIVE : DSize.MEDIUM_RECTANGLE);
                            getChildFragmentManager().beginTransaction().replace(R.id.fragment__ads, f).commit();
                        }
                    } catch (Throwable ex) {
                        Log.e("RUY::ui8#46-4.5.3", ex.getMessage(), ex);
                    }
            }

            // Restores the saved position only for the first cursor. Position 0 and out-of-range
            // positions cause no scroll; a saved 40 with 25 items does nothing.
            if (adapter != null && oldCursorWasNull) {
                final int position = getSettings().getInt(KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION, -1);
                if (position > 0 && adapter.getItemCount() > position)
                    getRecyclerView().scrollToPosition(position);
            }

            // Filtered lists, a searched one too, may rightly be empty, so the loading indicator
            // shows only for the full list while it has no items.
            if (!TextUtils.isEmpty(searchQuery)
                    || getArguments().getBoolean(EXTRA_FOR_SEARCH_ONLY)
                    || getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY)
                    || getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY)
                    || adapter != null && 0 < adapter.getItemCount())
                hideProgressBar();
            else
                showProgressBarWithText(R.string.text__loading_radios);
        });
        // This first query runs before any view exists, so searchView and searchQuery are still
        // null; it loads the list with only the argument filters.
        runNewChannelModelQuery();

        regionModel = ViewModelProviders.of(this).get(RegionModel.class);
        // Loads the single region row with raw SQL built from EXTRA_REGION_ID (-1 when absent);
        // each result goes to changeRegionCursor.
        regionModel.cursor.setParams(
                SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class)
                        .buildUpon()
                        .appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", SimpleContract.TRUE_AS_STRING)
                        .build(),
                null,
                Strings.join("SELECT", '*', "FROM", "regions", "WHERE", "_id", '=', getArguments().getLong(EXTRA_REGION_ID, -1)),
                null, null)
                .observe(this, this::changeRegionCursor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // The search view in the layout is wired up even when hidden; it and the menu search view
        // share the same listeners and the same searchQuery.
        searchView = Views.findById(view, R.id.search);
        // Hidden when the menu holds the search box or the resource disables it.
        searchView.setVisibility(!isUsingSearchViewInMenu() && getResources().getBoolean(R.bool.fragment__radio_channels__search_view__enabled) ? View.VISIBLE : View.GONE);
        searchView.setQueryRefinementEnabled(true);
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(searchViewOnQueryTextListener);
        searchView.setOnCloseListener(searchViewOnCloseListener);
        searchView.getSearchViewSearchAutoCompleteEx().setEventListener(searchViewSearchAutoCompleteExEventListener);

        if (getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY))
            setEmptyText(R.string.msg__no_favorite_radios);
        else if (getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY))
            setEmptyText(R.string.text__no_channels);
        else
            showProgressBarWithText(R.string.text__loading_radios);

        getRecyclerView().addOnScrollListener(recyclerViewOnScrollListener);

        return view;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Fragments that are not visible to the user add no menu items.
        if (!getUserVisibleHint()) return;

        final int currentTabIndex = getActivity() != null ? getActivity().getIntent().getIntExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.PARENT_ACTIVITY.CURRENT_TAB_INDEX", -1) : -1;
        final int currentIndex = getArguments().getInt(BaseFragment.EXTRA_INDEX, -1);
        // A tab index of -1 means the host passed no tab, and the menu is built. Otherwise only
        // the instance whose EXTRA_INDEX matches builds it; for example, tab 2 with index 1
        // returns here.
        if (!(0 > currentTabIndex) && currentTabIndex != currentIndex) return;


        inflater.inflate(R.menu.fragment__radio_channels, menu);

        final MenuItem searchMenuItem = menu.findItem(R.id.fragment__radio_channels__action__search);
        searchMenuItem.setVisible(isUsingSearchViewInMenu() && (0 > currentTabIndex || currentTabIndex == currentIndex));

        if (isUsingSearchViewInMenu()) {
            final SearchViewEx searchView = (SearchViewEx) MenuItemCompat.getActionView(searchMenuItem);
            searchView.setIconifiedByDefault(false);
            searchView.setSubmitButtonEnabled(false);
            searchView.setOnQueryTextListener(searchViewOnQueryTextListener);
            searchView.setOnCloseListener(searchViewOnCloseListener);
            searchView.getSearchViewSearchAutoCompleteEx().setEventListener(searchViewSearchAutoCompleteExEventListener);

            //noinspection deprecation
            searchView.getSearchViewSearchAutoCompleteEx().setTextColor(getResources().getColor(R.color.action_bar__text));

            // Posted so that focus and the keyboard are requested after the action view has been
            // laid out.
            searchView.post(() -> {
                searchView.requestFocus();
                Views.showSoftInput(getContext(), searchView.getSearchViewSearchAutoCompleteEx());
            });
        }

        // The external-search item appears only when the menu has no search box of its own and the
        // resource enables it.
        menu.findItem(R.id.fragment__radio_channels__action__external_search).setVisible(
                !isUsingSearchViewInMenu()
                        && getResources().getBoolean(R.bool.fragment__radio_channels__search_menu_item__enabled)
                        && (0 > currentTabIndex || currentTabIndex == currentIndex));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.fragment__radio_channels__action__external_search:
                // Passes this fragment as the caller so the picked channel comes back to
                // onActivityResult.
                startActivityForExternalSearch(getContext(), getArguments(), this, REQ__PICK_RADIO_CHANNEL_TO_PLAY);
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The service is unbound in onDestroy, whether or not it connected.
        getContext().bindService(new Intent(getContext(), RadioChannelPlayerService.class), this, Context.BIND_AUTO_CREATE);

        final boolean forSearchOnly = getArguments().getBoolean(EXTRA_FOR_SEARCH_ONLY);
        final boolean showFavoritesOnly = getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY);
        radioChannelsAdapter = new RadioChannelsAdapter(getActivity(), !showFavoritesOnly, getResources().getInteger(R.integer.fragment__radio_channels__columns));
        radioChannelsAdapter.setEventListener(radioChannelsAdapterEventListener);

        final boolean showAsRecentPlayed = getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY);
        // Only the recent list gets the long-click menu handler.
        if (showAsRecentPlayed)
            radioChannelsAdapter.setItemLongClickMenuHandler(new RadioChannelsAdapter.RecentPlaylistItemLongClickMenuHandler(getContext()));

        setAdapter(radioChannelsAdapter);

        if (forSearchOnly)
            setEmptyText(R.string.text__no_channels);
        else if (showFavoritesOnly)
            setEmptyText(R.string.msg__no_favorite_radios);
        else {
            // Shown when a search finds nothing; an empty full list keeps the loading indicator.
            setEmptyText(R.string.text__no_channels);
            showProgressBarWithText(R.string.text__loading_radios);
        }

        // Runs only on first creation; after a restore, the child fragment manager already holds
        // an ads fragment. It starts as a medium rectangle, matching the empty list, and the
        // cursor observer switches it once items arrive.
        if (savedInstanceState == null) {
            if ((getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY) || getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY))
                    && getView().findViewById(R.id.fragment__ads) != null) {
                final AdsFragment f = new AdsFragment();
                f.getArguments().putSerializable("bba001a9-1af41659-e869b2b1-df4ea86b.AdsFragment.d_size", DSize.MEDIUM_RECTANGLE);
                getChildFragmentManager().beginTransaction().replace(R.id.fragment__ads, f).commit();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only RESULT_OK from the external search. ContentUris.parseId reads the channel
        // id from the last path segment of the returned URI and broadcasts it as a play request.
        if (REQ__PICK_RADIO_CHANNEL_TO_PLAY == requestCode
                && Activity.RESULT_OK == resultCode)
            Gi3.sendBroadcast(getContext(), new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL").putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", ContentUris.parseId(data.getData())));
    }

    @Override
    public void onDestroy() {
        // Unregisters the listener before unbinding. Each step logs its own errors, so teardown
        // always reaches super.onDestroy.
        if (radioChannelPlayerService != null) {
            try {
                radioChannelPlayerService.unregisterEventListener(radioChannelPlayerServiceEventListener);
            } catch (Throwable ex) {
                Log.e("RUY::ui8#46-4.5.3", ex.getMessage(), ex);
            }
        }
        try {
            getContext().unbindService(this);
        } catch (Throwable ex) {
            Log.e("RUY::ui8#46-4.5.3", ex.getMessage(), ex);
        }

        // Detaches the cursor from the adapter before closing it; the IOException close can throw
        // is only logged.
        radioChannelsAdapter.changeCursor(null);
        try {
            radioChannelsAdapter.close();
        } catch (IOException e) {
            Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
        }

        super.onDestroy();
    }


    /**
     * Owns each region cursor it receives and closes the previous one before replacing it. If
     * last_update, in milliseconds, is more than 300000 ms old, it starts a server refresh; for
     * example, a last update at 1000000 with the clock at 1400000 gives 400000, so it refreshes.
     */
    private void changeRegionCursor(Cursor cursor) {
        if (regionCursor != null) regionCursor.close();
        regionCursor = cursor;
        // An empty result, such as no row for the region id, starts no refresh.
        if (regionCursor != null && regionCursor.moveToFirst()) {
            final long lastUpdate = regionCursor.getLong(regionCursor.getColumnIndex("last_update"));
            if (5 * 60 * 1000 < System.currentTimeMillis() - lastUpdate) {
                RadioChannelsUpdaterService.IntentBuilder
                        .newRegionUpdater(getContext(), getArguments().getLong(EXTRA_REGION_ID, -1L))
                        .setAlwaysUpdateFromServer(true)
                        .start();
            }
        }
    }


    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Registers the listener as soon as the binder arrives; from then on, the playing-channel
        // mark follows the service's state changes and messages.
        radioChannelPlayerService = IWakeLockService.Stub.asInterface(service);
        try {
            radioChannelPlayerService.registerEventListener(radioChannelPlayerServiceEventListener);
        } catch (RemoteException e) {
            Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // With the reference cleared, onDestroy skips unregistering the listener.
        radioChannelPlayerService = null;
    }


    /**
     * Builds one raw SQL SELECT that joins each channel with its region's name and gives it to the
     * channel model. Clauses are added in a fixed order: the search-only default filter,
     * favorites, the LIKE search, the region, and then either ORDER BY with LIMIT for the
     * most-listened or recent mode, or the user's sort setting. That order is required because
     * ORDER BY and LIMIT must come last.
     */
    private void runNewChannelModelQuery() {
        final long regionId = getArguments().getLong(EXTRA_REGION_ID, -1L);
        final boolean forSearchOnly = getArguments().getBoolean(EXTRA_FOR_SEARCH_ONLY);
        final boolean showFavoritesOnly = getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY);
        final boolean hasQueryString = !TextUtils.isEmpty(searchQuery);

        // An empty query hides the keyboard, for example after the user clears the box.
        if ((!hasQueryString)
                && searchView != null)
            Views.hideSoftInput(getContext(), searchView);

        // Ending with WHERE 1=1 lets every later condition begin with AND.
        final StringBuilder whereClause = new StringBuilder(Strings.join(
                "SELECT", "radio_channels.*", ',',
                "regions.display_name",
                "AS",
                "d21a5a88_bf51_4200_b91e_cf52d1b4a4e1_region_display_name",
                "FROM",
                "radio_channels",
                "INNER", "JOIN",
                "regions",
                "ON",
                "radio_channels.region_id",
                '=',
                "regions._id",
                "WHERE",
                "1=1"));

        // In search-only mode with no text, a SQL condition taken from a string resource limits
        // which rows are shown.
        if (forSearchOnly && !hasQueryString)
            whereClause.append(Strings.join(' ', "AND", getString(R.string.fragment__radio_channels__for_search_only__no_query__default_filter)));

        if (showFavoritesOnly)
            whereClause.append(Strings.join(' ', "AND", "radio_channels.favorite", '=', 1));

        if (hasQueryString) {
            // sqlEscapeString returns a quoted literal, and % goes just inside each quote so the
            // text matches anywhere: rock becomes 'rock' and then '%rock%'. A % or _ typed by the
            // user still acts as a LIKE wildcard.
            final StringBuilder selectionArg = new StringBuilder(DatabaseUtils.sqlEscapeString(searchQuery));
            if (2 <= selectionArg.length()) {
                selectionArg.insert(1, '%');
                selectionArg.insert(selectionArg.length() - 1, '%');
            }

            whereClause.append(Strings.join(' ', "AND", "radio_channels.display_name", "LIKE", selectionArg));
        }

        boolean skipSorting = false;
        // A region id of -1 means all regions. The most-listened pseudo region selects channels
        // with listened_times above 0, ordered by count and then name, capped at 30, instead of
        // filtering by region_id.
        if (regionId != -1L) {
            if (regionId == RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED) {
                whereClause.append(Strings.join(' ',
                        "AND",
                        "radio_channels.listened_times", '>', 0,
                        "ORDER", "BY",
                        "radio_channels.listened_times", "DESC", ',',
                        "radio_channels.display_name", "COLLATE", "NOCASE", "LIMIT", 30));
                skipSorting = true;
            } else {
                whereClause.append(Strings.join(' ', "AND", "radio_channels.region_id", '=', regionId));
            }
        }

        // Recent mode is skipped for the most-listened region because that branch has already
        // appended ORDER BY and LIMIT; otherwise it keeps the MAX_RECENT_CHANNELS (10) most
        // recently played, newest first.
        if (regionId != RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED && getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY, false)) {
            whereClause.append(Strings.join(' ',
                    "AND",
                    "radio_channels.last_played", '>', 0L,
                    "ORDER", "BY",
                    "radio_channels.last_played", "DESC", ',',
                    "radio_channels.display_name", "COLLATE", "NOCASE",
                    "LIMIT", MAX_RECENT_CHANNELS));
            skipSorting = true;
        }

        // A sort setting other than 0 or 1 appends no ORDER BY.
        if (!skipSorting)
            switch (AppSettings.getRadioChannelsSortBy(getContext())) {
                // sort by name
                case 0:
                    whereClause.append(Strings.join(' ', "ORDER", "BY", "radio_channels.display_name", "COLLATE", "NOCASE"));
                    break;

                // sort by times listened
                case 1:
                    whereClause.append(Strings.join(' ',
                            "ORDER", "BY",
                            "radio_channels.listened_times", "DESC", ',',
                            "radio_channels.display_name", "COLLATE", "NOCASE"));
                    break;
            }

        // The whole statement goes to the model as its selection; the resulting cursor comes back
        // through the observer set up in onCreate.
        channelModel.cursor.setParams(null, whereClause.toString(), null, null);
    }

    /**
     * Three outcomes, each controlled by the arguments: a play broadcast, a Message from the
     * stored listener that carries EXTRA_CHANNEL_ID, and finishing the host with the channel's
     * content URI as the result data.
     */
    private void handleChannelClicked(long channelId) {
        if (searchView != null)
            Views.hideSoftInput(getContext(), searchView);

        if (shouldPlayChannelOnClicked())
            Gi3.sendBroadcast(getContext(), new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL").putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", channelId));

        final Message listener = cloneMessage(EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER);
        if (listener != null) {
            final Bundle arg = new Bundle();
            arg.putLong(EXTRA_CHANNEL_ID, channelId);
            listener.setData(arg);
            sendMsg(listener);
        }

        if (isFinishingParentActivityOnItemClicked())
            finishActivity(
                    Activity.RESULT_OK,
                    new Intent(null, SimpleContract.getContentItemUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class, channelId)));
    }


    @Override
    protected IntentFilter shouldUseGi3() {
        // Listens for the two static actions, plus the filter-receiver action when present; within
        // this class, only startActivityForExternalSearch sets that action.
        final IntentFilter filter = Gi3.newIntentFilter(null, ACTION_PERFORM_BACK_BUTTON_CLICK, ACTION_RELOAD_DATA);
        final String filterReceiver = getArguments().getString(EXTRA_FILTER_RECEIVER);
        if (!TextUtils.isEmpty(filterReceiver))
            filter.addAction(filterReceiver);
        return filter;
    }

    @Override
    protected void onReceiveGi3Broadcast(BroadcastReceiver receiver, Intent intent, String action, Uri data) {
        super.onReceiveGi3Broadcast(receiver, intent, action, data);

        final Activity activity = getActivity();
        final int currentTabIndex = activity != null ? activity.getIntent().getIntExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.PARENT_ACTIVITY.CURRENT_TAB_INDEX", -1) : -1;

        // Acts only when the host is on tab 0 and this fragment is added, attached, not being
        // removed and resumed. A tab index of -1, meaning no tab extra, ignores the request.
        if (ACTION_PERFORM_BACK_BUTTON_CLICK.equals(action)) {
            if (0 == currentTabIndex) {
                if (!isAdded()) return;
                if (isDetached()) return;
                if (isRemoving()) return;
                if (!isResumed()) return;
                if (activity == null) return;

                activity.onBackPressed();
            }
            return;
        }

        if (ACTION_RELOAD_DATA.equals(action)) {
            runNewChannelModelQuery();
            return;
        }

        final String filterEventListener = getArguments().getString(EXTRA_FILTER_RECEIVER);
        if (filterEventListener != null && filterEventListener.equals(action)) {
            // Holds the argument bundle's lock while both list flags are cleared and at most one
            // is set again from the tab index; any other index, such as -1, leaves the unfiltered
            // list.
            synchronized (getArguments()) {
                final String[] argsKeys = new String[]{EXTRA_SHOW_FAVORITES_ONLY, EXTRA_SHOW_RECENT_PLAYED_ONLY};
                for (String argsKey : argsKeys) getArguments().remove(argsKey);

                switch (intent.getIntExtra("2d5a6665-14e80ef9-e0424855-6b4105e7.RadioChannelFiltersFragment.TAB_INDEX", -1)) {
                    case RadioChannelFiltersFragment.TAB_FAVORITES:
                        getArguments().putBoolean(EXTRA_SHOW_FAVORITES_ONLY, true);
                        break;

                    case RadioChannelFiltersFragment.TAB_RECENT:
                        getArguments().putBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY, true);
                        break;
                }
            }
            // Re-queries with the new flags, so switching filter tabs immediately changes what the
            // list shows.
            runNewChannelModelQuery();
        }
    }


    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment__radio_channels;
    }

    @Override
    protected Object getSettingsId() {
        return ID;
    }


    /**
     * Carries the cursor for the single region row; its query parameters are set in onCreate.
     */
    protected final static class RegionModel extends AcuVm {

        public RegionModel(Application application) {
            super(application);
        }

    }


    protected final static class ChannelModel extends AcuVm {

        public ChannelModel(Application application) {
            super(application);

            // Only the raw-SQL content URI is set here; the SQL itself arrives later through
            // runNewChannelModelQuery.
            this.cursor.setParams(
                    SimpleContract.getContentUri(application, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class)
                            .buildUpon()
                            .appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", SimpleContract.TRUE_AS_STRING)
                            .build(),
                    null, null, null, null);
        }

    }

}
