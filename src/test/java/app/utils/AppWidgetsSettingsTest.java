/*
 * Checks that the radio channel stored for a widget id reads back, with the last write winning and
 * ids kept apart.
 */
package app.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetsSettingsTest {

    @Test
    public void radioChannelIdIsSavedAndReadBackPerWidget() {
        final Application app = RuntimeEnvironment.getApplication();
        // An id with nothing stored reads as -1.
        assertEquals(-1L, AppWidgetsSettings.getRadioChannelId(app, 3));

        AppWidgetsSettings.setRadioChannelId(app, 3, 501L);
        AppWidgetsSettings.setRadioChannelId(app, 3, 502L);
        AppWidgetsSettings.setRadioChannelId(app, 4, 601L);

        // The second write for widget 3 replaced the first.
        assertEquals(502L, AppWidgetsSettings.getRadioChannelId(app, 3));
        assertEquals(601L, AppWidgetsSettings.getRadioChannelId(app, 4));
    }
}
