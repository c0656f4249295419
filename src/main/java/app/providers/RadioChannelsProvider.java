/*
 * Provides the SQLite-backed content provider for radio channels, regions, schedules, podcasts and
 * podcast episodes, along with static helpers that read or write those tables through a
 * ContentResolver. The nested interfaces and class declare each table and its columns through
 * annotations. The upgrade code passes those declarations to SimpleContract.buildSqlCreator to
 * create tables. Helpers build their URIs from this provider class plus a table class, so queries,
 * batched updates and raw-SQL updates all reach the same database file. onDatabaseUpgrade brings
 * an older file up to version 9 by adding columns and creating tables, chosen from the stored
 * version.
 */
package app.providers;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import android.util.SparseIntArray;

import app.utils.FirebaseAnalytics;

import d.sp.SimpleContract;
import d.sp.SimpleProvider;
import d.sp.annotation.Column;
import d.sp.annotation.Table;
import d.sp.database.BaseTable;
import d.sp.database.BaseTimingTable;
import d.sp.services.CPOExecutor;
import d.sp.utils.CPOBuilder;
import d.sp.utils.Strings;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

public class RadioChannelsProvider extends SimpleProvider {

    private static final String CLASSNAME = RadioChannelsProvider.class.getName();

    /**
     * Upper bound for the most-listened region's sub_channel_count.
     * updateSpecialRegionsSubChannelCount clamps the count of played channels to this value, so 45
     * played channels are stored as 30.
     */
    public static final int MAX_DISPLAY_OF_MOST_LISTENED_CHANNEL_COUNT = 30;

