/*
 * A started service that cannot be bound; it logs its lifecycle and, when the user removes the
 * app's task, stores -1 as the last working radio region id and stops itself.
 */
package app.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.utils.AppSettings;

public final class MonitorService extends Service {
	private static final String ID = "ae39a72d-a42c98ed-5f995c22-af785236.MonitorService";
	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("RUY::ui8#46-4.5.3", ID + "::onCreate()");
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		Log.d("RUY::ui8#46-4.5.3", ID + "::onStartCommand()");
		
		// START_STICKY asks the system to recreate the service if its process is killed.
		return Service.START_STICKY;
	}
	
	
	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
		Log.d("RUY::ui8#46-4.5.3", ID + "::onTaskRemoved()");
		
		AppSettings.setUserLastWorkingRadioRegionId(this, -1L);
		
		stopSelf();
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("RUY::ui8#46-4.5.3", ID + "::onDestroy()");
	}
	

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null refuses every bind request.
		return null;
	}
}
