package d.sp.services;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import d.sp.Sp;

/**
 * This class has similar behaviour of {@link android.app.IntentService}, but also handles
 * wake locks for the service, so the device unsleeps for short-term tasks.
 * 
 * Note: To set a wake lock, the application must have the {@link android.Manifest.permission#WAKE_LOCK}
 * permission.
 */
public abstract class BaseIntentService extends IntentService {

	private static final String CLASSNAME = BaseIntentService.class.getName();

	public static final String METADATA_SHOULD_USE_WAKE_LOCK = "shouldUseWakeLock";

	private volatile boolean destroyed = false;
	private PowerManager.WakeLock wakeLock;

	/**
	 * Creates a new intent service with the given name.
	 * @param name A name to identify this service in the OS. A good practice is to
	 * simply give it the canonical classname of this class.
	 */
	public BaseIntentService(String name) {
		super(name);
	}

	/**
	 * @return True if this service should use a WakeLock; false otherwise.
	 */
	protected boolean shouldUseWakeLock() {
		// Defaults to true on every path except explicit metadata set to false, including when the
		// service cannot be found in the package.
		try {
			// Do we want a wake lock for this service?
			ComponentName cn = new ComponentName(this, this.getClass());
			ServiceInfo si = getPackageManager().getServiceInfo(
				cn, PackageManager.GET_META_DATA);
			// Get the metadata
			Bundle b = si.metaData;
			// If no metadata was found, keep the default value of 'true'.
			if (b != null)
				return b.getBoolean(METADATA_SHOULD_USE_WAKE_LOCK, true);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("D::SP::0.1.2", e.getMessage(), e);
		}
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		if (Sp.DEBUG)
			Log.d("D::SP::0.1.2", CLASSNAME + "#onCreate()");

		// Reset here so a fresh instance never reports itself destroyed before onDestroy runs.
		this.destroyed = false;

		// Enter a wake lock for this service
		if (this.shouldUseWakeLock() &&
			checkCallingOrSelfPermission(android.Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
			// Only reached when the permission is granted, so acquire cannot fail for lack of
			// WAKE_LOCK.
			PowerManager pm = (PowerManager)this.getSystemService(POWER_SERVICE);
			this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CLASSNAME);
			// Acquired without timeout; the lock is held until onDestroy releases it, covering
			// every queued intent.
			this.wakeLock.acquire();
		}
	}

	@Override
	public void onDestroy() {
		if (Sp.DEBUG)
			Log.d("D::SP::0.1.2", CLASSNAME + "#onDestroy()");

		// Release this service's wake lock
		try {
			// The lock may be null when it was never acquired; errors on release are only logged
			// so the super call still runs.
			if (this.wakeLock != null && this.wakeLock.isHeld())
				this.wakeLock.release();
		} catch (Throwable t) {
			Log.e("D::SP::0.1.2", t.getMessage(), t);
		}

		this.destroyed = true;

		super.onDestroy();
	}

	/**
	 * @return True if the service has been destroyed; false otherwise.
	 */
	protected boolean isDestroyed() {
		return this.destroyed;
	}

}
