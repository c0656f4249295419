/*
 * Keeps the locally stored radio regions and their channels in step with either embedded asset
 * JSON files or a web server, and writes the results to RadioChannelsProvider in batches.
 * onStartCommand turns each of the two actions into a foreground task: AllRegionsUpdater downloads
 * the region list, replaces the regions table, removes channels of regions that disappeared and
 * schedules of channels that are gone, and then starts RegionUpdater intents. Each RegionUpdater
 * skips regions refreshed within SERVER_SYNC_MIN_PERIOD, replaces that region's channels (or, for
 * the most-listened region, only refreshes listened counts) and recounts sub_channel_count.
 * allRegionsUpdaterFlag and regionUpdaters are shared by all tasks of the service instance to keep
 * duplicate runs out, and post pending intents are sent only after a successful, uninterrupted
 * run.
 */
package app.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;

import androidx.collection.LongSparseArray;
import androidx.core.app.NotificationCompat;

import app.R;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.utils.AppSettings;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import d.net.Networks;
import d.sp.SimpleContract;
import d.sp.SimpleProvider;
import d.sp.services.CPOExecutor;
import d.sp.utils.CPOBuilder;
import d.sp.utils.Strings;
import d.wls.WakeLockService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class RadioChannelsUpdaterService extends WakeLockService {
	/**
	 * Fully qualified class name used as a prefix for every action and extra key below, so they
	 * cannot collide with keys of other components.
	 */
	private static final String CLASSNAME = RadioChannelsUpdaterService.class.getName();
	/**
	 * Prefix for this class's log messages only.
	 */
	private static final String ID = "01834efb-d13812bb-c3149f9a-03106286.RadioChannelsUpdaterService";
	/**
	 * Id of the notification channel created on API 26 and later and used for the foreground
	 * notification on all versions.
	 */
	private static final String NOTIFICATION_CHANNEL_UUID = "46ac5dac-b668-4881-996d-532fe041b106";

	public static final String ACTION_UPDATE_ALL_REGIONS = CLASSNAME + ".UPDATE_ALL_REGIONS";
	public static final String ACTION_UPDATE_REGION = CLASSNAME + ".UPDATE_REGION";

	/**
	 * When false, a server update proceeds only if Wi-Fi is enabled; it has no effect when the
	 * embedded asset database is used.
	 */
	public static final String EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS = CLASSNAME + ".UPDATE_ON_ALL_AVAILABLE_NETWORKS";
	public static final boolean EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS_DEFAULT_VALUE = true;
	/**
	 * When true, the all-regions task stops before downloading if the regions table already has at
	 * least one row, but still sends the post pending intents.
	 */
	public static final String EXTRA_UPDATE_ONLY_IF_EMPTY = CLASSNAME + ".UPDATE_ONLY_IF_EMPTY";
	/**
	 * Read with a default of -1 by RegionUpdater when the extra is missing.
	 */
	public static final String EXTRA_REGION_ID = CLASSNAME + ".REGION_ID";
	/**
	 * Forces one RegionUpdater per downloaded region, in addition to the resource flag and the
	 * embedded-database case that also do so.
	 */
	public static final String EXTRA_UPDATE_ALL_REGIONS_AT_ONCE = CLASSNAME + ".UPDATE_ALL_REGIONS_AT_ONCE";
	/**
	 * Skips the embedded asset check, so the server is always used.
	 */
	public static final String EXTRA_ALWAYS_UPDATE_FROM_SERVER = CLASSNAME + ".ALWAYS_UPDATE_FROM_SERVER";
	/**
	 * Bypasses the SERVER_SYNC_MIN_PERIOD check in RegionUpdater.
	 */
	public static final String EXTRA_IGNORE_LAST_UPDATE = CLASSNAME + ".IGNORE_LAST_UPDATE";
	public static final boolean EXTRA_IGNORE_LAST_UPDATE_DEFAULT = false;

	/**
	 * Five minutes, that is 300000 ms; a region whose last_update is more recent than this is not
	 * fetched again unless the ignore-last-update extra is set.
	 */
	public static final long SERVER_SYNC_MIN_PERIOD = DateUtils.MINUTE_IN_MILLIS * 5;
	/**
	 * True while an AllRegionsUpdater is running; set with compareAndSet at the start of run() and
	 * cleared in its finally block.
	 */
	private final AtomicBoolean allRegionsUpdaterFlag = new AtomicBoolean();
	/**
	 * Region ids whose RegionUpdater is currently running; a copy-on-write list is used because
	 * several tasks add, remove and check ids without a lock.
	 */
	private final List<Long> regionUpdaters = new CopyOnWriteArrayList<>();

	/**
	 * Qualified with the table name because the count query joins radio_channels with regions.
	 */
	private static final String RADIO_CHANNELS__COLUMN_REGION_ID = "radio_channels.region_id";

// Public static methods

	public static boolean isEnabled(final Context context) {
		// When this resource is false, both updaters still run, but only if the embedded asset
		// database is found.
		return context.getResources().getBoolean(R.bool .service__radio_channels_updater__enabled);
	}

	/**
	 * Each recognised action is wrapped in a task built from the intent and handed to
	 * executeCommand; unknown actions and null intents fall through to the base class.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A sticky restart can deliver a null intent, which carries no action to dispatch on.
		if (intent == null) return super.onStartCommand(intent, flags, startId);

		final String action = intent.getAction();

		if (ACTION_UPDATE_ALL_REGIONS.equals(action)) {
			executeCommand(new AllRegionsUpdater(intent));
		}
		else if (ACTION_UPDATE_REGION.equals(action)) {
			executeCommand(new RegionUpdater(intent));
		}
		else return super.onStartCommand(intent, flags, startId);

		// Sticky so the service is recreated if killed while commands are pending.
		return START_STICKY;
	}

// Private static methods

	private static boolean updateAllRegionsSubChannelCounts(final Context context, final String countFilter, final String updateFilter) {
		// Recounts channels per region with one raw GROUP BY query and writes sub_channel_count
		// for each counted region in one batch, then sets every other region to 0. countFilter is
		// appended with AND to the join condition and updateFilter limits the reset. For example,
		// countFilter "radio_channels.region_id = 5" with no channels in region 5 yields no rows,
		// and the reset "_id NOT IN (<most listened>) AND _id = 5" writes 0 for region 5 only.
		// Returns false on any error.
		final Uri radioChannelsContentUri = SimpleContract
			.getContentUri(context, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class);
		final String countSql = Strings
			.join(	"SELECT", RADIO_CHANNELS__COLUMN_REGION_ID, ',', "COUNT(*)", "AS", "COUNT",
					"FROM", "radio_channels",
					"INNER", "JOIN", "regions",
					"ON", RADIO_CHANNELS__COLUMN_REGION_ID, '=',
					"regions._id",
					TextUtils.isEmpty(countFilter) ? "" : Strings.join("AND", countFilter),
					"GROUP", "BY", RADIO_CHANNELS__COLUMN_REGION_ID);

		// The complete SELECT statement is passed as the selection, with the raw-SQL query
		// parameter set on the URI.
		Cursor cursor = context
			.getContentResolver()
			.query(
				radioChannelsContentUri.buildUpon()
					.appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", SimpleContract.TRUE_AS_STRING)
					.build(),
				null, countSql, null, null);

		try {
			final Uri regionsContentUri = SimpleContract
				.getContentUri(context, RadioChannelsProvider.class, RadioChannelsProvider.Regions.class);
			// ids starts with the most-listened id so the zero reset below never touches that row;
			// it is recounted separately by updateSpecialRegionsSubChannelCount.
			ArrayList<ContentProviderOperation> operations = new ArrayList<>();
			/* -99 is the id of the special "most listened" region */
			final StringBuilder ids = new StringBuilder(Long.toString(RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED));

			if (cursor != null && cursor.moveToFirst()) {
				// Result columns are looked up by name; the grouped column is read as "region_id"
				// and the aggregate through its alias COUNT.
				final int columnRegionId = cursor.getColumnIndex("region_id");
				final int columnChannelCount = cursor.getColumnIndex("COUNT");

				do {
					final long regionId = cursor.getLong(columnRegionId);
					final int channelCount = cursor.getInt(columnChannelCount);

					// Negative region ids are only logged here; they are updated like any other
					// counted region.
					if (regionId < 0) {
						Log.d("RUY::ui8#46-4.5.3", ID + "::updateAllRegionsSubChannelCounts() >> region #" + regionId + ": " + channelCount);
					}

					// ids is never empty at this point, so a comma always precedes the next id.
					if (ids.length() > 0) ids.append(',');

					ids.append(Long.toString(regionId));
					operations.add(
						CPOBuilder.newUpdate(ContentUris.withAppendedId(regionsContentUri, regionId))
							.withValue("sub_channel_count", channelCount)
							.build());
				} while (cursor.moveToNext());
			}

			// Zeroes sub_channel_count for every region not counted above; with counts for regions
			// 3 and 7 the selection reads "_id NOT IN (<most listened>,3,7)", plus "AND" and
			// updateFilter when one is given.
			operations.add(
				CPOBuilder.newUpdate(	regionsContentUri,
									Strings.join(	"_id", "NOT", "IN", '(', ids, ')',
													TextUtils.isEmpty(updateFilter) ? "" : Strings.join("AND", updateFilter)))
					.withValue("sub_channel_count", 0)
					.build());

			// Per-region counts and the zero reset go in one batch, and the special regions are
			// recounted only after it has been applied.
			context.getContentResolver().applyBatch(regionsContentUri.getAuthority(), operations);
			RadioChannelsProvider.updateSpecialRegionsSubChannelCount(context);
		}
		catch (Throwable error) {
			// Any failure, including the batch, is logged and reported as false; the cursor is
			// still closed in finally.
			Log.e("RUY::ui8#46-4.5.3", error.getMessage(), error);
			return false;
		}
		finally {
			if (cursor != null) cursor.close();
		}

		return true;
	}

	/**
	 * Recounts every region, with no extra filter on the count or the reset.
	 */
	private static boolean updateAllRegionsSubChannelCounts(final Context context) {
		return updateAllRegionsSubChannelCounts(context, null, null);
	}

