package app.services;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.providers.RadioChannelsProvider;
import app.utils.AppSettings;

import d.sp.SimpleContract;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioChannelsUpdaterServiceTest {
    @Rule
    public final StandInRule web = new StandInRule();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void allRegionsUpdateStoresTheRegionsAndChannelsOfACountryOverHttp() throws Exception {
        updateAllRegions("NG");
        // The query sets no sort order, so rows come in the provider's own order: Abuja (11) is
        // listed before Lagos (10), which follows the names and not the ids.
        assertEquals("[-99 null 2, 11 Abuja 1, 10 Lagos 2]", regions().toString());
        assertEquals("[1001 10 Lagos Waves 7 0 [tone-440.ogg, tone-660.wav], 1002 10 Eko Beat 3 0 [tone-660.wav],"
                + " 1101 11 Capital Voice 0 0 [tone-440.ogg]]", channels().toString());
    }

    @Test
    public void allRegionsUpdateStoresTheRegionsAndChannelsOfACountryOverApi3() throws Exception {
        updateAllRegions("GH");
        assertEquals("[-99 null 4, 2 Ashanti 2, 1 Greater Accra 4, 3 Northern 2]", regions().toString());
        assertEquals("[101 1 Accra Coast FM 14 0 [tone-440.ogg, tone-660.wav], 102 1 Osu Talk Radio 5 0 [tone-660.wav],"
                + " 103 1 Tema Harbour FM 0 0 [tone-440.ogg], 104 1 Labadi Beach Radio 0 0 [off-air.ogg, tone-660.wav],"
                + " 201 2 Kumasi Gold FM 9 0 [tone-440.ogg, tone-440.ogg, tone-660.wav], 202 2 Garden City Radio 0 0 [tone-660.wav],"
                + " 301 3 Tamale Savannah FM 2 0 [tone-440.ogg], 302 3 Bolgatanga Echo 0 0 [off-air.ogg, off-air.wav]]", channels().toString());
    }

    @Test
    public void allRegionsUpdateTakesTheEmbeddedDatabaseOfACountryThatHasOne() throws Exception {
        web.standIn.stop();
        AppSettings.setWebServiceCountryCode(context, "KE");
        // Unlike updateAllRegions, this sets neither always-update-from-server nor
        // update-all-regions-at-once.
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(context).start();
        web.runStartedServices();
        assertEquals("[-99 null 2, 21 Mombasa 1, 20 Nairobi 1]", regions().toString());
        assertEquals("[2001 20 Nairobi Sky 4 0 [tone-440.ogg], 2101 21 Coastline FM 1 0 [tone-660.wav, tone-440.ogg]]", channels().toString());
    }

    @Test
    public void regionUpdateReplacesTheRegionsChannelsAndKeepsFavourites() throws Exception {
        updateAllRegions("NG");
        // Local edits made before the region update: the favourite on 1002 is kept, the renamed
        // 1001 gets the server's name back, and the extra 1099 in region 10 is removed. Region
        // 11's 1101 is untouched.
        setChannel(1002, "favorite", 1);
        setChannel(1001, "display_name", "Old name");
        insertChannel(1099, 10, "Gone FM");
        updateRegion(10);
        assertEquals("[1001 10 Lagos Waves 7 0 [tone-440.ogg, tone-660.wav], 1002 10 Eko Beat 3 1 [tone-660.wav],"
                + " 1101 11 Capital Voice 0 0 [tone-440.ogg]]", channels().toString());
    }

    @Test
    public void failedRequestsLeaveTheStoredRegionsAndChannels() throws Exception {
        updateAllRegions("NG");
        // a region that the web service does not know: a 404 over HTTP, an error object over API-3
        context.getContentResolver().insert(uri(RadioChannelsProvider.Regions.class), values("_id", 12L, "display_name", "Kano"));
        insertChannel(1201, 12, "Kano Radio");
        // This snapshot of both tables must still match after every failed update below.
        final String stored = regions() + " " + channels();
        updateRegion(12);
        AppSettings.setWebServiceCountryCode(context, "GH");
        // The country is now GH, so this retry of region 12 takes the other protocol.
        updateRegion(12);
        assertEquals(stored, regions() + " " + channels());
        // the web service gone: over API-3 and over HTTP
        web.standIn.stop();
        // The country is still GH here, so this is the API-3 attempt. The NG calls after it are
        // the HTTP ones.
        updateRegion(10);
        updateAllRegions("NG");
        updateRegion(10);
        assertEquals(stored, regions() + " " + channels());
    }

    private void updateAllRegions(final String countryCode) throws Exception {
        AppSettings.setWebServiceCountryCode(context, countryCode);
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(context)
                .setAlwaysUpdateFromServer(true).setUpdateAllRegionsAtOnce(true).start();
        web.runStartedServices();
    }

    private void updateRegion(final long regionId) throws Exception {
        // The ignore-last-update flag is set on every region update in these tests.
        RadioChannelsUpdaterService.IntentBuilder.newRegionUpdater(context, regionId).setIgnoreLastUpdate(true).start();
        web.runStartedServices();
    }

    private Uri uri(final Class<?> table) {
        return SimpleContract.getContentUri(context, RadioChannelsProvider.class, table);
    }

    private static ContentValues values(final Object... namesAndValues) {
        final ContentValues values = new ContentValues();
        // Arguments come as name, value pairs, and each value is stored through String.valueOf.
        // For example, ("channel_id", 1201L) puts "1201". An odd argument count fails on the
        // missing value.
        for (int i = 0; i < namesAndValues.length; i += 2) values.put((String) namesAndValues[i], String.valueOf(namesAndValues[i + 1]));
        return values;
    }

    private void insertChannel(final long channelId, final long regionId, final String name) {
        context.getContentResolver().insert(uri(RadioChannelsProvider.RadioChannels.class),
                values("channel_id", channelId, "region_id", regionId, "display_name", name));
    }

    private void setChannel(final long channelId, final String column, final Object value) {
        // The channel is matched through a bound selection argument, and only the one given column
        // is changed.
        context.getContentResolver().update(uri(RadioChannelsProvider.RadioChannels.class), values(column, value), "channel_id = ?",
                new String[]{Long.toString(channelId)});
    }

    /** "id name sub_channel_count" of each region, by name */
    private List<String> regions() {
        final List<String> rows = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(uri(RadioChannelsProvider.Regions.class),
                new String[]{"_id", "display_name", "sub_channel_count"}, null, null, null)) {
            while (cursor.moveToNext()) rows.add(cursor.getLong(0) + " " + cursor.getString(1) + " " + cursor.getInt(2));
        }
        return rows;
    }

    /** "channel_id region_id display_name listened_times favorite [stream files in order]" of each channel, by id */
    private List<String> channels() {
        final List<String> rows = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(uri(RadioChannelsProvider.RadioChannels.class),
                new String[]{"channel_id", "region_id", "display_name", "listened_times", "favorite"}, null, null, "channel_id")) {
            while (cursor.moveToNext()) {
                final List<String> urls = new ArrayList<>();
                // The URLs are read with one query per channel, filtered by that channel's id and
                // sorted by item_order, so their order in the list is the stored play order.
                try (Cursor urlCursor = context.getContentResolver().query(uri(RadioChannelsProvider.ChannelUrls.class),
                        new String[]{"url"}, "channel_id = ?", new String[]{cursor.getString(0)}, "item_order")) {
                    while (urlCursor.moveToNext()) urls.add(Uri.parse(urlCursor.getString(0)).getLastPathSegment());
                }
                rows.add(cursor.getLong(0) + " " + cursor.getLong(1) + " " + cursor.getString(2) + " " + cursor.getInt(3) + " "
                        + cursor.getInt(4) + " " + urls);
            }
        }
        return rows;
    }
}
