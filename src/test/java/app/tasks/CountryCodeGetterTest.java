package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.text.TextUtils;

import app.providers.RadioChannelsProvider;
import app.services.StandInRule;
import app.utils.AppSettings;

import d.sp.SimpleContract;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CountryCodeGetterTest {
    @Rule
    public final StandInRule web = new StandInRule();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theCountryCodeComesFromTheWebServiceAndItsRegionsFollow() throws Exception {
        final CountryCodeGetter getter = new CountryCodeGetter(context);
        getter.execute();
        getter.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GH", AppSettings.getWebServiceCountryCode(context));
        // The regions exist only after the services started for the stored country have run.
        web.runStartedServices();
        try (Cursor cursor = context.getContentResolver().query(SimpleContract.getContentUri(context, RadioChannelsProvider.class,
                RadioChannelsProvider.Regions.class), new String[]{"display_name"}, "_id > 0", null, null)) {
            // Rows with _id above 0: three of them, the first named Ashanti.
            assertEquals(3, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Ashanti", cursor.getString(0));
        }
    }

    /** A failed lookup stores no country (not the first one for good), so a later run looks it up again */
    @Test
    public void aFailedLookupStoresNoCountry() throws Exception {
        web.standIn.stop();
        final CountryCodeGetter getter = new CountryCodeGetter(context);
        getter.execute();
        assertNull(getter.get(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TextUtils.isEmpty(AppSettings.getWebServiceCountryCode(context)));
    }
}
