/*
 * Exercises RadioChannelsProvider through the ContentResolver, using batches shaped like the
 * updater's writes and raw SQL queries shaped like the screens' reads. with() adds prefixed option
 * parameters to a table Uri, apply() runs a batch under the provider's authorities, and column()
 * joins one column of a raw query into a comma-separated string. Each test writes its regions
 * before its channels, because the screens' queries join channels to regions on region_id.
 */
package app.providers;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.providers.RadioChannelsProvider.ChannelUrls;
import app.providers.RadioChannelsProvider.RadioChannels;
import app.providers.RadioChannelsProvider.Regions;
import d.sp.SimpleContract;
import d.sp.SimpleProvider;
import d.sp.services.CPOExecutorTest;
import d.sp.utils.CPOBuilder;
import d.sp.utils.Strings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

/** Regions and channels written as RadioChannelsUpdaterService writes them and read as the screens read them. */
@RunWith(RobolectricTestRunner.class)
public class RadioChannelsProviderTest {

    /**
     * with() prefixes every option name with this, so with(regions, "replace", "true") appends a
     * parameter named PARAM + "replace".
     */
    private static final String PARAM = "4210a3a5-141f0147-11609534-6f7cc523.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    /**
     * Each of the three table Uris is built from the provider class and the contract class of its
     * table.
     */
    private final Uri regions = SimpleContract.getContentUri(app, RadioChannelsProvider.class, Regions.class);
    private final Uri channels = SimpleContract.getContentUri(app, RadioChannelsProvider.class, RadioChannels.class);
    private final Uri channelUrls = SimpleContract.getContentUri(app, RadioChannelsProvider.class, ChannelUrls.class);

    /**
     * Returns a new Uri and leaves the given one unchanged, so nesting with(with(...)) adds two
     * parameters.
     */
    private static Uri with(Uri uri, String param, String value) {
        return uri.buildUpon().appendQueryParameter(PARAM + param, value).build();
    }

    private void apply(ArrayList<ContentProviderOperation> operations) throws Exception {
        // All three tables share these authorities, so one applyBatch can mix regions, channels
        // and urls.
        cr.applyBatch(SimpleProvider.getAuthorities(app, RadioChannelsProvider.class), operations);
    }

    /** The updater's updateRegions: prune, the special region by raw SQL, the others by replacing inserts. */
    private void updateRegions(long... ids) throws Exception {
        // The delete comes first in the batch: it removes every region except -99 and the given
        // ids. For example, (-99, 12) after (-99, 12, 13) removes only 13; -99 survives even when
        // it is not in the list.
        final ArrayList<ContentProviderOperation> operations = CPOBuilder.newOperations();
        operations.add(CPOBuilder.newDelete(regions, Strings.join("_id", "!=", -99L, "AND", "_id", "NOT", "IN", '(',
            Strings.joinWith(',', ids), ')')).build());
        // Ids of 0 or less go in by a raw INSERT OR REPLACE that sets no display_name. Positive
        // ids go in by a replacing insert, so id 12 becomes "Region 12" with sub_channel_count 2.
        for (long id : ids)
            operations.add(id <= 0
                ? CPOBuilder.newInsert(with(with(regions, "use_raw_sql", "true"), "raw_sql", Strings.join("INSERT", "OR",
                    "REPLACE", "INTO", "regions", '(', "_id", ',', "last_update", ',', "sub_channel_count", ')', "VALUES",
                    '(', id, ',', 0L, ',', 0, ')', ';'))).build()
                : CPOBuilder.newInsert(with(regions, "replace", "true")).withValue("_id", id)
                    .withValue("display_name", "Region " + id).withValue("last_update", 0L)
                    .withValue("sub_channel_count", 2).build());
        // The prune and the inserts run as a single batch.
        apply(operations);
    }

    /** The updater's updateChannels: the channels with their stream urls, then the region's last update by raw SQL. */
    private void insertChannels(long regionId, long... channelIds) throws Exception {
        final ArrayList<ContentProviderOperation> operations = CPOBuilder.newOperations();
        for (long id : channelIds) {
            operations.add(CPOBuilder.newInsert(channels).withValue("channel_id", id).withValue("display_name", "Channel " + id)
                .withValue("region_id", regionId).withValue("favorite", 0).withValue("last_played", 0L)
                .withValue("listened_times", 0).build());
            operations.add(CPOBuilder.newInsert(channelUrls).withValue("channel_id", id)
                .withValue("url", "http://localhost/" + id).withValue("item_order", 0).build());
        }
        // The 123 written here is the last_update that regionsAreReplacedAndPruned reads back; the
        // same SQL goes both in the raw_sql parameter and as the selection.
        final String sql = Strings.join("UPDATE", "regions", "SET", "last_update", '=', 123L, "WHERE", "_id", '=', regionId);
        operations.add(CPOBuilder.newUpdate(with(with(regions, "use_raw_sql", "true"), "raw_sql", sql), sql)
            .withValue("last_update", 123L).build());
        apply(operations);
    }

    /**
     * Runs the whole statement passed as the selection, with use_raw_sql set, and joins the
     * column's values in cursor order; no rows give "".
     */
    private String column(Uri uri, String sql, String column) {
        try (Cursor c = cr.query(with(uri, "use_raw_sql", "true"), null, sql, null, null)) {
            final StringBuilder values = new StringBuilder();
            while (c.moveToNext()) values.append(values.length() > 0 ? "," : "").append(c.getString(c.getColumnIndex(column)));
            return values.toString();
        }
    }