// Nested classes

	private static final class Region {
		/**
		 * Gson target for one element of the regions "data" array; field names must match the JSON
		 * keys, and radios holds the channel count as a string.
		 */
		public long id;
		public String radios;
		public String region_name;
		public String name;
	}

	/**
	 * Gson target for one extra stream of a channel; each becomes a channel_urls row after the
	 * channel's main url.
	 */
	protected static final class Streaming {
		public long stream_id;
		public String type;
		public String url;
	}

	/**
	 * Gson target for one channel; region_id is parsed with Long.parseLong and created_at and
	 * updated_at with the server's date format when stored.
	 */
	private static final class Channel {
		public long id;
		public String name;
		public String region_id;
		public String dial;
		public String url;
		public String type;
		public String logo;
		public String created_at;
		public String updated_at;
		public List<Streaming> streamings;
		public int listened_times;
	}

	/**
	 * Runnable base that shows an ongoing service notification while a task runs; subclasses call
	 * startForeground first and stopForeground in finally. Both updaters pass id 2, so they share
	 * one notification whose text is replaced by whichever task posts last. The large icon bitmap
	 * is decoded on first use and kept until stopForeground recycles it.
	 */
	protected abstract static class ForegroundTask implements Runnable {
		private Bitmap bmpAppIcon;
		private final WakeLockService service;
		private final int notificationId;

		protected ForegroundTask(final WakeLockService service, final int notificationId) {
			super();
			this.service = service;
			this.notificationId = notificationId;
		}

		protected void startForeground(final CharSequence text) {
			// Tapping the notification restarts the main activity task on the channels tab.
			final PendingIntent piOpenApp = new MainActivity.IntentBuilder(service)
				.setShowTab(MainActivity.TAB_CHANNELS)
				.makeRestartTask()
				.buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

			final String title = service.getString(R.string.app_name);

			// Decoded once per task; calling startForeground again reuses the same bitmap.
			if (bmpAppIcon == null) bmpAppIcon = BitmapFactory.decodeResource(service.getResources(), R.mipmap.ic_launcher);
			String channelId = NOTIFICATION_CHANNEL_UUID;
			// Notification channels exist only from API 26; creating a channel with an existing id
			// does not add a second one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				final NotificationChannel channel =
					new NotificationChannel(NOTIFICATION_CHANNEL_UUID, title, NotificationManager.IMPORTANCE_DEFAULT);
				final NotificationManager notificationManager = (NotificationManager)service.getSystemService(NOTIFICATION_SERVICE);
				notificationManager.createNotificationChannel(channel);
				channelId = channel.getId();
			}
			final NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(service, channelId)
					.setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setContentIntent(piOpenApp)
					.setContentTitle(title)
					.setTicker(title)
					.setContentText(text)
					.setAutoCancel(false)
					.setWhen(System.currentTimeMillis())
					.setOngoing(true)
					.setSmallIcon(R.drawable.ic__stat__updater)
					.setLargeIcon(bmpAppIcon);
			service.startForeground(notificationId, notificationBuilder.build());
		}

		protected void stopForeground() {
			// The notification is removed before the bitmap it used is recycled; the field is
			// cleared so a later startForeground decodes a fresh one.
			service.stopForeground(true);
			if (bmpAppIcon != null) {
				bmpAppIcon.recycle();
				bmpAppIcon = null;
			}
		}
	}

