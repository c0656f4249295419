package app.ads;

import android.content.Context;

import app.R;
import app.utils.AppSettings;

import com.google.android.gms.ads.AdRequest;

/**
 * The app's AdMob account: on top of the wrappers' ad unit IDs, whether AdMob is used at all, the
 * publisher ID that the consent form asks about, and ad requests that follow the stored consent.
 */
public final class AdMob extends dla.admob.AdMob {

    private AdMob() {
    }

    public static boolean isSupported(Context context) {
        // AdMob is used only when both the wrapper and this build's resource flag allow it.
        return isSupported() && context.getResources().getBoolean(R.bool.ads__admob__enabled);
    }

    public static String getPublisherId(Context context) {
        return context.getString(R.string.ads__admob__publisher_id);
    }

    public static AdRequest newAdRequest(Context context) {
        // Every AdMob request made here follows the consent status stored in AppSettings.
        return newAdRequest(context, AppSettings.Ads.getAdMobConsentStatus(context));
    }
}