    @Test
    public void regionsAreReplacedAndPruned() throws Exception {
        // Creates regions -99, 12 and 13; inserting channel 501 then stamps region 12 with
        // last_update 123.
        updateRegions(-99, 12, 13);
        insertChannels(12, 501);
        assertEquals("123", column(regions, "SELECT * FROM regions WHERE _id = 12", "last_update"));

        // Listing only 12 prunes 13, and the replacing insert keeps 12 under its name.
        updateRegions(-99, 12);
        assertEquals("-99,12", column(regions, "SELECT * FROM regions ORDER BY _id", "_id"));
        assertEquals("Region 12", RadioChannelsProvider.queryRegionName(app, 12));
    }

    /** An install of version 1 (channels of no region, no regions table) upgraded when the provider first opens it */
    @Test
    public void aVersion1DatabaseGetsRegions() throws Exception {
        // Builds the database file where the provider looks, with the version 1 tables:
        // radio_channels has no region_id, and there is no regions table.
        final File file = app.getDatabasePath(RadioChannelsProvider.DATABASE_FILENAME_WITH_EXT);
        file.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            db.execSQL("CREATE TABLE radio_channels (_id INTEGER PRIMARY KEY, _date_created INTEGER, _date_modified INTEGER,"
                + " channel_id INTEGER NOT NULL, display_name TEXT, logo_uri TEXT, local_image_file TEXT, created_at INTEGER,"
                + " updated_at INTEGER, dial TEXT, favorite INTEGER)");
            db.execSQL("CREATE TABLE channel_urls (_id INTEGER PRIMARY KEY, channel_id INTEGER NOT NULL, url TEXT NOT NULL,"
                + " item_order INTEGER NOT NULL, type TEXT)");
            // Version 1 is stored so that the provider's first open treats the file as an old
            // install.
            db.setVersion(1);
        }
        // These writes need the regions table and the region_id column, which the version 1 schema
        // lacks.
        updateRegions(-99, 12);
        insertChannels(12, 501);
        assertEquals("501", column(channels, "SELECT channel_id FROM radio_channels WHERE region_id = 12", "channel_id"));
        assertEquals("Region 12", RadioChannelsProvider.queryRegionName(app, 12));
    }

    @Test
    public void channelsAreListedMarkedCountedAndDeleted() throws Exception {
        // One region with two channels, 501 and 502, as the base for the listing, marking,
        // counting and deleting below.
        updateRegions(-99, 12);
        insertChannels(12, 501, 502);

        // RadioChannelsFragment's list of a region
        assertEquals("Region 12,Region 12", column(channels, "SELECT radio_channels.*, regions.display_name AS d "
            + "FROM radio_channels INNER JOIN regions ON radio_channels.region_id = regions._id "
            + "WHERE 1=1 AND radio_channels.region_id = 12 ORDER BY radio_channels.display_name", "d"));

        // The favorite update is queued as a started command; runStartedCommands executes it, and
        // without that call the next query would find no favorite.
        RadioChannelsProvider.updateRadioChannelFavoriteAsync(app, 501, 1);
        CPOExecutorTest.runStartedCommands();
        assertEquals("501", column(channels, "SELECT channel_id FROM radio_channels WHERE favorite = 1", "channel_id"));

        // Two plays of 502 bring its listened_times to 2; the special region's count is then
        // recomputed from this state.
        RadioChannelsProvider.incrementStreamPlay(app, 502);
        RadioChannelsProvider.incrementStreamPlay(app, 502);
        RadioChannelsProvider.updateSpecialRegionsSubChannelCount(app);
        // HorizontalChannelsFragment's most listened, LIMIT given in the sort order
        try (Cursor c = cr.query(channels, null, Strings.join("listened_times", '>', 0L), null,
                Strings.join("listened_times", "DESC,display_name", "COLLATE", "NOCASE", "LIMIT", 10))) {
            // Only 502 has listened_times above 0, so the LIMIT 10 query returns exactly one row.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(2, c.getInt(c.getColumnIndex("listened_times")));
        }
        // With 501 marked as favorite and 502 played twice, region -99's sub_channel_count is
        // expected to be 1.
        assertEquals("1", column(regions, "SELECT * FROM regions WHERE _id = -99", "sub_channel_count"));

        // the updater replacing a region's channels: each row by its item uri, the urls by channel id
        try (Cursor c = cr.query(channels, new String[] { "_id", "channel_id" }, "region_id = 12", null, null)) {
            // Column 0 is _id and column 1 is channel_id. Each row is deleted by its item Uri, and
            // its urls by channel_id, all in one batch.
            final ArrayList<ContentProviderOperation> operations = CPOBuilder.newOperations();
            while (c.moveToNext()) {
                operations.add(CPOBuilder.newDelete(ContentUris.withAppendedId(channels, c.getLong(0))).build());
                operations.add(CPOBuilder.newDelete(channelUrls, Strings.join("channel_id", '=', c.getLong(1))).build());
            }
            apply(operations);
        }
        // COUNT(*) is aliased as n so that column() can read it by name.
        assertEquals("0", column(channels, "SELECT COUNT(*) AS n FROM radio_channels", "n"));
        assertEquals("0", column(channelUrls, "SELECT COUNT(*) AS n FROM channel_urls", "n"));
    }
}