// Public classes

	public static class IntentBuilder extends WakeLockService.IntentBuilder {
		/**
		 * Builds the start intents for this service; each setter stores one extra and returns the
		 * builder cast to whatever type the caller expects, so chained calls compile without
		 * casts.
		 */
		private static final Uri DUMMY_URI = new Uri.Builder().authority(CLASSNAME).build();

		/**
		 * Intent for the all-regions task; the network extra defaults to true when not set.
		 */
		public static IntentBuilder newAllRegionsUpdater(final Context context) {
			return new IntentBuilder(context, ACTION_UPDATE_ALL_REGIONS);
		}

		/**
		 * Intent for one region's task; the id ends up in EXTRA_REGION_ID.
		 */
		public static IntentBuilder newRegionUpdater(final Context context, final long regionId) {
			return new IntentBuilder(context, ACTION_UPDATE_REGION).setRegionId(regionId);
		}

		private IntentBuilder(final Context context, final String action) {
			super(context, RadioChannelsUpdaterService.class, action, null);
		}

		public <T extends IntentBuilder> T setUpdateOnAllAvailableNetworks(final boolean flag) {
			getIntent().putExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, flag);
			return (T)this;
		}

		public <T extends IntentBuilder> T setRegionId(final long id) {
			getIntent().putExtra(EXTRA_REGION_ID, id);
			return (T)this;
		}

		public <T extends IntentBuilder> T setUpdateOnlyIfEmpty(final boolean flag) {
			getIntent().putExtra(EXTRA_UPDATE_ONLY_IF_EMPTY, flag);
			return (T)this;
		}

		public <T extends IntentBuilder> T setUpdateAllRegionsAtOnce(final boolean flag) {
			getIntent().putExtra(EXTRA_UPDATE_ALL_REGIONS_AT_ONCE, flag);
			return (T)this;
		}

		public <T extends IntentBuilder> T setAlwaysUpdateFromServer(final boolean flag) {
			getIntent().putExtra(EXTRA_ALWAYS_UPDATE_FROM_SERVER, flag);
			return (T)this;
		}

		public <T extends IntentBuilder> T setIgnoreLastUpdate(final boolean flag) {
			getIntent().putExtra(EXTRA_IGNORE_LAST_UPDATE, flag);
			return (T)this;
		}
	}

