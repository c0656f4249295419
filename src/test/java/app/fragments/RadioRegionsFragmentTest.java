/*
 * Stores three regions and checks the list's titles, its per-region counts with singular and
 * plural wording, and that typing a search query narrows the rows. The list loads asynchronously,
 * so each check first waits for the expected row count.
 */
package app.fragments;

import static app.fragments.Screens.*;
import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.widgets.SearchViewEx;

import d.fad7.ActivityWithFragments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The regions list, on regions stored in RadioChannelsProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioRegionsFragmentTest {

    @Test
    public void regionsAreListedWithTheirChannelCountsAndNarrowedBySearch() {
        // A region with id -99 and no name is listed under the most-listened title, and its third
        // argument shows up as the count, here 1 station.
        region(-99, null, 1);
        region(1, "North", 2);
        region(2, "South", 1);
        final RadioRegionsFragment regions = mainFragment(host(ActivityWithFragments.class, RadioRegionsFragment.class, null));
        final RecyclerView list = regions.getRecyclerView();
        waitFor(() -> rowsOf(list) == 3);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.text__most_listened), rowText(list, 0, R.id.text__title));
        assertEquals("1 station", rowText(list, 0, R.id.text__count));
        assertEquals("North", rowText(list, 1, R.id.text__title));
        // A count of 2 takes the plural form, 2 stations, against 1 station above.
        assertEquals("2 stations", rowText(list, 1, R.id.text__count));

        ((SearchViewEx) regions.getView().findViewById(R.id.search)).setQuery("sou", false);

        // The lower-case query sou still matches South, and the most-listened row drops out as
        // well, leaving one row.
        waitFor(() -> rowsOf(list) == 1);
        assertEquals("South", rowText(list, 0, R.id.text__title));
    }
}
