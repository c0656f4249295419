/*
 * Lays the list out as a grid whose column count comes from an integer resource. It uses one fewer
 * column, never below one, when shown as a dialog or inside a floating activity window.
 */
package d.fad7.fragments;

import android.app.Activity;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import d.fad7.R;

public class WideRecyclerViewFragment extends RecyclerViewFragment {
    protected RecyclerView.LayoutManager newLayoutManager() {
        int cellsPerLine = getResources().getInteger(R.integer.fad7_f5f48ccd__fragment__wide_recycler_view__columns);

        if (getShowsDialog()) {
            // For example, 3 columns become 2, while 1 stays 1.
            cellsPerLine = Math.max(1, cellsPerLine - 1);
        }
        else {
            Activity activity = getActivity();

            if ((activity != null) && (activity.getWindow().isFloating())) {
                cellsPerLine = Math.max(1, cellsPerLine - 1);
            }
        }

        return new GridLayoutManager(getContext(), cellsPerLine);
    }
}
