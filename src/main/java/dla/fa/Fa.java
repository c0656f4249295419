/*
 * Static helpers for the ad SDK integration: a DEBUG switch gating the wrappers' verbose logs, an
 * enabled flag read from resources, and test-device registration. getTestDeviceId hashes the
 * device's ANDROID_ID. addTestDeviceIds compares that hash with the given ids and, on a match,
 * registers with AdSettings a test-device hash kept in SharedPreferences.
 */
package dla.fa;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.ads.AdSettings;

import java.security.MessageDigest;
import java.util.UUID;

public final class Fa
{
	public final static String NAME = "Facebook Ads";
	public final static String CODE_NAME = "facebook-ads";
	public final static String VERSION = "0.17.0";
	public final static String RELEASE_DATE = "April 27th, 2020";
	public final static String ID = "cc5eb6dc-d50173c4-15cd5870-c24d1f25";

	/**
	 * Evaluates to "facebook-ads::9ea547b1::0.17.0".
	 */
	public final static String TAG =
			CODE_NAME + "::" + "9ea547b1" + "::" + VERSION;

	/**
	 * Mutable global; when false the wrappers skip debug logs but still log errors.
	 */
	public static boolean DEBUG = false;


	/*
	Public
	-----------------------------------------------------------------------------------------------|
	*/

	public static boolean isEnabled(Context context)
	{
		return context.getResources().getBoolean(R.bool.dlfa_9ea547b1__enabled);
	}


	public static String getTestDeviceId(Context context)
	{
		try
		{
			String deviceId = Settings.Secure.getString(
					context.getContentResolver(),
					Settings.Secure.ANDROID_ID
			);

			if (deviceId == null)
			{
				return null;
			}

			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(deviceId.getBytes());

			// SHA-256 yields 32 bytes, so 64 hex characters; "%02x" zero-pads and prints a byte
			// such as (byte) -1 as "ff".
			StringBuilder hexString = new StringBuilder(hash.length * 2);

			for (byte b : hash)
			{
				hexString.append(String.format("%02x", b));
			}

			return hexString.toString();
		}
		catch (Throwable t)
		{
			// Any failure, such as a missing digest algorithm, is logged and turned into null.
			Log.e(TAG, t.getMessage(), t);
			return null;
		}
	}

	public static void addTestDeviceIds(Context context, String... deviceIds)
	{
		String testDeviceId = Fa.getTestDeviceId(context);

		if (testDeviceId == null)
		{
			return;
		}

		// Only the first id equal to this device's hash triggers registration; no match or an
		// empty id list does nothing.
		for (String deviceId : deviceIds)
		{
			if (!testDeviceId.equals(deviceId))
			{
				continue;
			}

			SharedPreferences sp = context.getSharedPreferences("FBAdPrefs", Context.MODE_PRIVATE);
			String deviceIdHash = sp.getString("deviceIdHash", null);

			// The stored hash is reused across calls; a random UUID is created and committed
			// synchronously only when the stored value is absent or empty.
			if (TextUtils.isEmpty(deviceIdHash))
			{
				deviceIdHash = UUID.randomUUID().toString();
				sp.edit().putString("deviceIdHash", deviceIdHash).commit();
				AdSettings.addTestDevice(deviceIdHash);
			}
			else
			{
				AdSettings.addTestDevice(deviceIdHash);
			}

			break;
		}
	}


	/*
	Constructor
	-----------------------------------------------------------------------------------------------|
	*/

	private Fa()
	{
	}


}