    /**
     * Looks up one Regions row by id and returns its display_name. It returns null when the
     * resolver gives no cursor or no row matches. The finally block closes the cursor on every
     * path, including the early returns.
     */
    public static String queryRegionName(final Context context, long regionId) {
        final ContentResolver cr = context.getContentResolver();
        final Uri uri = SimpleContract.getContentItemUri(context, RadioChannelsProvider.class, Regions.class, regionId);
        final Cursor cursor = cr.query(uri, null, null, null, null);
        try {
            if (cursor == null ) return null;

            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(Regions.COLUMN_DISPLAY_NAME));
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Writes the favorite flag, 0 or 1, to every channel row with the given channel_id. Only 1
     * sends the add-favorite analytics event. Any value other than 0 or 1 is logged, and the
     * method returns before any update is built.
     */
    public static void updateRadioChannelFavoriteAsync(Context context, long channelId, int favorite) {
        switch (favorite) {
            case 0: {
                break;
            }
            case 1: {
                FirebaseAnalytics.Event.USER_ADDS_FAVORITE_STATION.send(context, null, null);
                break;
            }
            default: {
                android.util.Log.e("RUY::ui8#46-4.5.3", "updateRadioChannelFavoriteAsync() -> invalid favorite value: "+favorite);
                return;
            }
        }
        final Uri uri = SimpleContract.getContentUri(context, RadioChannelsProvider.class, RadioChannels.class);
        // The update matches on channel_id, not on the row _id. It is handed to the batch executor
        // for the URI's authority rather than being applied through the resolver in this method.
        final ContentProviderOperation operation = CPOBuilder.newUpdate(uri, Strings.join(RadioChannels.COLUMN_CHANNEL_ID, '=', channelId))
                .withValue(RadioChannels.COLUMN_FAVORITE, favorite)
                .build();
        CPOExecutor.IntentBuilder.newBatchOperations(context, null, uri.getAuthority())
                .addOperations(operation)
                .start();
    }

    /**
     * Adds one to listened_times for rows whose channel_id equals channelId, so channel 42 with 3
     * plays goes to 4. The item URI is built from channelId, but the statement itself filters on
     * channel_id. The complete UPDATE statement is passed in the selection slot, with no
     * ContentValues, next to the raw-SQL flag parameter.
     */
    public static void incrementStreamPlay(Context context, long channelId) {
        final ContentResolver cr = context.getContentResolver();
        final Uri uri = SimpleContract.getContentItemUri(context, RadioChannelsProvider.class, RadioChannels.class, channelId)
                .buildUpon()
                .appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", SimpleContract.TRUE_AS_STRING)
                .build();
        final String sql = Strings.join("UPDATE", RadioChannels.TABLE_NAME,
                "SET", RadioChannels.COLUMN_LISTENED_TIMES, '=', RadioChannels.COLUMN_LISTENED_TIMES, '+', '1',
                "WHERE", RadioChannels.COLUMN_CHANNEL_ID, '=', channelId, ';');
        cr.update(uri, null, sql, null);
    }

    /**
     * Sets the stored sub_channel_count of the most-listened region (_id -99) to the number of
     * channels with listened_times above 0, capped by MAX_DISPLAY_OF_MOST_LISTENED_CHANNEL_COUNT.
     * For example, 12 played channels store 12 and 45 store 30. The value is stored rather than
     * computed on read, so it reflects play counts only as of the last call.
     */
    public static void updateSpecialRegionsSubChannelCount(Context context) {
        final String sql = Strings.join("UPDATE", Regions.TABLE_NAME,
                "SET", Regions.COLUMN_SUB_CHANNEL_COUNT, '=',
                    "MIN", '(', '(',
                        "SELECT", "COUNT(*)",
                        "FROM", RadioChannels.TABLE_NAME,
                        "WHERE", RadioChannels.COLUMN_LISTENED_TIMES, '>', 0,
                    ')', ',', MAX_DISPLAY_OF_MOST_LISTENED_CHANNEL_COUNT, ')',
                "WHERE", Regions._ID, '=', Regions.REGION_ID_OF_MOST_LISTENED,
                ';');
        final Uri allRegionsUri = SimpleContract.getContentUri(context, RadioChannelsProvider.class, Regions.class);
        final Uri uri = allRegionsUri.buildUpon()
                .appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", SimpleContract.TRUE_AS_STRING)
                .build();
        // The affected-row count is 0 when no region row with _id -99 exists, because this
        // statement only updates and never inserts.
        android.util.Log.d("RUY::ui8#46-4.5.3", UUID+" -> updated sub channel count of most listened region; affected rows: "+context.getContentResolver().update(uri, null, sql, null));
    }

    /**
     * Counts channel rows with favorite = 1 by projecting COUNT(*). It returns -1 when the cursor
     * is null or empty, or when anything is thrown, so callers must read a negative result as
     * unknown rather than as zero.
     */
    public static int countFavoriteStations(Context context) {
        try {
            final Cursor cursor = context.getContentResolver().query(
                    SimpleContract.getContentUri(context, RadioChannelsProvider.class, RadioChannels.class),
                    new String[]{ "COUNT(*)" },
                    Strings.join(RadioChannels.COLUMN_FAVORITE, '=', 1),
                    null,
                    null);
            try {
                if (cursor == null ) return -1;
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                } else {
                    return -1;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Throwable t) {
            android.util.Log.e("RUY::ui8#46-4.5.3", t.getMessage(), t);
            return -1;
        }
    }

    /**
     * Used as the prefix of the log line in updateSpecialRegionsSubChannelCount.
     */
    public static final String UUID = "e3561732-39d8-4887-8eb2-84f06046262f";

    private static final String DATABASE_FILENAME = "radio-channels";
    /**
     * Resolves to "radio-channels.sqlite", the name getDatabaseFileName hands to the base
     * provider.
     */
    public static final String DATABASE_FILENAME_WITH_EXT = DATABASE_FILENAME +".sqlite";
    @Override
    protected String getDatabaseFileName() {
        return DATABASE_FILENAME_WITH_EXT;
    }

    @Override
    protected int getDatabaseVersion() {
        // Raising this number needs a matching step in onDatabaseUpgrade. The since values on the
        // table annotations (7 and 8) and the oldVersion checks below are written against version
        // 9.
        return 9;
    }

    @Override
    protected void onDatabaseUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The superclass hook runs before any of the version-specific changes below.
        super.onDatabaseUpgrade(db, oldVersion, newVersion);
        android.util.Log.i("RUY::ui8#46-4.5.3", "#onDatabaseUpgrade() >> oldVersion="+oldVersion+" newVersion="+newVersion);

        boolean addLastPlayedForRadioChannels = false;
        // Computed from the version alone, outside the switch, so every file below 9 receives
        // listened_times whatever its stored version.
        boolean addListenedTimesForRadioChannels = oldVersion < 9;
        boolean addChannelIdForChannelUrls = false;
        boolean addEnabledColumnForSchedules = false;
        // Each case breaks, so only the flags for the exact stored version are set. Versions 4, 6,
        // 7 and 8 set none here and rely on the range checks further down. For example, upgrading
        // from 2 sets the channel-url id and last_played flags. The later checks then add
        // listened_times and create the schedules, podcasts, episodes and widget tables.
        switch (oldVersion) {
            case 1: {
                // A version 1 database loses every channel row before region_id is added. The
                // NOT NULL column with default -1 and the new Regions table then start from an
                // empty channel list.
                db.delete(RadioChannels.TABLE_NAME, null, null);
                db.execSQL(Strings.join("ALTER", "TABLE", RadioChannels.TABLE_NAME,
                        "ADD", "COLUMN", RadioChannels.COLUMN_REGION_ID, "INTEGER", "NOT", "NULL", "DEFAULT", -1L));
                db.execSQL(SimpleContract.buildSqlCreator(Regions.class, null));
                addChannelIdForChannelUrls = true;
                addLastPlayedForRadioChannels = true;
                break;
            }
            case 3: {
                addChannelIdForChannelUrls = true;
                break;
            }
            case 2: {
                addChannelIdForChannelUrls = true;
                addLastPlayedForRadioChannels = true;
                break;
            }
            case 5: {
                addEnabledColumnForSchedules = true;
                break;
            }
            default: break;
        }

        // SQLite requires a non-null default when ALTER TABLE adds a NOT NULL column, so existing
        // rows get last_played = 0.
        if (addLastPlayedForRadioChannels) {
            db.execSQL(Strings.join("ALTER", "TABLE",
                    RadioChannels.TABLE_NAME, "ADD", "COLUMN",
                    RadioChannels.COLUMN_LAST_PLAYED, "INTEGER", "NOT", "NULL", "DEFAULT", 0L));
        }

        if (addListenedTimesForRadioChannels) {
            db.execSQL(Strings.join("ALTER", "TABLE",
                    RadioChannels.TABLE_NAME, "ADD", "COLUMN",
                    RadioChannels.COLUMN_LISTENED_TIMES, "INTEGER", "NOT", "NULL", "DEFAULT", 0L));
        }
        // Existing channel_urls rows from versions 1 to 3 receive id = 0 through the default.
        if (addChannelIdForChannelUrls) {
            db.execSQL(Strings.join("ALTER", "TABLE", ChannelUrls.TABLE_NAME,
                    "ADD", "COLUMN", ChannelUrls.COLUMN_ID, "INTEGER", "NOT", "NULL", "DEFAULT", 0L));
        }

        // Only a stored version of 5 takes this branch. Files at 4 or lower create the table
        // freshly below, and their create statement already includes enabled. Existing rows get 1,
        // so they stay enabled after the upgrade.
        if (addEnabledColumnForSchedules) {
            db.execSQL(Strings.join("ALTER", "TABLE", Schedules.TABLE_NAME,
                    "ADD", "COLUMN", Schedules.COLUMN_ENABLED, "INTEGER", "DEFAULT", 1));
        }
        // Files at version 4 or lower have no schedules table yet, so it is created from the
        // Schedules annotations.
        if (oldVersion <= 4) {
            db.execSQL(SimpleContract.buildSqlCreator(Schedules.class, null));
        }

        // Podcasts and episodes are declared since 7, so files below 7 create both. A version 7
        // file needs only the next check: going from 7 to 9 adds listened_times and
        // podcast_episode_app_widgets.
        if (oldVersion < 7) {
            db.execSQL(SimpleContract.buildSqlCreator(Podcasts.class, null));
            db.execSQL(SimpleContract.buildSqlCreator(PodcastEpisodes.class, null));
        }
        // The widget table is declared since 8, so every file at 7 or lower creates it. A version
        // 8 file already has it and skips this.
        if (oldVersion <= 7) {
            db.execSQL(SimpleContract.buildSqlCreator(PodcastEpisodeAppWidgets.class, null));
        }


    }

    /**
     * Regions list case-insensitively by display_name. The row with _id REGION_ID_OF_MOST_LISTENED
     * holds the capped play count written by updateSpecialRegionsSubChannelCount.
     */
    @Table(value = Regions.TABLE_NAME, defaultSortOrder = Regions.COLUMN_DISPLAY_NAME + " COLLATE NOCASE")
    public interface Regions extends BaseTimingTable {

        @Column(type = Column.Type.TEXT)
        String COLUMN_DISPLAY_NAME = "display_name";

        @Column(type = Column.Type.INTEGER, notNull = true, hasDefaultValue = true, defaultValueAsLong = 0)
        String COLUMN_SUB_CHANNEL_COUNT = "sub_channel_count";

        @Column(type = Column.Type.INTEGER, notNull = true, hasDefaultValue = true, defaultValueAsLong = 0)
        String COLUMN_LAST_UPDATE = "last_update";

        String TABLE_NAME = "regions";

        /**
         * The _id matched in updateSpecialRegionsSubChannelCount's WHERE clause. It differs from
         * the -1 default of RadioChannels.region_id.
         */
        long REGION_ID_OF_MOST_LISTENED = -99L;
    }

    @Table(value = Schedules.TABLE_NAME, defaultSortOrder = Schedules.COLUMN_TIME_IN_DAY)
    public static final class Schedules implements BaseTimingTable {

        /**
         * Each day is a distinct bit, so days_in_week can store any set of days in one integer.
         * WHOLE_WEEK evaluates to 127.
         */
        public static final int MONDAY      = 1;
        public static final int TUESDAY     = 2;
        public static final int WEDNESDAY   = 4;
        public static final int THURSDAY    = 8;
        public static final int FRIDAY      = 16;
        public static final int SATURDAY    = 32;
        public static final int SUNDAY      = 64;
        public static final int WHOLE_WEEK = MONDAY | TUESDAY | WEDNESDAY | THURSDAY | FRIDAY | SATURDAY | SUNDAY;

        public static final int[] DAYS_IN_WEEK = new int[]{ MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY };

        /**
         * Built lazily. If two threads race, compareAndSet keeps the first stored map and the
         * loser returns that one. Every caller therefore receives the same shared, mutable
         * instance and must not modify it.
         */
        private static final AtomicReference<SparseIntArray> MAP__SCHEDULE_DAYS__TO__CALENDAR_DAYS = new AtomicReference<>();
        /**
         * Maps each day bit to the java.util.Calendar day constant, for example WEDNESDAY (4) to
         * Calendar.WEDNESDAY.
         */
        public static SparseIntArray getMapScheduleDaysToCalendarDays() {
            SparseIntArray map = MAP__SCHEDULE_DAYS__TO__CALENDAR_DAYS.get();
            if (map != null) {
                return map;
            }

            map = new SparseIntArray();
            map.put(MONDAY, Calendar.MONDAY);
            map.put(TUESDAY, Calendar.TUESDAY);
            map.put(WEDNESDAY, Calendar.WEDNESDAY);
            map.put(THURSDAY, Calendar.THURSDAY);
            map.put(FRIDAY, Calendar.FRIDAY);
            map.put(SATURDAY, Calendar.SATURDAY);
            map.put(SUNDAY, Calendar.SUNDAY);

            return MAP__SCHEDULE_DAYS__TO__CALENDAR_DAYS.compareAndSet(null, map) ? map : MAP__SCHEDULE_DAYS__TO__CALENDAR_DAYS.get();
        }

        /**
         * Reverse lookup, initialised with the same compare-and-set pattern as the map above.
         */
        private static final AtomicReference<SparseIntArray> MAP__CALENDAR_DAYS__TO__SCHEDULE_DAYS = new AtomicReference<>();

        /**
         * Maps Calendar day constants back to day bits, for example Calendar.SUNDAY (1) to SUNDAY
         * (64).
         */
        public static SparseIntArray getMapCalendarDaysToScheduleDays() {
            SparseIntArray map = MAP__CALENDAR_DAYS__TO__SCHEDULE_DAYS.get();
            if (map != null) {
                return map;
            }

            map = new SparseIntArray();
            map.put(Calendar.MONDAY, MONDAY);
            map.put(Calendar.TUESDAY, TUESDAY);
            map.put(Calendar.WEDNESDAY, WEDNESDAY);
            map.put(Calendar.THURSDAY, THURSDAY);
            map.put(Calendar.FRIDAY, FRIDAY);
            map.put(Calendar.SATURDAY, SATURDAY);
            map.put(Calendar.SUNDAY, SUNDAY);

            return MAP__CALENDAR_DAYS__TO__SCHEDULE_DAYS.compareAndSet(null, map) ? map : MAP__CALENDAR_DAYS__TO__SCHEDULE_DAYS.get();
        }

        @Column(type = Column.Type.INTEGER, notNull = true)
        public static final String COLUMN_CHANNEL_ID = "channel_id";

        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_BACKUP_MEDIA_URI = "backup_media_uri";

        @Column(type = Column.Type.INTEGER, notNull = true)
        public static final String COLUMN_TIME_IN_DAY = "time_in_day";

        @Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = 1)
        public static final String COLUMN_ENABLED = "enabled";

        @Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = 0)
        public static final String COLUMN_STOP_AFTER = "stop_after";

