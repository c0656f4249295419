/*
 * Lists regions from the regions table of RadioChannelsProvider, each with its name and channel
 * count, in a cursor-backed list. The cursor lives in a ViewModel, which the observer feeds into
 * the adapter. Every change to the search text rebuilds the query's selection and hands it to that
 * model. A tapped row hides the keyboard and sends a copy of the stored listener Message carrying
 * the region's id and name. Keyboard show and hide events are also sent as messages.
 */
package app.fragments;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.providers.RadioChannelsProvider;
import app.widgets.SearchViewEx;
import app.widgets.SearchViewSearchAutoCompleteEx;

import renbezo.arch.AcuVm;
import d.fad7.fragments.RecyclerViewFragment;
import d.fad7.utils.Views;
import d.sp.SimpleContract;

/**
 * Lists the regions of the stored country with their channel counts, narrowed by the search box,
 * and hands a tapped region to the listener stored in the arguments.
 */
public final class RadioRegionsFragment extends RecyclerViewFragment {

    private static final String ID = "29ba9f8b-ae64c625-bf499767-c8f54dfc.RadioRegionsFragment";

    // extras
    public static final String EXTRA_REGION_ID = ID + ".REGION_ID";
    public static final String EXTRA_REGION_NAME = ID + ".REGION_NAME";
    /**
     * Private because it is set only through setOnRegionClickedListener, which keeps it in the
     * arguments.
     */
    private static final String EXTRA_ON_REGION_CLICKED_LISTENER = ID + ".ON_REGION_CLICKED_LISTENER";
    /**
     * Its Message receives 1 when the search box's input method connects and 0 when it
     * disconnects.
     */
    public static final String EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER = ID + ".ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER";

    private RegionModel regionModel;
    private RegionsAdapter regionsAdapter;
    private SearchViewEx searchView;
    /**
     * Trimmed text, or null; null and empty both mean no filter.
     */
    private String searchQuery;

    private final SearchViewSearchAutoCompleteEx.EventListener searchViewSearchAutoCompleteExEventListener = new SearchViewSearchAutoCompleteEx.EventListener() {
        @Override
        public void onInputMethodServiceConnect() {
            sendMsg(EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER, 1);
        }

        @Override
        public void onInputMethodServiceDisconnect() {
            sendMsg(EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER, 0);
        }
    };

