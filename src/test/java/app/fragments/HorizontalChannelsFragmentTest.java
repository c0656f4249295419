/*
 * Checks that the recently played strip lists only channels with a nonzero last-played time,
 * newest first, and that its row menu writes to the provider. Removing one channel zeroes that
 * channel's last_played column. Clearing zeroes the column of a channel still listed. Each change
 * is read back after the started commands have run.
 */
package app.fragments;

import static app.fragments.Screens.*;
import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import app.R;

import d.fad7.ActivityWithFragments;
import d.sp.services.CPOExecutorTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The strip of recently played channels, on channels stored in RadioChannelsProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class HorizontalChannelsFragmentTest {

    @Test
    public void removeFromRecentsAndClearRecentsChangeTheProvider() {
        // channel id, name, region, favourite, last played, times listened
        channel(11, "beta FM", 1, 0, 100, 0);
        channel(12, "Alpha Radio", 1, 0, 0, 0);
        channel(21, "Gamma", 2, 0, 300, 0);
        final HorizontalChannelsFragment strip = mainFragment(host(ActivityWithFragments.class, HorizontalChannelsFragment.class, null));
        final RecyclerView list = strip.getRecyclerView();
        // Channel 12 has a last-played time of 0, so only 21 (300) and 11 (100) are listed, and
        // Gamma leads with the larger time.
        waitFor(() -> rowsOf(list) == 2);
        assertEquals("Gamma", rowText(list, 0, R.id.text__title));

        row(list, 0).performLongClick();
        clickPopupMenuItem(0);
        CPOExecutorTest.runStartedCommands();
        assertEquals(0, column(21, "last_played"));
        // With Gamma's time back at 0, only beta FM stays, so the next long click lands on channel
        // 11.
        waitFor(() -> rowsOf(list) == 1);

        row(list, 0).performLongClick();
        clickPopupMenuItem(1);
        CPOExecutorTest.runStartedCommands();
        assertEquals(0, column(11, "last_played"));
    }
}