        /**
         * The default 0 means no days are selected, so daysInWeekIncludesTodayCalendar returns
         * false for such a row.
         */
        @Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = 0)
        public static final String COLUMN_DAYS_IN_WEEK = "days_in_week";

        public static final String TABLE_NAME = "schedules";

        /**
         * True when today's bit is set in daysInWeek. On a Wednesday, Calendar gives 4, which maps
         * to bit 4. A mask of 5 (Monday|Wednesday) gives 5 & 4 = 4, so the result is true, while a
         * mask of 3 gives 0. All seven Calendar days are mapped, so dayToCheck is never the 0 that
         * SparseIntArray returns for a missing key.
         */
        public static boolean daysInWeekIncludesTodayCalendar(int daysInWeek) {
            int calendarDayToday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            int dayToCheck = getMapCalendarDaysToScheduleDays().get(calendarDayToday);
            return (daysInWeek & dayToCheck) == dayToCheck;
        }
    }

    /**
     * since = 7 lines up with the oldVersion < 7 branch that creates this table during upgrade.
     */
    @Table(value = Podcasts.TABLE_NAME, defaultSortOrder = Podcasts.COLUMN_TITLE + ' ' + "COLLATE NOCASE", since = 7)
    public interface Podcasts extends BaseTimingTable {

        @Column(type = Column.Type.TEXT)
        String COLUMN_TITLE = "title";

        @Column(type = Column.Type.TEXT)
        String COLUMN_IMAGE_URI = "image_uri";

        @Column(type = Column.Type.INTEGER, notNull = true, hasDefaultValue = true, defaultValueAsLong = 0L)
        String COLUMN_LAST_UPDATE = "last_update";

        @Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = 0L)
        String COLUMN_CREATED_AT = "created_at";

        @Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = 0L)
        String COLUMN_UPDATED_AT = "updated_at";

        String TABLE_NAME = "podcasts";
    }

    @Table(value = PodcastEpisodes.TABLE_NAME, defaultSortOrder = PodcastEpisodes.COLUMN_TITLE + ' ' + "COLLATE NOCASE", since = 7)
    public interface PodcastEpisodes extends BaseTable {

        @Column(type = Column.Type.INTEGER, notNull = true)
        String COLUMN_PODCAST_ID = "podcast_id";

        @Column(type = Column.Type.TEXT)
        String COLUMN_TITLE = "title";

        @Column(type = Column.Type.TEXT)
        String COLUMN_URI = "uri";

        @Column(type = Column.Type.TEXT)
        String COLUMN_IMAGE_URI = "image_uri";

        @Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = 0L)
        String COLUMN_PUBLISHED_AT = "published_at";

        @Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = 0L)
        String COLUMN_FAVORITE = "favorite";

        @Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = 0L)
        String COLUMN_LAST_PLAYED = "last_played";

        String TABLE_NAME = "podcast_episodes";
    }

    /**
     * since = 8 lines up with the oldVersion <= 7 branch that creates this table during upgrade.
     */
    @Table(value = PodcastEpisodeAppWidgets.TABLE_NAME, since = 8)
    public interface PodcastEpisodeAppWidgets extends BaseTable {

        /**
         * Declares its own integer primary key column _id.
         */
        @Column(type = Column.Type.INTEGER, primaryKey = true, notNull = true)
        String _ID = "_id";

        @Column(type = Column.Type.INTEGER, notNull = true)
        String COLUMN_EPISODE_ID = "episode_id";

        String TABLE_NAME = "podcast_episode_app_widgets";
    }

    /**
     * channel_id is the key the static helpers filter on for favorites and play counts. region_id
     * defaults to -1, the same default the version 1 upgrade gives existing rows.
     */
    @Table(value = RadioChannels.TABLE_NAME, defaultSortOrder = RadioChannels.DEFAULT_SORT_ORDER)
    public interface RadioChannels extends BaseTimingTable {

        String DEFAULT_SORT_ORDER = RadioChannels.COLUMN_DISPLAY_NAME + " COLLATE NOCASE";

        @Column(type = Column.Type.INTEGER, notNull = true)
        String COLUMN_CHANNEL_ID = "channel_id";

        @Column(type = Column.Type.TEXT)
        String COLUMN_DISPLAY_NAME = "display_name";

        @Column(type = Column.Type.TEXT)
        String COLUMN_LOGO_URI = "logo_uri";

        @Column(type = Column.Type.TEXT)
        String COLUMN_LOCAL_IMAGE_FILE = "local_image_file";

        @Column(type = Column.Type.INTEGER, notNull = true, hasDefaultValue = true, defaultValueAsLong = -1)
        String COLUMN_REGION_ID = "region_id";

        @Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = 0L)
        String COLUMN_CREATED_AT = "created_at";

        @Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = 0L)
        String COLUMN_UPDATED_AT = "updated_at";

        @Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = 0L)
        String COLUMN_LAST_PLAYED = "last_played";

        @Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = 0L)
        String COLUMN_LISTENED_TIMES = "listened_times";

        @Column(type = Column.Type.TEXT)
        String COLUMN_DIAL = "dial";

        @Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = 0L)
        String COLUMN_FAVORITE = "favorite";

        String TABLE_NAME = "radio_channels";
    }

    @Table(value = ChannelUrls.TABLE_NAME)
    public interface ChannelUrls extends BaseTable {

        /**
         * The upgrade from versions 1 to 3 adds this column with DEFAULT 0, so rows carried over
         * from those files hold 0.
         */
        @Column(type = Column.Type.INTEGER, hasDefaultValue = true, notNull = true)
        String COLUMN_ID = "id";

        @Column(type = Column.Type.INTEGER, notNull = true)
        String COLUMN_CHANNEL_ID = "channel_id";

        @Column(type = Column.Type.TEXT, notNull = true)
        String COLUMN_URL = "url";

        @Column(type = Column.Type.INTEGER, notNull = true)
        String COLUMN_ITEM_ORDER = "item_order";

        @Column(type = Column.Type.TEXT)
        String COLUMN_TYPE = "type";

        String TABLE_NAME = "channel_urls";
    }
}
