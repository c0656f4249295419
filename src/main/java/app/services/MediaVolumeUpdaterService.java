/*
 * Service that raises or lowers the music stream volume by one step when started with one of its
 * two actions, and shows the system volume UI while doing so. IntentBuilder produces the start
 * intents and gives each action its own data URI under a fixed authority. Any other intent,
 * including a null one, is passed unchanged to the WakeLockService handling.
 */
package app.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import d.wls.WakeLockService;

public class MediaVolumeUpdaterService extends WakeLockService {
	
	private static final String
		CLASSNAME = MediaVolumeUpdaterService.class.getName()
	;
	
	public static final String
		ACTION_ADJUST_MEDIA_VOLUME_UP = CLASSNAME + ".ADJUST_MEDIA_VOLUME_UP"
		, ACTION_ADJUST_MEDIA_VOLUME_DOWN = CLASSNAME + ".ADJUST_MEDIA_VOLUME_DOWN";
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		
		final String action = intent.getAction();
		
		// Only the two volume actions are handled here; any other action is delegated to the
		// superclass.
		if(!(ACTION_ADJUST_MEDIA_VOLUME_UP.equals(action) || ACTION_ADJUST_MEDIA_VOLUME_DOWN.equals(action))) {
			return super.onStartCommand(intent, flags, startId);
		}
		
		// The adjustment is handed to executeCommand, inherited from WakeLockService, instead of
		// running inline; the up action selects ADJUST_RAISE and the down action selects
		// ADJUST_LOWER.
		executeCommand(() -> ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC,
			(ACTION_ADJUST_MEDIA_VOLUME_UP.equals(action))?(AudioManager.ADJUST_RAISE):(AudioManager.ADJUST_LOWER),
			AudioManager.FLAG_SHOW_UI));
		
		// START_NOT_STICKY means the system does not restart the service for this command if its
		// process is killed.
		return Service.START_NOT_STICKY;
	}
	
	@Override
	protected boolean shouldUseWakeLock() {
		return false;
	}
	
	
	
	public static class IntentBuilder extends WakeLockService.IntentBuilder {
		private static final Uri DUMMY_URI;
		
		static {
			DUMMY_URI = new Uri.Builder()
				.authority("radio.Ghana.gratis")
				.appendPath(CLASSNAME)
				.build();
		}
		
		public static IntentBuilder newMediaVolumeRaiser(Context context) {
			// The resulting URI path is the class name followed by the action constant, so the
			// raise and lower intents differ in data as well as in action.
			return new IntentBuilder(context, ACTION_ADJUST_MEDIA_VOLUME_UP,
				DUMMY_URI.buildUpon()
				.appendPath(ACTION_ADJUST_MEDIA_VOLUME_UP)
				.build());
		}
		
		public static IntentBuilder newMediaVolumeLower(Context context) {
			return new IntentBuilder(context, ACTION_ADJUST_MEDIA_VOLUME_DOWN,
				DUMMY_URI.buildUpon()
				.appendPath(ACTION_ADJUST_MEDIA_VOLUME_DOWN)
				.build());
		}
		
		
		private IntentBuilder(Context context, String action, Uri uri) {
			super(context, MediaVolumeUpdaterService.class, action, uri);
		}
	}
}