// Updater tasks

	protected class AllRegionsUpdater extends ForegroundTask {
		/**
		 * Runs once per ACTION_UPDATE_ALL_REGIONS intent on behalf of the enclosing service, whose
		 * context, assets, resources and shared flags it uses directly.
		 */
		private final String CLASSNAME = AllRegionsUpdater.class.getName();
		private final Intent intent;
		private final RadioWebService.Server server;
		/**
		 * Set in run() before downloadRegions and downloadAllRegionsChannels read it to choose the
		 * asset database.
		 */
		private final AtomicBoolean usingLocalDatabase = new AtomicBoolean(false);
		private final boolean alwaysUpdateFromServer;
		private final boolean ignoreLastUpdate;

		public AllRegionsUpdater(final Intent intent) {
			// Same notification id as RegionUpdater.
			super(RadioChannelsUpdaterService.this, 2);
			this.intent = intent;
			alwaysUpdateFromServer = intent.getBooleanExtra(EXTRA_ALWAYS_UPDATE_FROM_SERVER, false);
			ignoreLastUpdate = intent.getBooleanExtra(EXTRA_IGNORE_LAST_UPDATE, EXTRA_IGNORE_LAST_UPDATE_DEFAULT);
			// The server description is resolved once when the task is created, not when it runs.
			server = RadioWebService.ServerFactory.getServer(getContext());
		}

		public void run() {
			// Only one all-regions run at a time; a second one returns before the try, so its
			// finally does not clear the flag owned by the running task and no post intents are
			// sent.
			if (!allRegionsUpdaterFlag.compareAndSet(false, true)) return;

			List<Region> regions = null;
			boolean atLeastOneRegionDownloadedWithoutErrors = false;

			try {
				// The asset is opened and closed only to prove it exists; with country code "de"
				// the path is "DE/databases/default_radio_database__regions__json". A missing file
				// leaves the server path in use.
				if (!alwaysUpdateFromServer && getResources().getBoolean(R.bool.radio_web_service__use_embedded_databases_if_available)) {
					/* Let's check if we have assets database */
					try {
						getAssets()
							.open(AppSettings.getWebServiceCountryCode(getContext()).toUpperCase(Locale.getDefault()) +
								"/databases/default_radio_database__regions__json")
							.close();
						usingLocalDatabase.set(true);
					}
					catch (Throwable error) {
						usingLocalDatabase.set(false);
						Log.e("RUY::ui8#46-4.5.3", error.getMessage(), error);
					}
				}

				// Returning here still runs finally, but nothing has succeeded, so no post pending
				// intents are sent.
				if (!isEnabled(getContext()) && !usingLocalDatabase.get()) return;

				if (!usingLocalDatabase.get()) {
					// Network checks apply only when the server is used; the asset path needs no
					// connection.
					if (!Networks.isNetworkAvailable(getContext())) return;
	
					if (	!intent.getBooleanExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS_DEFAULT_VALUE)
							&& !Networks.isWifiEnabled(getContext()))
					{
						return;
					}
				}

				// Shown from here on; the finally block removes it on every path below.
				startForeground(getString(R.string.msg__updating_channels));

				// A COUNT(*) projection over regions returns a single row with the number of
				// stored regions.
				if (intent.getBooleanExtra(EXTRA_UPDATE_ONLY_IF_EMPTY, false)) {
					final Cursor cursor = getContentResolver()
						.query(
							SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.Regions.class),
							new String[] { "COUNT(*)" }, null, null, null);

					/* From here on the post pending intents are sent even if the download below fails */
					atLeastOneRegionDownloadedWithoutErrors = true;

					try {
						// Regions already exist, so the post pending intents are sent although
						// nothing was downloaded.
						if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0) {
							/*
							 * Here we already have regions downloaded, so it is don't need to redownload.
							 * Moreover, we send pending intent and exit.
							 */
							return;
						}
					}
					finally {
						if (cursor != null) cursor.close();
					}
				}

				/* Well let's update list of regions and other (common) information... */
				regions = downloadRegions();

				// downloadRegions returns null on any failure; the other steps run in order and
				// each only if the previous one returned true. The most-listened updater is
				// started before any per-region updater.
				if (regions != null && !regions.isEmpty() && updateRegions(regions) && removeUnusedChannels(regions) && removeSchedulesWithInvalidChannels()) {
					IntentBuilder.newRegionUpdater(getContext(), RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED)
						.setAlwaysUpdateFromServer(alwaysUpdateFromServer)
						.setIgnoreLastUpdate(ignoreLastUpdate)
						.start();
					// The result is always true, so a run that got here sends its post pending
					// intents.
					atLeastOneRegionDownloadedWithoutErrors = downloadAllRegionsChannels(regions);
				}
			}
			finally {
				// The notification is removed and the flag cleared before the post pending intents
				// go out, so their receivers may start another all-regions run.
				stopForeground();
				allRegionsUpdaterFlag.compareAndSet(true, false);
				if (atLeastOneRegionDownloadedWithoutErrors && !Thread.currentThread().isInterrupted()) {
					sendPostPendingIntents(intent);
				}
			}
		}

	    /**
	     * This methods open and reads server connection, parse JSON data and put it into simple Java structes
	     *
	     * @return a list of {@link Region} or null if there any error occurred.
	     */
		private List<Region> downloadRegions() {
			// Reads from the embedded asset when one was found, otherwise from the server, either
			// through Api3 or through a plain HTTP request with basic authentication.
			if (usingLocalDatabase.get()) {
				/* In case if application uses assets database */
				try {
					final String path =
						AppSettings.getWebServiceCountryCode(getContext()).toUpperCase(Locale.getDefault()) +
							"/databases/default_radio_database__regions__json";
					Log.i("RUY::ui8#46-4.5.3", ID + "::downloadRegions() >> parsing JSON from: databases/default_radio_database__regions__json");
					return parseJsonStreamOfRegionsAndCloseItWhenDone(getAssets().open(path));
				}
				catch (Throwable error) {
					Log.e("RUY::ui8#46-4.5.3", error.getMessage(), error);
					return null;
				}
			}

			try {
				if (server.useApi3()) {
					Log.d("RUY::ui8#46-4.5.3", ID + "::downloadRegions() >> " + server.getHost() + ":" + server.getPort());
					// The Api3 stream is buffered and closed by the parser.
					return parseJsonStreamOfRegionsAndCloseItWhenDone(new BufferedInputStream(Api3.requestRegions(getContext(), server)));
				}

				// Locale.US keeps the port in ASCII digits; host "h" and port 8080 give the
				// authority "h:8080", followed by the regions path and the country code parameter.
				final String uri = new Uri.Builder()
					.scheme(server.getScheme())
					.encodedAuthority(String.format(Locale.US, "%s:%d", server.getHost(), server.getPort()))
					.encodedPath(server.getUriPathForRegions())
					.appendQueryParameter(server.getParamForCountryCode(), AppSettings.getWebServiceCountryCode(getContext()))
					.build()
					.toString();

				Log.d("RUY::ui8#46-4.5.3", ID + "::downloadRegions() >> " + uri);

				final HttpURLConnection connection = RadioWebService.setupConnection(server, Networks.openHttpConnection(uri));
				// Basic authentication is "username:password" Base64-encoded; NO_WRAP keeps line
				// breaks out of the header value.
				connection.setRequestProperty(
					"Authorization",
					"Basic " + Base64
							.encodeToString(String.format("%s:%s", server.getUsername(), new String(server.getPassword())).getBytes(), Base64.NO_WRAP));

				try {
					connection.connect();
					final int responseCode = connection.getResponseCode();
					// Any status other than 200 yields null, which makes run() skip every database
					// step.
					if (responseCode != HttpURLConnection.HTTP_OK) {
						Log.d("RUY::ui8#46-4.5.3", ID + "::downloadRegions() >> responseCode=" + responseCode);
						return null;
					}

					return parseJsonStreamOfRegionsAndCloseItWhenDone(connection.getInputStream());
				}
				finally {
					// Disconnected after parsing, whether parsing returned or threw.
					connection.disconnect();
				}
			}
			catch (Throwable error) {
				Log.e("RUY::ui8#46-4.5.3", error.getMessage(), error);
			}
			return null;
		}

	    /**
	     * This methods read and parse JSON data and put it into simple Java structes (classes)
	     *
	     * @param inputStream stream to parse; it is closed when done.
	     * @return a list of {@link Region} or null if there any error occurred.
	     */
		private List<Region> parseJsonStreamOfRegionsAndCloseItWhenDone(final InputStream inputStream) throws IOException {
			// Scans the top-level object for the "data" key, skipping other values, and returns as
			// soon as its array is read, so later keys are never read. A missing "data" key or any
			// parse error yields null; the stream is closed on every path.
			try {
				final JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
				try {
					reader.beginObject();
					while (reader.hasNext()) {
						if ("data".equals(reader.nextName())) {
							final List<Region> regions = new ArrayList<>();
							final Gson gson = new Gson();
							// Gson reads one element at a time from the streaming reader, so the
							// whole response is never held as text.
							reader.beginArray();
							while (reader.hasNext()) regions.add(gson.<Region>fromJson(reader, Region.class));
							reader.endArray();
							return regions;
						}
						reader.skipValue();
					}
					reader.endObject();
				}
				finally {
					reader.close();
				}
			}
			catch (Throwable error) {
				Log.e("RUY::ui8#46-4.5.3", error.getMessage(), error);
			}
			finally {
				inputStream.close();
			}
			return null;
		}

	    /**
	     * This methods applies operations to update the regions in the local database.
	     *
	     * @param regions a list of {@link Region}
	     * @return true if the operations were applied or false otherwise.
	     */
		private boolean updateRegions(final List<Region> regions) {
			// Queues one insert-or-replace per downloaded region and a delete of regions absent
			// from the list, applies them as one batch and, on success, records the current time
			// as the last channels update in the settings.
			final Uri uri = SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.Regions.class);
			final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
			final StringBuilder regionIds = new StringBuilder();

			for (final Region region : regions) {
				if (regionIds.length() > 0) regionIds.append(',');
				// Collects every downloaded id for the delete filter.
				regionIds.append(Long.toString(region.id));

				int count;
				try {
					// The count arrives as a string; "12" gives 12, while an empty or unparsable
					// value gives 0.
					count = !TextUtils.isEmpty(region.radios) ? Integer.parseInt(region.radios) : 0;
				}
				catch (Throwable error) {
					Log.e("RUY::ui8#46-4.5.3", error.getMessage(), error);
					count = 0;
				}

				// Non-positive ids are written with raw INSERT OR REPLACE that sets only _id,
				// last_update and sub_channel_count, passed as a URI query parameter.
				if (region.id <= 0) {
					final String sql = Strings.join(
						// INSERT OR REPLACE INTO regions
						//   (	_id,
						//		last_update,
						//		sub_channel_count)
						// VALUES (<id>, 0L, <count>);
						"INSERT", "OR", "REPLACE", "INTO",
						"regions",
						'(',
						"_id",
						',',
						"last_update",
						',',
						"sub_channel_count",
						')',
						"VALUES",
						'(',
						region.id,
						',',
						0L, /* last_update: 0 mean it not updated now */
						',',
						count,
						')',
						';');
					operations.add(
						CPOBuilder.newInsert(
							uri.buildUpon()
								.appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", SimpleContract.TRUE_AS_STRING)
								.appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.raw_sql", sql)
								.build())
							.build());
				}
				else {
					// Positive ids use the provider's replace insert; display_name prefers name,
					// then region_name, then an empty string. last_update 0 means the next
					// RegionUpdater for this region passes the SERVER_SYNC_MIN_PERIOD check.
					operations.add(
						CPOBuilder.newInsert(
							uri.buildUpon()
								.appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.replace", SimpleContract.TRUE_AS_STRING)
								.build())
							.withValue("_id", region.id)
							.withValue("display_name",
								TextUtils.isEmpty(region.name) ? TextUtils.isEmpty(region.region_name) ? new String() : region.region_name : region.name)
							.withValue("last_update", 0L)
							.withValue("sub_channel_count", count)
							.build());
				}
			}

			/* We will remove regions which doesn't exists in server anymore */
			operations.add(
				0,
				CPOBuilder.newDelete(
					uri,
					Strings.join(
						// DELETE FROM regions WHERE _id != -99 AND _id NOT IN (<regionIds>)
						"_id", "!=", RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED, "AND",
						"_id", "NOT", "IN", '(', regionIds, ')'))
					.build());

			/* Now sending all operations to ContentProvider */
			try {
				// The delete was inserted at index 0, so it runs before the inserts; it keeps the
				// most-listened row and every downloaded id, and run() only calls this with a
				// non-empty list, so the IN list is never empty. Results with a uri are counted
				// only for the log line.
				final ContentProviderResult[] results = getContentResolver().applyBatch(uri.getAuthority(), operations);
				int operationCount = 0;
				for (final ContentProviderResult result : results) {
					if (result.uri != null) ++operationCount;
				}
				Log.d("RUY::ui8#46-4.5.3", ID + "::updateRegions() >> " + operationCount + "/" + operations.size());
				AppSettings.setRadioChannelsLastUpdate(getContext(), System.currentTimeMillis());
				return true;
			}
			catch (Throwable error) {
				Log.e("RUY::ui8#46-4.5.3", error.getMessage(), error);
			}
			return false;
		}

	    /**
	     * This methods removes channels of regions which are not in the downloaded list, and their urls.
	     *
	     * @param regions regions downloaded from server.
	     * @return false if there any error occurred, true otherwise.
	     */
		private boolean removeUnusedChannels(final List<Region> regions) {
			/* Query only channels whose region is not in the downloaded list */
			final StringBuilder regionIds = new StringBuilder();
			// Finds stored channels whose region is not among the downloaded ids and hands two
			// batches to CPOExecutor instead of applying them here: one deleting those channel
			// rows, and one deleting their URL rows, passed as a post pending intent of the first.
			// Returns true when nothing matches and false only when an exception is thrown here.
			for (final Region region : regions) {
				if (regionIds.length() > 0) regionIds.append(',');
				regionIds.append(Long.toString(region.id));
			}

			final Uri channelsContentUri = SimpleContract
				.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class);

			{
				final String sql = Strings.join(
					"SELECT", "_id", ',', "channel_id", ',', "local_image_file",
					"FROM", "radio_channels",
					"WHERE", "region_id", "NOT", "IN", '(', regionIds, ')');

				final Cursor cursor = getContentResolver()
					.query(
						channelsContentUri.buildUpon()
							.appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", SimpleContract.TRUE_AS_STRING)
							.build(),
						null, sql, null, null);

				try {
					if (cursor != null && cursor.moveToFirst()) {
						final ArrayList<ContentProviderOperation> operations = CPOBuilder.newOperations();
						final List<String> localImageFiles = new ArrayList<>();
						// Starts as "channel_id IN (" and is closed by the row handling below.
						StringBuilder listOfChannelIds = new StringBuilder(
							Strings.join("channel_id", "IN", '('));

						int columnId = cursor.getColumnIndex("_id");
						int columnUrlsChannelId = cursor.getColumnIndex("channel_id");
						int columnLocalImageFile = cursor.getColumnIndex("local_image_file");

						do {
							final long id = cursor.getLong(columnId);
							final String localImageFile = cursor.getString(columnLocalImageFile);
							operations.add(
								CPOBuilder.newDelete(ContentUris.withAppendedId(channelsContentUri, id))
									.build());

							// The urls are kept under the server's channel_id; ids are closed with ')' on
							// the last row, so the filter reads like "channel_id IN (4,9)".
							listOfChannelIds = listOfChannelIds
								.append(Long.toString(cursor.getLong(columnUrlsChannelId)))
								.append(cursor.isLast() ? ')' : ',');

							// Non-empty local image file names are gathered while the rows are
							// read.
							if (!TextUtils.isEmpty(localImageFile)) localImageFiles.add(localImageFile);
						} while (cursor.moveToNext());

						final Uri channelUrlsContentUri = SimpleContract
							.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.ChannelUrls.class);

						final String authority = channelsContentUri.getAuthority();
						// Each batch gets a random UUID string as its identifier.
						final PendingIntent command = CPOExecutor.IntentBuilder
							.newBatchOperations(getContext(), UUID.randomUUID().toString(), authority)
							.addOperations(
								CPOBuilder.newDelete(channelUrlsContentUri, listOfChannelIds.toString())
									.build())
							.buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

						// The channel-delete batch carries the URL-delete intent as its post
						// pending intent.
						CPOExecutor.IntentBuilder.newBatchOperations(getContext(), UUID.randomUUID().toString(), authority)
							.addOperations(operations)
							.addPostPendingIntents(command)
							.startService();
					}
				}
				catch (Throwable error) {
					Log.e("RUY::ui8#46-4.5.3", error.getMessage(), error);
					return false;
				}
				finally {
					if (cursor != null) cursor.close();
				}
			}
			return true;
		}

	    /**
	     * This methods removes schedules whose channels don't exist anymore.
	     *
	     * @return always true.
	     */
		private boolean removeSchedulesWithInvalidChannels() {
			// Builds "channel_id NOT IN (a,b,...)" from every stored channel and deletes schedules
			// matching it; with no stored channels the filter stays null and no schedule is
			// deleted.
			final Cursor cursor = getContentResolver()
				.query(
					SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class),
					new String[] { "channel_id" }, null, null, null);

			StringBuilder where = null;

			try {
				if (cursor != null && cursor.moveToFirst()) {
					where = new StringBuilder();
					final int channelIdIndex = cursor.getColumnIndex("channel_id");
	
					do {
						final long id = cursor.getLong(channelIdIndex);
						if (where.length() == 0) where.append(Strings.join("channel_id", "NOT", "IN", '('));
						else where.append(',');
						where = where.append(Long.toString(id));
					}
					while (cursor.moveToNext());
	
					where.append(')');
				}
			}
			finally {
				if (cursor != null) cursor.close();
			}

			if (where != null) {
				getContentResolver()
					.delete(
						SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.Schedules.class),
						where.toString(),
						null);
			}
			return true;
		}

	    /**
	     * This methods starts a region updater for each region when the embedded database is used
	     * or when all regions should be updated at once.
	     *
	     * @param regions a list of downloaded regions
	     * @return always true.
	     */
		private boolean downloadAllRegionsChannels(final List<Region> regions) {
			// Starts one RegionUpdater per downloaded region when the asset database is used, the
			// resource flag is set or the intent asks for it; otherwise no region updater is
			// started here. Both branches return true.
			if (usingLocalDatabase.get() ||
				getResources().getBoolean(R.bool.service__radio_channels_updater__download_all_regions_and_their_channels_at_once) ||
				intent.getBooleanExtra(EXTRA_UPDATE_ALL_REGIONS_AT_ONCE, false))
			{
				/* Start one region updater per region */
				for (final Region region : regions) {
					IntentBuilder.newRegionUpdater(getContext(), region.id)
						.setAlwaysUpdateFromServer(alwaysUpdateFromServer)
						.setIgnoreLastUpdate(ignoreLastUpdate)
						.start();
				}
				return true;
			}
			return true;
		}
	}

	/**
	 * Runs once per ACTION_UPDATE_REGION intent for the region id in the intent; the most-listened
	 * id chooses a listened-counts refresh instead of a full channel replacement.
	 */
	protected final class RegionUpdater extends ForegroundTask {
		private static final String ID = "1668c484-80bc82d1-77d00dc0-5ef34726.RegionUpdater";

		private final Intent intent;
		private final RadioWebService.Server server;
		private final AtomicBoolean usingLocalDatabase = new AtomicBoolean(false);
		private final long regionId;
		private final boolean ignoreLastUpdate;

		public RegionUpdater(final Intent intent) {
			super(RadioChannelsUpdaterService.this, 2);
			this.intent = intent;
			// -1 is used when the intent carries no region id.
			regionId = intent.getLongExtra(EXTRA_REGION_ID, -1);
			ignoreLastUpdate = intent.getBooleanExtra(EXTRA_IGNORE_LAST_UPDATE, EXTRA_IGNORE_LAST_UPDATE_DEFAULT);
			server = RadioWebService.ServerFactory.getServer(getContext());
		}

		/**
		 * Skips a region already being updated; that return is before the try, so finally does not
		 * remove the id owned by the running task.
		 */
		@Override
		public void run() {
			if (regionUpdaters.contains(regionId)) return;

			Log.d("RUY::ui8#46-4.5.3", ID + " -> region ID: " + regionId);

			boolean atLeastOneRegionDownloadedWithoutErrors = false;

			try {
				// Added inside the try so finally always removes it again.
				regionUpdaters.add(regionId);

				/* Check if region need to updated */
				final Cursor cursor = getContentResolver()
					.query(
						SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.Regions.class)
							.buildUpon()
							.appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", SimpleContract.TRUE_AS_STRING)
							.build(),
						null,
						Strings.join("SELECT", '*', "FROM", "regions", "WHERE",
							"_id", '=', regionId),
						null,
						null);

				// Returning here still runs finally, which removes the id and the foreground
				// notification.
				if (cursor == null) return;

				final String regionDisplayName;
				final long regionLastUpdate;

				try {
					if (!cursor.moveToFirst()) return;
					// The most-listened region shows a localized label instead of its stored
					// display_name.
					regionDisplayName = regionId == RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED
						? getString(R.string.text__most_listened)
						: cursor.getString(cursor.getColumnIndex("display_name"));
					regionLastUpdate = cursor.getLong(cursor.getColumnIndex("last_update"));
				}
				finally {
					if (cursor != null) cursor.close();
				}

				// With last_update 1000000 and now 1200000 the gap is 200000 ms, below 300000, so
				// the region is skipped; rows written by updateRegions have last_update 0 and
				// always pass.
				if (!ignoreLastUpdate && ((System.currentTimeMillis() - regionLastUpdate) < SERVER_SYNC_MIN_PERIOD)) {
					/* Region was updated recently */
					return;
				}

				// Only the regions asset is checked here; if this region's channels asset is
				// missing, downloadChannels returns null and nothing is written.
				if (!intent.getBooleanExtra(EXTRA_ALWAYS_UPDATE_FROM_SERVER, false) &&
					getResources().getBoolean(R.bool.radio_web_service__use_embedded_databases_if_available))
				{
					/* Let's check if we have assets database */
					try {
						getAssets()
							.open(AppSettings.getWebServiceCountryCode(getContext()).toUpperCase(Locale.getDefault()) +
								"/databases/default_radio_database__regions__json")
							.close();
						usingLocalDatabase.set(true);
					}
					catch (Throwable error) {
						usingLocalDatabase.set(false);
						Log.e("RUY::ui8#46-4.5.3", error.getMessage(), error);
					}
				}

				if (!isEnabled(getContext()) && !usingLocalDatabase.get()) return;

				if (!usingLocalDatabase.get()) {
					if (!Networks.isNetworkAvailable(getContext())) return;
	
					if (	!intent.getBooleanExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS_DEFAULT_VALUE)
							&& !Networks.isWifiEnabled(getContext()))
					{
						return;
					}
				}

				// The notification text names the region being updated.
				startForeground(getString(R.string.pmsg__updating_channels_x, regionDisplayName));

				final List<Channel> channels = downloadChannels();
				// updateChannels returns false for the most-listened region, so only then does
				// updateChannelsListenedTimes do the work; for other regions a failed replacement
				// makes the second call return false too.
				if (updateChannels(channels) || updateChannelsListenedTimes(channels)) {
					/*
					 * Here we are in case if channels for region have updated successful
					 * or at least listened times have updated successfully
					 * So update sub channel count for current region
					 */
					if (regionId == RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED) {
						// The most-listened region only needs the special regions recounted.
						RadioChannelsProvider.updateSpecialRegionsSubChannelCount(getContext());
						atLeastOneRegionDownloadedWithoutErrors = true;
					}
					else {
						// Count only this region's channels, and reset this region to 0 only if it
						// has no channels; for region 5 the filters are "radio_channels.region_id
						// = 5" and "_id = 5".
						atLeastOneRegionDownloadedWithoutErrors = updateAllRegionsSubChannelCounts(
							getContext(),
							/* Count only current region */
							Strings.join(
								RADIO_CHANNELS__COLUMN_REGION_ID,
								'=',
								regionId),
							/* Reset only current region if it has no channels */
							Strings.join(
								"_id",
								'=',
								regionId));
					}
				}
			}
			catch (Throwable error) {
				Log.e("RUY::ui8#46-4.5.3", error.getMessage(), error);
			}
			finally {
				// The notification goes and the region id is released before any post pending
				// intents are sent.
				stopForeground();
				regionUpdaters.remove(regionId);
				if (atLeastOneRegionDownloadedWithoutErrors && !Thread.currentThread().isInterrupted()) {
					sendPostPendingIntents(intent);
				}
			}
		}

	    /**
	     * This methods open and reads server connection, parse JSON data and put it into simple Java structes
	     *
	     * @return a list of {@link Channel} or null if there any error occurred.
	     */
		private List<Channel> downloadChannels() {
			// The asset name embeds the region id; region 5 with country code "de" reads
			// "DE/databases/default_radio_database__region_5__channels__json".
			if (usingLocalDatabase.get()) {
				/* In case if application uses assets database */
				try {
					final String path =
						AppSettings.getWebServiceCountryCode(getContext()).toUpperCase(Locale.getDefault()) +
							"/databases/" +
							String.format("default_radio_database__region_%s__channels__json", regionId);
					Log.i("RUY::ui8#46-4.5.3", ID + "::downloadChannels() >> parsing JSON from: " + path);
					return parseJsonStreamOfChannelsAndCloseItWhenDone(getAssets().open(path));
				}
				catch (Throwable error) {
					Log.e("RUY::ui8#46-4.5.3", error.getMessage(), error);
					return null;
				}
			}

			try {
				if (server.useApi3()) {
					Log.d("RUY::ui8#46-4.5.3", ID + "::downloadChannels() >> " + server.getHost() + ":" + server.getPort() + " -> " + regionId);
					return parseJsonStreamOfChannelsAndCloseItWhenDone(new BufferedInputStream(Api3.requestRegionStations(getContext(), server, regionId)));
				}

				// Same request as for regions, with the region id added as another query
				// parameter.
				final String uri = new Uri.Builder()
					.scheme(server.getScheme())
					.encodedAuthority(String.format(Locale.US, "%s:%d", server.getHost(), server.getPort()))
					.encodedPath(server.getUriPathForRadios())
					.appendQueryParameter(server.getParamForCountryCode(), AppSettings.getWebServiceCountryCode(getContext()))
					.appendQueryParameter(server.getParamForRegionId(), Long.toString(regionId))
					.build()
					.toString();

				Log.d("RUY::ui8#46-4.5.3", ID + "::downloadChannels() >> " + uri);

				final HttpURLConnection connection = RadioWebService.setupConnection(server, Networks.openHttpConnection(uri));
				connection.setRequestProperty(
					"Authorization",
					"Basic " + Base64
							.encodeToString(String.format("%s:%s", server.getUsername(), new String(server.getPassword())).getBytes(), Base64.NO_WRAP));

				try {
					connection.connect();
					final int responseCode = connection.getResponseCode();
					// Any status other than 200 yields null, which makes both update methods
					// return false.
					if (responseCode != HttpURLConnection.HTTP_OK) {
						Log.d("RUY::ui8#46-4.5.3", ID + "::downloadChannels() >> responseCode=" + responseCode);
						return null;
					}

					return parseJsonStreamOfChannelsAndCloseItWhenDone(connection.getInputStream());
				}
				finally {
					connection.disconnect();
				}
			}
			catch (Throwable error) {
				Log.e("RUY::ui8#46-4.5.3", error.getMessage(), error);
			}
			return null;
		}

	    /**
	     * This methods read and parse JSON data and put it into simple Java structes (classes)
	     *
	     * @param inputStream stream to parse; it is closed when done.
	     * @return a list of {@link Channel} or null if there any error occurred.
	     */
		private List<Channel> parseJsonStreamOfChannelsAndCloseItWhenDone(final InputStream inputStream) throws IOException {
			// Accepts the channel array under either "data" or "radio", whichever comes first;
			// other keys are skipped. A missing key or any error yields null, and the stream is
			// closed on every path.
			try {
				final JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
				try {
					reader.beginObject();
					while (reader.hasNext()) {
						final String name = reader.nextName();
						if ("data".equals(name) || "radio".equals(name)) {
							final List<Channel> channels = new ArrayList<>();
							final Gson gson = new Gson();
							// Each element is read straight from the stream into a Channel.
							reader.beginArray();
							while (reader.hasNext()) channels.add(gson.<Channel>fromJson(reader, Channel.class));
							reader.endArray();
							return channels;
						}
						reader.skipValue();
					}
					reader.endObject();
				}
				finally {
					reader.close();
				}
			}
			catch (Throwable error) {
				Log.e("RUY::ui8#46-4.5.3", error.getMessage(), error);
			}
			finally {
				inputStream.close();
			}
			return null;
		}

	    /**
	     * This methods returns favorite channel IDs according for which region it updates.
	     *
	     * @return a list of favorite Channel IDs.
	     */
		private List<Long> getAllFavoriteChannelIds() {
			// Favorites are read before the replacement so the flag survives deleting and
			// reinserting the rows; the most-listened region spans all regions, so it adds no
			// region filter.
			final List<Long> ids = new ArrayList<>();
			final String where = regionId == RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED
				? Strings.join(
					"favorite", '=', 1)
				:
				Strings.join(
					"favorite", '=', 1, "AND",
					"region_id", '=', regionId);

			final Cursor cursor = getContentResolver()
				.query(
					SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class),
					new String[] { "channel_id" },
					where,
					null,
					null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					final int columnChannelId = cursor.getColumnIndex("channel_id");
					do {
						ids.add(cursor.getLong(columnChannelId));
					}
					while (cursor.moveToNext());
				}
			}
			finally {
				if (cursor != null) cursor.close();
			}
			return ids;
		}

	    /**
	     * This methods returns 'last played' IDs according for which region it updates.
	     *
	     * @return a long array of 'last played' channel ID and last played times.
	     */
		private LongSparseArray<Long> getAllLastPlayedChannelIds() {
			// Maps channel_id to last_played for rows with a positive value only; the region
			// filter follows the same rule as for favorites.
			final LongSparseArray<Long> ids = new LongSparseArray<>();
			final String where = regionId == RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED
				? Strings.join(
					"last_played", '>', 0L)
				:
				Strings.join(
					"last_played", '>', 0L, "AND",
					"region_id", '=', regionId);

			final Cursor cursor = getContentResolver()
				.query(
					SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class),
					new String[] { "channel_id", "last_played" },
					where,
					null,
					null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					final int columnChannelId = cursor.getColumnIndex("channel_id");
					final int columnLastPlayed = cursor.getColumnIndex("last_played");
					do {
						ids.put(cursor.getLong(columnChannelId), cursor.getLong(columnLastPlayed));
					}
					while (cursor.moveToNext());
				}
			}
			finally {
				if (cursor != null) cursor.close();
			}
			return ids;
		}

	    /**
	     * This methods applies operations to replace the channels of the region in the local database.
	     *
	     * @param channels a list of {@link Channel}
	     * @return true if the operations were applied or false otherwise.
	     */
		private boolean updateChannels(List<Channel> channels) {
			// The most-listened region never replaces channels, since its rows belong to the real
			// regions. A failed download (null) leaves the region's channels as they were.
			if (regionId == RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED || channels == null) return false;

			// The favorite flags and last-played times are captured first, because the batch below
			// deletes every channel row of the region and inserts fresh ones.
			Log.d("RUY::ui8#46-4.5.3", ID + "::updateChannels() >> " + (channels != null ? channels.size() : -1));

			final List<Long> favoriteChannelIds = getAllFavoriteChannelIds();
			final LongSparseArray<Long> lastPlayedIds = getAllLastPlayedChannelIds();
			final String authority = SimpleProvider.getAuthorities(getContext(), RadioChannelsProvider.class);
			final Uri radioChannelsContentUri = SimpleContract
				.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class);
			final Uri channelUrlsContentUri = SimpleContract
				.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.ChannelUrls.class);
			final ArrayList<ContentProviderOperation> operations = CPOBuilder.newOperations();
			// Each stored channel of the region gets two deletes, its row and its URL rows, queued
			// ahead of every insert in the same batch.
			final Cursor cursor = getContentResolver()
				.query(
					radioChannelsContentUri,
					new String[] { "_id", "channel_id" },
					Strings.join("region_id", '=', regionId),
					null,
					null);

			try {
				if (cursor != null && cursor.moveToFirst()) {
					int columnId = cursor.getColumnIndex("_id");
					int columnChannelId = cursor.getColumnIndex("channel_id");

					do {
						final long id = cursor.getLong(columnId);
						final long channelId = cursor.getLong(columnChannelId);
						operations.add(CPOBuilder.newDelete(ContentUris.withAppendedId(radioChannelsContentUri, id)).build());
						operations.add(
							CPOBuilder.newDelete(channelUrlsContentUri,
													Strings
														.join("channel_id", '=', channelId))
								.build());
					}
					while (cursor.moveToNext());
				}
			}
			finally {
				if (cursor != null) cursor.close();
			}

			// The pattern comes from the server description and is applied in the default locale.
			final DateFormat dateFormat = new SimpleDateFormat(server.getDateFormat());

			if (channels != null) {
				for (final Channel channel : channels) {
					long createdAt;
					long updatedAt;
					try {
						// A channel with an unparsable date is skipped and not reinserted, while
						// its old row is still deleted by the operations above.
						createdAt = dateFormat.parse(channel.created_at).getTime();
						updatedAt = dateFormat.parse(channel.updated_at).getTime();
					}
					catch (Throwable error) {
						Log.e("RUY::ui8#46-4.5.3", error.getMessage(), error);
						continue;
					}

					// Ids are removed once used, so a duplicate channel id later in the list gets
					// favorite 0 and last_played 0.
					boolean isFavorite = favoriteChannelIds.contains(channel.id);

					if (isFavorite) favoriteChannelIds.remove(channel.id);

					// Channels never played get 0.
					final long lastPlayed = lastPlayedIds.get(channel.id, 0L);

					if (lastPlayed > 0) lastPlayedIds.remove(channel.id);

					// Long.parseLong on region_id is not guarded here; a non-numeric value throws
					// out of this method and is logged by run().
					operations.add(
						CPOBuilder.newInsert(radioChannelsContentUri)
							.withValue("channel_id", channel.id)
							.withValue("display_name", channel.name)
							.withValue("dial", channel.dial)
							.withValue("logo_uri", channel.logo)
							.withValue("region_id", Long.parseLong(channel.region_id))
							.withValue("created_at", createdAt)
							.withValue("updated_at", updatedAt)
							.withValue("favorite", isFavorite ? 1 : 0)
							.withValue("last_played", lastPlayed)
							.withValue("listened_times", channel.listened_times)
							.build());
					// The main url takes item_order 0 and the streams continue from 1; without a
					// main url the streams start at 0. A url plus two streams gives orders 0, 1
					// and 2.
					int hasUrl = 0;

					if (!TextUtils.isEmpty(channel.url)) {
						/* Channel Url's special order is 0 */
						operations.add(
							CPOBuilder.newInsert(channelUrlsContentUri)
								.withValue("channel_id", channel.id)
								.withValue("url", channel.url)
								.withValue("type", channel.type)
								.withValue("item_order", 0)
								.build());
						hasUrl = 1;
					}

					if (channel.streamings != null) {
						int index = hasUrl;
						for (final Streaming streaming : channel.streamings) {
							operations.add(
								CPOBuilder.newInsert(channelUrlsContentUri)
									.withValue("channel_id", channel.id)
									.withValue("id", streaming.stream_id)
									.withValue("url", streaming.url)
									.withValue("type", streaming.type)
									.withValue("item_order", index++)
									.build());
						}
					}
				}
			}

			// The region's last_update is written in the same batch as the channel changes.
			operations.add(makeRegionLastUpdateUpdater());

			try {
				getContentResolver().applyBatch(authority, operations);
				AppSettings.setRadioChannelsLastUpdate(getContext(), System.currentTimeMillis());
				return true;
			}
			catch (Throwable error) {
				Log.e("RUY::ui8#46-4.5.3", error.getMessage(), error);
				return false;
			}
		}

	    /**
	     * This methods applies operations for the most listened region: it updates listened times of known channels
	     * and inserts channels which are not stored yet.
	     *
	     * @param channels a list of {@link Channel}
	     * @return true if the operations were applied or false otherwise.
	     */
		private boolean updateChannelsListenedTimes(List<Channel> channels) {
			// Runs only for the most-listened region: resets listened_times of every stored
			// channel to 0, then sets the downloaded counts for known channels and inserts unknown
			// ones. Unlike updateChannels it leaves the last-update time in the settings
			// unchanged.
			if (regionId != RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED || channels == null) return false;

			Log.d("RUY::ui8#46-4.5.3", ID + "::updateChannelsListenedTimes() >> " + (channels != null ? channels.size() : -1));

			final List<Long> channelIds = getAllChannelIds();
			final String authority = SimpleProvider.getAuthorities(getContext(), RadioChannelsProvider.class);
			final Uri radioChannelsContentUri = SimpleContract
				.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class);
			final Uri channelUrlsContentUri = SimpleContract
				.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.ChannelUrls.class);
			// The first operation is an update without selection, so every channel starts at 0 and
			// known channels with a count of 0 simply keep that value.
			final ArrayList<ContentProviderOperation> operations = CPOBuilder.newOperations();

			/* Marks all previous as zero */
			operations.add(
				CPOBuilder.newUpdate(radioChannelsContentUri)
					.withValue("listened_times", 0)
					.build());

			final DateFormat dateFormat = new SimpleDateFormat(server.getDateFormat());

			for (final Channel channel : channels) {
				// Known channels only get their count updated; their other columns are left as
				// stored.
				if (channelIds.contains(channel.id)) {
					if (channel.listened_times > 0) {
						operations.add(
							CPOBuilder.newUpdate(radioChannelsContentUri,
													Strings
														.join("channel_id", '=', channel.id))
								.withValue("listened_times", channel.listened_times)
								.build());
					}
					else continue;
				}
				else {
					long createdAt;
					long updatedAt;
					try {
						createdAt = dateFormat.parse(channel.created_at).getTime();
						updatedAt = dateFormat.parse(channel.updated_at).getTime();
					}
					catch (Throwable error) {
						Log.e("RUY::ui8#46-4.5.3", error.getMessage(), error);
						continue;
					}
					// Unknown channels are inserted under the region_id from the JSON, so they
					// belong to their real region rather than the most-listened one, and start as
					// not favorite.
					operations.add(
						CPOBuilder.newInsert(radioChannelsContentUri)
							.withValue("channel_id", channel.id)
							.withValue("display_name", channel.name)
							.withValue("dial", channel.dial)
							.withValue("logo_uri", channel.logo)
							.withValue("region_id", Long.parseLong(channel.region_id))
							.withValue("created_at", createdAt)
							.withValue("updated_at", updatedAt)
							.withValue("favorite", 0)
							.withValue("last_played", 0L) /* Always 0 */
							.withValue("listened_times", channel.listened_times)
							.build());
					int hasUrl = 0;

					if (!TextUtils.isEmpty(channel.url)) {
						/* Channel Url's special order is 0 */
						operations.add(
							CPOBuilder.newInsert(channelUrlsContentUri)
								.withValue("channel_id", channel.id)
								.withValue("url", channel.url)
								.withValue("type", channel.type)
								.withValue("item_order", 0)
								.build());
						hasUrl = 1;
					}

					if (channel.streamings != null) {
						int index = hasUrl;
						for (final Streaming streaming : channel.streamings) {
							operations.add(
								CPOBuilder.newInsert(channelUrlsContentUri)
									.withValue("channel_id", channel.id)
									.withValue("id", streaming.stream_id)
									.withValue("url", streaming.url)
									.withValue("type", streaming.type)
									.withValue("item_order", index++)
									.build());
						}
					}
				}
			}

			// The region's last_update is set in the same batch.
			operations.add(makeRegionLastUpdateUpdater());

			try {
				getContentResolver().applyBatch(authority, operations);
				return true;
			}
			catch (Throwable error) {
				Log.e("RUY::ui8#46-4.5.3", error.getMessage(), error);
				return false;
			}
		}

	    /**
	     * This methods returns the IDs of all stored channels
	     *
	     * @return a list of channel IDs
	     */
		private List<Long> getAllChannelIds() {
			// Every stored channel id across all regions, used to tell known channels from new
			// ones.
			final List<Long> ids = new ArrayList<>();
			final Cursor cursor = getContentResolver()
				.query(
					SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class),
					new String[] { "channel_id" },
					null,
					null,
					null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					final int columnChannelId = cursor.getColumnIndex("channel_id");
					do {
						ids.add(cursor.getLong(columnChannelId));
					}
					while (cursor.moveToNext());
				}
			}
			finally {
				if (cursor != null) cursor.close();
			}
			return ids;
		}

	    /**
	     * This methods returns ContentProviderOperation to updates local database
	     *
	     * @return {@link ContentProviderOperation}
	     */
		private ContentProviderOperation makeRegionLastUpdateUpdater() {
			// The SQL is passed both as the raw_sql query parameter and as the selection, along
			// with a last_update value; the two timestamps come from separate clock reads taken
			// when the operation is built, before the batch is applied, so they can differ
			// slightly.
			final String sql = Strings.join(
				"UPDATE", "regions",
				"SET", "last_update", '=', System.currentTimeMillis(),
				"WHERE", "_id", '=', regionId);

			return CPOBuilder.newUpdate(
				SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.Regions.class)
					.buildUpon()
					.appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", SimpleContract.TRUE_AS_STRING)
					.appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.raw_sql", sql)
					.build(),
					sql)
				.withValue("last_update", System.currentTimeMillis())
				.build();
		}
	}
}
