/*
 * Refreshes radio-channel home-screen widgets when started with ACTION_UPDATE_APP_WIDGETS and a
 * list of widget ids. An AppWidgetsUpdater runs as a command: it binds to
 * RadioChannelPlayerService and waits up to five seconds for the connection. For each id it reads
 * the widget's channel row from the provider and fetches the logo through Fresco, then pushes
 * RemoteViews with titles, the now-playing title and click intents. Playback state arrives on
 * binder callbacks into volatile fields that the widget build reads. IntentBuilder puts the widget
 * ids both in an extra and in the data URI.
 */
package app.services;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import app.R;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.utils.AppWidgetsSettings;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import d.res.Ru;
import d.res.intents.ActivityBuilder;
import d.sp.SimpleContract;
import d.sp.utils.Strings;
import d.wls.IWakeLockService;
import d.wls.IWakeLockServiceEventListener;
import d.wls.WakeLockService;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Only ACTION_UPDATE_APP_WIDGETS is handled here; every other start intent, and a null one, goes
 * to the WakeLockService superclass.
 */
public class RadioChannelPlayerAppWidgetsUpdaterService extends WakeLockService
{	private static final String TAG = "RUY::ui8#46-4.5.3";

	private static final String CLASSNAME = RadioChannelPlayerAppWidgetsUpdaterService.class.getName();
	public static final String ACTION_UPDATE_APP_WIDGETS = CLASSNAME + ".UPDATE_APP_WIDGETS";
	public static final String EXTRA_APP_WIDGET_IDS = CLASSNAME + ".APP_WIDGET_IDS";

	private static final String UUID = "_490d8ecc_3372_4d7c_8992_0989ff8d7088";
	/**
	 * Alias for regions.display_name in the joined row, since radio_channels.* already brings a
	 * display_name column that getColumnIndex("display_name") must resolve to the channel's name.
	 */
	private static final String COLUMN_REGION_DISPLAY_NAME = UUID + '_' + "_region_display_name";

