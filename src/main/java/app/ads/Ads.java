package app.ads;

import android.content.Context;

import app.R;

/**
 * What the app's build allows of ads; {@link app.utils.AppSettings.Ads} holds what the server and the
 * user's rewards allow at run time.
 */
public final class Ads {

    private Ads() {
    }

    /**
     * @return {@code true} while at least one ad network is enabled
     */
    public static boolean isSupported(Context context) {
        // A fresh cycle is built only to see whether it is empty; no ad is loaded.
        return AdProvider.loadAll(context).hasNext();
    }

    public static boolean isUserConsentFormEnabled(Context context) {
        // These flags come from resources, so they are fixed per build.
        return context.getResources().getBoolean(R.bool.ads__user_consent_form__enabled);
    }

    /**
     * @return {@code true} to show banners rather than native ads between the items of lists
     */
    public static boolean isUsingNormalBannerInLists(Context context) {
        return context.getResources().getBoolean(R.bool.ads__lists__use_normal_banner);
    }
}
