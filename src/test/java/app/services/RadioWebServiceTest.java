package app.services;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.providers.RadioChannelsProvider;
import app.utils.AppSettings;

import d.sp.SimpleContract;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RadioWebServiceTest {
    @Rule
    public final StandInRule web = new StandInRule();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void channelDownReportsReachTheWebServiceOverHttpAndApi3() throws Exception {
        AppSettings.setWebServiceCountryCode(context, "NG");
        // NG goes over HTTP. Its expected report has no cc field, while the API-3 one for GH
        // carries cc=GH.
        RadioWebService.IntentBuilder.newRadioChannelDownReporter(context, 1001, 31).start();
        web.runStartedServices();
        AppSettings.setWebServiceCountryCode(context, "GH");
        RadioWebService.IntentBuilder.newRadioChannelDownReporter(context, 101, 7).start();
        web.runStartedServices();
        // Both reports are compared as one list, so they must also arrive in the order in which
        // they were sent.
        assertEquals(Arrays.asList("pdr radio_id=1001 stream_id=31", "pdr cc=GH radio_id=101 stream_id=7"), web.awaitReports(2));
    }

    @Test
    public void streamPlayIsCountedHereAndByTheApi3Server() throws Exception {
        AppSettings.setWebServiceCountryCode(context, "GH");
        final ContentValues channel = new ContentValues();
        channel.put("channel_id", 103L);
        channel.put("region_id", 1L);
        channel.put("listened_times", 4);
        // A stored row with listened_times 4 must exist first, so the local count has something to
        // increment.
        context.getContentResolver().insert(SimpleContract.getContentUri(context, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class), channel);
        RadioWebService.IntentBuilder.newStreamPlayIncrementer(context, 103).start();
        web.runStartedServices();
        assertEquals(Arrays.asList("play cc=GH radio_id=103"), web.awaitReports(1));
        try (Cursor cursor = context.getContentResolver().query(SimpleContract.getContentUri(context, RadioChannelsProvider.class,
                RadioChannelsProvider.RadioChannels.class), new String[]{"listened_times"}, "channel_id = 103", null, null)) {
            cursor.moveToFirst();
            // Besides the server's report, the local count goes from 4 to 5.
            assertEquals(5, cursor.getInt(0));
        }
    }
}