    private final SearchView.OnQueryTextListener searchViewOnQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Filtering already follows each keystroke, so submitting only hides the keyboard.
            Views.hideSoftInput(getContext(), searchView);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Trimming turns a query of spaces into an empty one, which lists every region.
            searchQuery = newText != null ? newText.trim() : null;
            runNewRegionModelQuery();
            return true;
        }
    };

    /**
     * @param listener optional; a copy of it is sent with the region id and name on each tap
     */
    @SuppressWarnings("unchecked")
    public <T extends RadioRegionsFragment> T setOnRegionClickedListener(Message listener) {
        // A null listener removes any earlier one, so taps then only hide the keyboard.
        if (listener != null)
            getArguments().putParcelable(EXTRA_ON_REGION_CLICKED_LISTENER, listener);
        else
            getArguments().remove(EXTRA_ON_REGION_CLICKED_LISTENER);
        return (T) this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The model outlives configuration changes, so a rotation keeps the cursor rather than
        // querying again.
        regionModel = ViewModelProviders.of(this).get(RegionModel.class);
        regionModel.cursor.observe(this, cursor -> {
            // Guards against a cursor arriving before onActivityCreated has created the adapter.
            if (regionsAdapter == null) return;
            regionsAdapter.changeCursor(cursor);
            // Until the first download brings regions, the whole list shows the loading text.
            if (TextUtils.isEmpty(searchQuery) && regionsAdapter.getItemCount() == 0)
                showProgressBarWithText(R.string.text__loading_radios);
        });
        // The first query, with no filter, is started before any view exists.
        runNewRegionModelQuery();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // These views come from the layout that getLayoutResourceId returns, so that layout must
        // hold a SearchViewEx with this id.
        searchView = Views.findById(view, R.id.search);
        searchView.setOnQueryTextListener(searchViewOnQueryTextListener);
        searchView.getSearchViewSearchAutoCompleteEx().setEventListener(searchViewSearchAutoCompleteExEventListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created here, after the view exists; until then the cursor observer drops what it
        // receives.
        setAdapter(regionsAdapter = new RegionsAdapter(getContext()));
        setEmptyText(R.string.text__no_channels);
    }

    /**
     * The channels list's layout: a search box over a list.
     */
    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment__radio_channels;
    }

    private void runNewRegionModelQuery() {
        final boolean hasQueryString = !TextUtils.isEmpty(searchQuery);
        // For a query "north", the selection becomes display_name LIKE ? with the argument
        // %north%, which matches the text anywhere in the name. A % or _ typed by the user acts as
        // a wildcard.
        regionModel.cursor.setParams(
                SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.Regions.class),
                null,
                hasQueryString ? "display_name LIKE ?" : null,
                hasQueryString ? new String[]{'%' + searchQuery + '%'} : null,
                null);
    }

    private void handleRegionClicked(long regionId, CharSequence regionName) {
        Views.hideSoftInput(getContext(), searchView);

        // Null when no listener was set. The stored Message stays untouched, so later taps can
        // send it again.
        final Message listener = cloneMessage(EXTRA_ON_REGION_CLICKED_LISTENER);
        if (listener != null) {
            final Bundle data = new Bundle();
            data.putLong(EXTRA_REGION_ID, regionId);
            data.putCharSequence(EXTRA_REGION_NAME, regionName);
            listener.setData(data);
            sendMsg(listener);
        }
    }


    /**
     * Holds the cursor LiveData that setParams re-queries; it adds no state of its own.
     */
    protected final static class RegionModel extends AcuVm {

        public RegionModel(Application application) {
            super(application);
        }

    }


    /**
     * One row per region: its name (the localized "most listened" for region -99, whose row has
     * none) and how many channels it holds.
     */
    private final class RegionsAdapter extends RecyclerViewFragment.BaseCursorAdapter<RegionViewHolder> {

        RegionsAdapter(Context context) {
            super(context);
        }

        @Override
        public RegionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RegionViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment__radio_regions__list_item__region, parent, false));
        }

        @Override
        public void onBindViewHolder(RegionViewHolder holder, int position) {
            final Cursor cursor = getCursor();
            // Columns are found by name, so the provider's result must contain _id, display_name
            // and sub_channel_count.
            cursor.moveToPosition(position);
            final long regionId = cursor.getLong(cursor.getColumnIndex("_id"));
            // The most-listened row's stored name is ignored in favour of the localized text.
            final CharSequence regionName = regionId == RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED
                    ? getString(R.string.text__most_listened)
                    : cursor.getString(cursor.getColumnIndex("display_name"));
            final int channelCount = cursor.getInt(cursor.getColumnIndex("sub_channel_count"));

            holder.textTitle.setText(regionName);
            // The count both picks the plural form and fills its placeholder, so 1 gives the
            // singular text and 5 the plural.
            holder.textCount.setText(getResources().getQuantityString(R.plurals.ptext__x_channels, channelCount, channelCount));
            // A new listener on each bind, so a recycled holder always reports the row it now
            // shows.
            holder.itemView.setOnClickListener(view -> handleRegionClicked(regionId, regionName));
        }
    }

    /**
     * Looks up the two text views once, so binding a row does no view lookups.
     */
    private static final class RegionViewHolder extends RecyclerView.ViewHolder {
        final TextView textTitle;
        final TextView textCount;

        RegionViewHolder(View itemView) {
            super(itemView);
            textTitle = Views.findById(itemView, R.id.text__title);
            textCount = Views.findById(itemView, R.id.text__count);
        }
    }
}
