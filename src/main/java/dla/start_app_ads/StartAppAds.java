/*
 * Static entry points for the StartApp integration. A boolean resource says whether it is enabled.
 * setup initialises the SDK with the app id resource and turns off its automatic interstitial and
 * splash. Consent is forwarded with the current time.
 */
package dla.start_app_ads;

import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

public class StartAppAds {
	
	protected StartAppAds() {
    }
    
    public static boolean isEnabled(final Context context) {
        return context.getResources().getBoolean(R.bool.dl_saa__e296b38e__enabled);
    }

	public static void setup(final Context context) {
		StartAppSDK.init(context, getAppId(context), false);
		StartAppAd.disableAutoInterstitial();
		StartAppAd.disableSplash();
        // Fresco must be initialised before NativeAd inflates its SimpleDraweeView, so setup has
        // to run first.
        Fresco.initialize(context.getApplicationContext());
	}

	public static String getAppId(final Context context) {
		final String id = context.getString(R.string.dl_saa__e296b38e__app_id);
		// An empty id resource becomes null, and that null is what setup passes to the SDK.
		if((id == null) || !(id.length() > 0)) {
			return null;
		}
		return id;
	}
	
	public static void setUserConsent(final Context context, final boolean user_consent) {
		StartAppSDK.setUserConsent(context, "pas", System.currentTimeMillis(), user_consent);
	}
}