	/**
	 * RemoteViews.setInt calls this view method by name, which is how a background resource is set
	 * on a remote view.
	 */
	private static final String METHOD_NAME_SET_BACKGROUND_RESOURCE = "setBackgroundResource";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent == null))
			return super.onStartCommand(intent, flags, startId);

		String action = intent.getAction();
		if (ACTION_UPDATE_APP_WIDGETS.equals(action))
		{
			executeCommand(new AppWidgetsUpdater(intent));
			// START_NOT_STICKY means a killed update is not restarted; a later widget refresh
			// sends a new intent.
			return Service.START_NOT_STICKY;
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected boolean shouldUseWakeLock()
	{
		return false;
	}

	/**
	 * One instance serves one start command and plays two roles: run() executes as the command,
	 * while the ServiceConnection callbacks and listener callbacks arrive on other threads, which
	 * is why the fields they write are volatile.
	 */
	private class AppWidgetsUpdater
		implements Runnable, ServiceConnection
	{	private final Intent intent;
		private volatile IWakeLockService radioChannelPlayerService;
		/**
		 * Stays -1 until the player service reports a state, and updatePlayerState ignores bundles
		 * unless this holds -2.
		 */
		private volatile int radioChannelPlayerServiceState = -1;
		private AppWidgetManager appWidgetManager;
		/**
		 * These fields are written by queryChannelData and read by updateAppWidget for the same
		 * widget id, so the two must run in that order for each id.
		 */
		private long channelId = -1;
		private volatile long playingChannelId = -1;
		private volatile CharSequence radioTitle;
		private volatile RadioState radioState;
		private CharSequence channelDisplayName;
		private Uri channelLogoUri;
		private CharSequence channelRegionName;

		private final IWakeLockServiceEventListener radioChannelPlayerServiceEventListener = new IWakeLockServiceEventListener.Stub()
		{
			@Override
			public void onStateChanged(int newState)
			throws RemoteException
			{
				radioChannelPlayerServiceState = newState;

				switch (newState)
				{
				// On state -2 the current player bundle is pulled at once, so widgets show
				// playback without waiting for a MSG_PLAYER_STATE_CHANGE message.
				case -2:
				{
					Bundle bundleValue;
					bundleValue = radioChannelPlayerService.getBundleValue("PLAYER_STATE");
					updatePlayerState(bundleValue);
					break;
				}
				// State -1 drops the playing channel and title. radioState is left as is, but the
				// play/pause choice also needs playingChannelId to match, so the widget shows
				// play.
				case -1:
				{
					playingChannelId = -1;
					radioTitle = null;
					break;
				}
				}
			}

			@Override
			public void onMessage(Message message)
			throws RemoteException
			{
				switch (message.what)
				{
				case RadioChannelPlayerService.MSG_PLAYER_STATE_CHANGE:
					updatePlayerState(message.getData());
					break;
				}
			}

			private void updatePlayerState(Bundle state)
			{
				// A bundle that arrives while the state is anything but -2 resets the fields. For
				// example, state -1 with a valid bundle still gives playingChannelId -1 and a null
				// title.
				boolean playerAvailable = (state != null) && (radioChannelPlayerServiceState == -2);
				playingChannelId = (playerAvailable ? state.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1) : -1);
				radioTitle = (playerAvailable ? state.getCharSequence(RadioChannelPlayerService.EXTRA_RADIO_TITLE) : null);
				radioState = (playerAvailable ? (RadioState) state.getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE) : null);
			}
		};

		public AppWidgetsUpdater(Intent intent)
		{
			this.intent = intent;
		}

		@Override
		public void run()
		{
			// Binding is asynchronous: onServiceConnected later sets radioChannelPlayerService,
			// which this loop polls every 10 ms.
			bindService(
					new Intent(getContext(), RadioChannelPlayerService.class),
					RadioChannelPlayerAppWidgetsUpdaterService.AppWidgetsUpdater.this, BIND_AUTO_CREATE
			);
			// On timeout or interrupt the widgets are still drawn, with playingChannelId still -1,
			// so no radio title appears and play is offered.
			for (long startServiceConnectionTime = System.currentTimeMillis();;)
			{
				if (radioChannelPlayerService != null)
					break;

				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException ie)
				{
					Log.e(TAG, ie.getMessage(), ie);
					Thread.currentThread().interrupt();
					break;
				}

				// Give up waiting for the connection after five seconds
				if (System.currentTimeMillis() - startServiceConnectionTime >= 5000)
					break;
			}

			try
			{
				// A missing id array returns early, but the finally block still unregisters,
				// unbinds and sends the post intents.
				int[] appWidgetIds = intent.getIntArrayExtra(EXTRA_APP_WIDGET_IDS);
				if (appWidgetIds == null)
					return;

				appWidgetManager = AppWidgetManager.getInstance(getContext());
				for (int appWidgetId : appWidgetIds)
				{
					queryChannelData(appWidgetId);

					updateAppWidget(appWidgetId);

					// An interrupt stops before the remaining ids, and the finally block then
					// skips the post intents.
					if (Thread.currentThread().isInterrupted())
						return;
				}
			}
			finally
			{
				try {
					// A local copy is read once because onServiceDisconnected can null the field
					// between the check and the call.
					final IWakeLockService service = radioChannelPlayerService;
					if (service != null)
						service.unregisterEventListener(radioChannelPlayerServiceEventListener);
					unbindService(RadioChannelPlayerAppWidgetsUpdaterService.AppWidgetsUpdater.this);
				} catch (Throwable e) {
					Log.e(TAG, e.getMessage(), e);
				}

				if (!Thread.currentThread().isInterrupted())
					sendPostPendingIntents(intent);
			}
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder boundService)
		{
			// Setting the field here is what ends the polling loop in run(); listener registration
			// failure is only logged, leaving the player fields at their defaults.
			IWakeLockService service = radioChannelPlayerService = IWakeLockService.Stub.asInterface(boundService);
			try
			{
				service.registerEventListener(radioChannelPlayerServiceEventListener);
			}
			catch (RemoteException e)
			{
				Log.e(TAG, e.getMessage(), e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			radioChannelPlayerService = null;
		}

		private void queryChannelData(int appWidgetId)
		{
			channelId = AppWidgetsSettings.getRadioChannelId(getContext(), appWidgetId);

			ContentResolver contentResolver = getContentResolver();
			final Uri radioChannelsContentUri = SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class)
					.buildUpon()
					.appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", SimpleContract.TRUE_AS_STRING)
					.build();
			// The selection carries the whole raw SQL statement
			Cursor cursor = contentResolver.query(radioChannelsContentUri, null,
					Strings.join(new Object[] {
							"SELECT", "radio_channels.*", ',', "regions.display_name", "AS", COLUMN_REGION_DISPLAY_NAME,
							"FROM", "radio_channels", "INNER", "JOIN", "regions", "ON",
							"radio_channels.channel_id", '=', channelId,
							"AND", "radio_channels.region_id", '=', "regions._id"
					}),
					null, null);
			try
			{
				// No row, whether the channel is missing or its region has no match under the
				// INNER JOIN, clears all three fields so values from the previous widget id are
				// not reused.
				if ((cursor == null) || (!cursor.moveToFirst()))
				{
					channelDisplayName = null;
					channelRegionName = null;
					channelLogoUri = null;
				}
				else
				{
					channelDisplayName = cursor.getString(cursor.getColumnIndex("display_name"));
					channelRegionName = cursor.getString(cursor.getColumnIndex(COLUMN_REGION_DISPLAY_NAME));
					String channelLogoUriString = cursor.getString(cursor.getColumnIndex("logo_uri"));
					// A null or empty logo_uri leaves channelLogoUri null, and updateAppWidget
					// then shows the built-in radio drawable.
					channelLogoUri = (TextUtils.isEmpty(channelLogoUriString) ? null : Uri.parse(channelLogoUriString));
				}
			}
			finally
			{
				if (cursor != null)
					cursor.close();
			}
		}

		private void updateAppWidget(int appWidgetId)
		{
			// Ids no longer bound to a widget provider are skipped without an update.
			AppWidgetProviderInfo appWidgetInfo = AppWidgetManager.getInstance(getContext()).getAppWidgetInfo(appWidgetId);
			if (appWidgetInfo == null)
				return;

			RemoteViews remoteViews = new RemoteViews("radio.Ghana.gratis", R.layout.app_widget__radio_channel_player__4x1);

			// Holds the fetched bitmap so it can be recycled only after updateAppWidget has been
			// handed the views.
			Bitmap channelLogoBackup = null;

			if (channelLogoUri == null)
				remoteViews.setImageViewResource(R.id.image__logo, R.drawable.ic_tabletop_radio);
			else
			{
				try
				{
					// If the fetch times out or fails, the image view keeps whatever the layout
					// defines.
					Bitmap channelLogo = fetchChannelLogo();
					if (channelLogo != null)
					{
						channelLogoBackup = channelLogo;
						remoteViews.setImageViewBitmap(R.id.image__logo, channelLogo);
					}
				}
				catch (Throwable e)
				{
					Log.e(TAG, e.getMessage(), e);
				}
			}

			remoteViews.setTextViewText(R.id.text__title, channelDisplayName);
			remoteViews.setTextViewText(R.id.text__sub_title, channelRegionName);

			// The track title shows only on the widget for the playing channel. For example,
			// widget channel 7 with channel 3 playing gets null text.
			remoteViews.setTextViewText(R.id.text__radio_title, (channelId != playingChannelId ? null : radioTitle));

			ActivityBuilder activityBuilder = new MainActivity.IntentBuilder(getContext())
					.makeRestartTask();
			remoteViews.setOnClickPendingIntent(R.id.root,
					activityBuilder.buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

			MediaVolumeUpdaterService.IntentBuilder mediaVolumeUpdaterIntentBuilder;
			mediaVolumeUpdaterIntentBuilder = MediaVolumeUpdaterService.IntentBuilder.newMediaVolumeRaiser(getContext());
			remoteViews.setOnClickPendingIntent(R.id.image__media_volume_up,
					mediaVolumeUpdaterIntentBuilder.buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
			mediaVolumeUpdaterIntentBuilder = MediaVolumeUpdaterService.IntentBuilder.newMediaVolumeLower(getContext());
			remoteViews.setOnClickPendingIntent(R.id.image__media_volume_down,
					mediaVolumeUpdaterIntentBuilder.buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

			RadioChannelPlayerService.IntentBuilder radioChannelPlayerViewIntentBuilder;
			// Pause is offered only when this widget's channel is playing, buffering or
			// connecting. Any other state, including a null radioState, gets a play intent for
			// this widget's channel.
			if ((playingChannelId == channelId) && ((radioState == RadioState.RADIO_STATE_PLAYING)|| (radioState == RadioState.RADIO_STATE_BUFFERING) || (radioState == RadioState.RADIO_STATE_CONNECTING)))
			{
				radioChannelPlayerViewIntentBuilder = RadioChannelPlayerService.IntentBuilder.newPauser(getContext());
				remoteViews.setOnClickPendingIntent(R.id.image__media_play_pause,
						radioChannelPlayerViewIntentBuilder.buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
				remoteViews.setImageViewResource(R.id.image__media_play_pause, R.drawable.ic__color_action__media_pause__white);
			}
			else
			{
				radioChannelPlayerViewIntentBuilder = RadioChannelPlayerService.IntentBuilder.newChannelPlayer(getContext(), channelId);
				remoteViews.setOnClickPendingIntent(R.id.image__media_play_pause,
						radioChannelPlayerViewIntentBuilder.buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
				remoteViews.setImageViewResource(R.id.image__media_play_pause, R.drawable.ic__color_action__media_play__white);
			}

			// selectableItemBackground is resolved from the theme and applied to the three buttons
			// only on API 11 and above.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				int selectableItemBackgroundResource = Ru.resolveResourceId(getContext(), android.R.attr.selectableItemBackground);

				for (int id : new int[] { R.id.image__media_volume_up, R.id.image__media_volume_down, R.id.image__media_play_pause })
					remoteViews.setInt(id, METHOD_NAME_SET_BACKGROUND_RESOURCE, selectableItemBackgroundResource);
			}

			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

			if (channelLogoBackup != null)
				channelLogoBackup.recycle();
		}

		/**
		 * Turns Fresco's asynchronous decode into a blocking call by polling a done flag. It
		 * returns the copied bitmap, or null on failure, interrupt or a 30-second timeout.
		 */
		private Bitmap fetchChannelLogo()
		{
			if (channelLogoUri == null)
				return null;

			final AtomicBoolean bitmapRequestDone = new AtomicBoolean(false);
			final AtomicReference result = new AtomicReference();

			// Decodes to a square bounded by the app_widget_min_width_1p5_cells dimension on both
			// sides, so large logos are downscaled before they reach RemoteViews.
			ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(channelLogoUri)
					.setResizeOptions(new ResizeOptions(
							getResources().getDimensionPixelSize(R.dimen.app_widget_min_width_1p5_cells),
							getResources().getDimensionPixelSize(R.dimen.app_widget_min_width_1p5_cells)
					))
					.build();
			DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline()
					.fetchDecodedImage(imageRequest, null);
			// CallerThreadExecutor runs the callbacks on whichever thread delivers the result, so
			// the flag and reference are atomic for the polling thread.
			dataSource.subscribe(new BaseBitmapDataSubscriber()
			{
				@Override
				public void onNewResultImpl(Bitmap bitmap)
				{
					// The pipeline's bitmap is valid only during this callback, so a copy is kept;
					// that copy is the one updateAppWidget recycles.
					if (bitmap != null)
						result.set(bitmap.copy(Bitmap.Config.ARGB_8888, false));

					bitmapRequestDone.set(true);
				}

				@Override
				public void onFailureImpl(DataSource dataSource)
				{
					if (dataSource != null)
						dataSource.close();

					bitmapRequestDone.set(true);
				}
			}, CallerThreadExecutor.getInstance());

			long beginTime = System.currentTimeMillis();
			try
			{
				for (;;)
				{
					if (bitmapRequestDone.get())
						return (Bitmap) result.get();

					try
					{
						Thread.sleep(10);
					}
					catch (InterruptedException ie)
					{
						Log.e(TAG, ie.getMessage(), ie);
						Thread.currentThread().interrupt();
						return null;
					}

					if (System.currentTimeMillis() - beginTime < 30000)
						continue;

					return null;
				}
			}
			finally
			{
				// Closing on every exit path, including timeout, releases the pipeline's request
				// and image references.
				dataSource.close();
			}
		}
	}

	public static class IntentBuilder
		extends WakeLockService.IntentBuilder
	{
		/**
		 * Base data URI; each builder extends it with the action path and the widget ids.
		 */
		private static final Uri DUMMY_URI = new Uri.Builder().authority("radio.Ghana.gratis").appendPath(CLASSNAME).build();

		/**
		 * Putting the ids into the data URI makes intents for different id sets differ under
		 * Intent.filterEquals, which ignores extras. PendingIntents built from them therefore do
		 * not replace one another.
		 */
		public static RadioChannelPlayerAppWidgetsUpdaterService.IntentBuilder newAppWidgetsUpdater(Context context, int... appWidgetIds)
		{
			return new RadioChannelPlayerAppWidgetsUpdaterService.IntentBuilder(context, ACTION_UPDATE_APP_WIDGETS,
					DUMMY_URI
							.buildUpon()
							.appendPath(ACTION_UPDATE_APP_WIDGETS)
							.appendQueryParameter(EXTRA_APP_WIDGET_IDS, Strings.joinWith(',', new Object[] { appWidgetIds }))
							.build()
			)
			.setAppWidgetIds(appWidgetIds);
		}

		private IntentBuilder(Context context, String actionToExecute, Uri uri)
		{
			super(context, RadioChannelPlayerAppWidgetsUpdaterService.class, actionToExecute, uri);
		}

		/**
		 * The unchecked cast returns this builder typed for chaining; the id array as stored here
		 * is what run() reads back.
		 */
		@SuppressWarnings("unchecked")
		public <T extends RadioChannelPlayerAppWidgetsUpdaterService.IntentBuilder> T setAppWidgetIds(int... appWidgetIds)
		{
			Intent intent = getIntent();
			intent.putExtra(EXTRA_APP_WIDGET_IDS, appWidgetIds);

			return (T) this;
		}
	}
}
