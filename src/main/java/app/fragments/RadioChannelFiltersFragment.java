/*
 * Shows a tab strip of channel filters and broadcasts the position of each newly selected tab to
 * an action named in the arguments. If no receiver action is given, or it is empty, selections
 * send nothing. The listener is attached only after the view exists, so just selections made later
 * are reported; unselect and reselect events are ignored.
 */
package app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.R;

import com.google.android.material.tabs.TabLayout;

import d.fad7.utils.Views;
import d.gi3.Gi3;

public final class RadioChannelFiltersFragment extends BaseFragment {
    /**
     * Tab indexes as sent in broadcasts: 0 is all, 1 is favorites and 2 is recent.
     */
    public static final int TAB_FAVORITES = 1;
    public static final int TAB_ALL = 0;
    public static final int TAB_RECENT = 2;
    private static final String ID = "2d5a6665-14e80ef9-e0424855-6b4105e7.RadioChannelFiltersFragment";
    public static final String EXTRA_TAB_INDEX = ID + ".TAB_INDEX";
    /**
     * Argument naming the broadcast action; the tab index travels under EXTRA_TAB_INDEX.
     */
    public static final String EXTRA_TAB_CHANGE_RECEIVER = ID + ".TAB_CHANGE_RECEIVER";

    private TabLayout tabLayout;
    private final TabLayout.OnTabSelectedListener tabLayoutOnTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // The argument is read on every selection, and it is not cached.
            String receiver = getArguments().getString(EXTRA_TAB_CHANGE_RECEIVER);
            if (TextUtils.isEmpty(receiver)) {
                return;
            }
            // tab.getPosition() is the tab's index in the strip and is sent as the selected
            // filter.
            Gi3.sendBroadcast(getContext(), new Intent(receiver).putExtra(EXTRA_TAB_INDEX, tab.getPosition()));
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // As a plain dialog no view is inflated, which leaves tabLayout null.
        if (getShowsDialog() && !isUsedForAlertDialog(inflater)) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment__radio_channel_filters, container, false);
        tabLayout = Views.findById(view, R.id.tab_layout);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This needs the view from onCreateView; tabs selected before this point are not
        // broadcast.
        tabLayout.addOnTabSelectedListener(tabLayoutOnTabSelectedListener);
    }
}
