package app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import com.google.ads.consent.ConsentStatus;

import d.gi3.Gi3;

/**
 * The app's stored settings, one preference each in a private {@link SharedPreferences} file. Writes are committed at
 * once, so a value is on disk before the call returns.
 */
public final class AppSettings {

    /**
     * The file name; changing it leaves every stored setting behind.
     */
    private static final String PREFERENCES_NAME = "app-settings";

    private AppSettings() {
        super();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The boxed type picks the putter, so a long argument is stored with putLong and an int with
     * putInt. The getter must use the same type or SharedPreferences throws ClassCastException.
     * Any other type is cast to String, and a null goes to putString, which removes the key.
     */
    private static void put(Context context, String key, Object value) {
        final SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else editor.putString(key, (String) value);
        editor.commit();
    }

    /**
     * A read-modify-write; being synchronized keeps two callers in this process from storing the
     * same count.
     */
    private static synchronized int increment(Context context, String key) {
        // An absent key counts as 0, so the first increment returns 1.
        final int value = prefs(context).getInt(key, 0) + 1;
        put(context, key, value);
        return value;
    }

    /**
     * @return the country code of the radio web service, or {@code null} while none is chosen
     */
    public static String getWebServiceCountryCode(Context context) {
        // Stored via put(), so a null country code clears the key and this returns null again.
        return prefs(context).getString("web_service_country_code", null);
    }

    public static void setWebServiceCountryCode(Context context, String countryCode) {
        put(context, "web_service_country_code", countryCode);
    }

    /**
     * @return how many times the main screen has started, 0 before the first
     */
    public static int getAppStartCount(Context context) {
        return prefs(context).getInt("app_start_count", 0);
    }

    /**
     * @return the new count
     */
    public static int incrementAppStartCount(Context context) {
        return increment(context, "app_start_count");
    }

    /**
     * @return the new count
     */
    public static int incrementUserChannelPlayedCount(Context context) {
        return increment(context, "user_channel_played_count");
    }

    /**
     * @return the time of the user's last use of the app, 0 if none was stored
     */
    public static long getUserLastAppUse(Context context) {
        return prefs(context).getLong("user_last_app_use", 0);
    }

    /**
     * Stores now as the user's last use of the app.
     */
    public static void setUserLastAppUseNowAndUpdateReminder(Context context) {
        put(context, "user_last_app_use", System.currentTimeMillis());
    }

    /**
     * @return the id of the channel last playing, -1 if none
     */
    public static long getUserLastPlayingStreamId(Context context) {
        // Read with getLong, matching the long that setUserLastPlayingStreamId stores.
        return prefs(context).getLong("user_last_playing_stream_id", -1);
    }

    public static void setUserLastPlayingStreamId(Context context, long id) {
        put(context, "user_last_playing_stream_id", id);
    }

    public static void setUserLastWorkingRadioRegionId(Context context, long id) {
        put(context, "user_last_working_radio_region_id", id);
    }

    /**
     * @return 0 to sort the channels by name, 1 by the most listened
     */
    public static int getRadioChannelsSortBy(Context context) {
        return prefs(context).getInt("radio_channels_sort_by", 0);
    }

    public static void setRadioChannelsSortBy(Context context, int sortBy) {
        put(context, "radio_channels_sort_by", sortBy);
    }

    public static void setRadioChannelsLastUpdate(Context context, long time) {
        put(context, "radio_channels_last_update", time);
    }

    /**
     * @return {@code true} only while the period that a rewarded video earned runs, see
     * {@link Ads#getNoAdsRewardedVideosEnding}; {@code false} before any and after it ends
     */
    public static boolean areAllFeaturesUnlocked(Context context) {
        // Both must hold, so a stored true flag stops counting once the period ends. For example,
        // an ending of now - 1 returns false.
        return prefs(context).getBoolean("all_features_unlocked", false)
                && Ads.getNoAdsRewardedVideosEnding(context) > System.currentTimeMillis();
    }

    public static void setAllFeaturesUnlocked(Context context, boolean unlocked) {
        put(context, "all_features_unlocked", unlocked);
    }

    public static void setDeviceLastScreenOff(Context context, long time) {
        put(context, "device_last_screen_off", time);
    }

    public static void setWizardShowed(Context context, boolean showed) {
        put(context, "wizard_showed", showed);
    }

    /**
     * Ad settings: the ones the server sends, and the state of the no-ads rewarded videos and of the interstitials.
     */
    public static final class Ads {

        private Ads() {
            super();
        }

        /**
         * @return {@code false} while a no-ads period earned with a rewarded video runs
         */
        public static boolean isEnabled(Context context) {
            // An ending at or before now means ads show; with the default 0 they show until a
            // period is stored. An ending of now + 3,600,000 keeps them off for an hour.
            return getNoAdsRewardedVideosEnding(context) <= System.currentTimeMillis();
        }

        public static boolean isPopupNativeEnabled(Context context) {
            return prefs(context).getBoolean("ads.popup_native_enabled", false);
        }

        public static void setPopupNativeEnabled(Context context, boolean enabled) {
            put(context, "ads.popup_native_enabled", enabled);
        }

        public static void setInterstitialStartAt(Context context, int startAt) {
            put(context, "ads.interstitial_start_at", startAt);
        }

        public static void setInterstitialFrequency(Context context, int frequency) {
            put(context, "ads.interstitial_frequency", frequency);
        }

        public static boolean isPopupEnabledForBackButtonExit(Context context) {
            return prefs(context).getBoolean("ads.popup_enabled_for_back_button_exit", false);
        }

        public static void setPopupEnabledForBackButtonExit(Context context, boolean enabled) {
            put(context, "ads.popup_enabled_for_back_button_exit", enabled);
        }

        public static void setPopupEnabledForExitMenuItem(Context context, boolean enabled) {
            put(context, "ads.popup_enabled_for_exit_menu_item", enabled);
        }

        public static void setSecondInterstitialAdEnabledOnPlayerScreen(Context context, boolean enabled) {
            put(context, "ads.second_interstitial_enabled_on_player_screen", enabled);
        }

        public static void setSecondInterstitialAdStartAt(Context context, int startAt) {
            put(context, "ads.second_interstitial_start_at", startAt);
        }

        public static void setSecondInterstitialAdFrequency(Context context, int frequency) {
            put(context, "ads.second_interstitial_frequency", frequency);
        }

        public static boolean areNoAdsRewardedVideosEnabled(Context context) {
            return prefs(context).getBoolean("ads.no_ads_rewarded_videos_enabled", false);
        }

        public static void setNoAdsRewardedVideosEnabled(Context context, boolean enabled) {
            put(context, "ads.no_ads_rewarded_videos_enabled", enabled);
        }

        /**
         * @return how long, in milliseconds, a rewarded video keeps the ads away; one hour unless the server said
         */
        public static long getNoAdsRewardedVideosRewardedPeriod(Context context) {
            // 60 * 60 * 1000 = 3,600,000 ms. The 1000L keeps the product a long.
            return prefs(context).getLong("ads.no_ads_rewarded_videos_rewarded_period", 60 * 60 * 1000L);
        }

        public static void setNoAdsRewardedVideosRewardedPeriod(Context context, long period) {
            put(context, "ads.no_ads_rewarded_videos_rewarded_period", period);
        }

        /**
         * @return when the running no-ads period ends, 0 if none runs
         */
        public static long getNoAdsRewardedVideosEnding(Context context) {
            return prefs(context).getLong("ads.no_ads_rewarded_videos_ending", 0);
        }

        public static void setNoAdsRewardedVideosEnding(Context context, long time) {
            put(context, "ads.no_ads_rewarded_videos_ending", time);
        }

        /**
         * @return the user's answer to the AdMob consent form, {@link ConsentStatus#UNKNOWN} until one is stored
         */
        public static ConsentStatus getAdMobConsentStatus(Context context) {
            // Stored as name(), so renaming a ConsentStatus constant makes valueOf throw
            // IllegalArgumentException for a value stored earlier.
            return ConsentStatus.valueOf(prefs(context).getString("ads.admob_consent_status", ConsentStatus.UNKNOWN.name()));
        }

        public static void setAdMobConsentStatus(Context context, ConsentStatus status) {
            put(context, "ads.admob_consent_status", status.name());
        }

        public static long getLastServerSynced(Context context) {
            return prefs(context).getLong("ads.last_server_synced", 0);
        }

        public static void setLastServerSynced(Context context, long time) {
            put(context, "ads.last_server_synced", time);
        }

        /**
         * @return the new count
         */
        public static int incrementInterstitialShownCount(Context context) {
            return increment(context, "ads.interstitial_shown_count");
        }

        public static void setInterstitialLastShown(Context context, long time) {
            put(context, "ads.interstitial_last_shown", time);
        }
    }

    /**
     * The features that a rewarded video enables; each is off until then.
     */
    public static final class Features {

        private Features() {
            super();
        }

        /**
         * Audio effects also count while all features are unlocked, but the other two need their
         * own stored flags.
         */
        public static boolean areAllFeaturesEnabled(Context context) {
            return areAudioEffectsEnabled(context)
                    && prefs(context).getBoolean("features.schedules_enabled", false)
                    && prefs(context).getBoolean("features.news_enabled", false);
        }

        /**
         * @return whether the player applies the audio effects: once enabled here, or while all features are
         * unlocked (the unlock that the audio effects screen asks for)
         */
        public static boolean areAudioEffectsEnabled(Context context) {
            // The stored flag stays true for good, while the unlock part lapses with the rewarded
            // period.
            return prefs(context).getBoolean("features.audio_effects_enabled", false)
                    || areAllFeaturesUnlocked(context);
        }

        public static void setAudioEffectsEnabled(Context context, boolean enabled) {
            put(context, "features.audio_effects_enabled", enabled);
        }

        public static void setSchedulesEnabled(Context context, boolean enabled) {
            put(context, "features.schedules_enabled", enabled);
        }

        public static void setNewsEnabled(Context context, boolean enabled) {
            put(context, "features.news_enabled", enabled);
        }
    }

    /**
     * When each one-time analytics event was sent, 0 until it is.
     */
    public static final class Firebase {

        private Firebase() {
            super();
        }

        public static long getEventUserAddsFavoriteStationLastSent(Context context) {
            // The keys differ in spelling from the method names. Changing a key makes an event
            // read as never sent.
            return prefs(context).getLong("firebase.user_adds_favorite_station", 0);
        }

        public static void setEventUserAddsFavoriteStationLastSent(Context context, long time) {
            put(context, "firebase.user_adds_favorite_station", time);
        }

        public static long getEventUserKeptAppFor3plusDaysLastSent(Context context) {
            return prefs(context).getLong("firebase.user_kept_app_for_3plus_days", 0);
        }

        public static void setEventUserKeptAppFor3plusDaysLastSent(Context context, long time) {
            put(context, "firebase.user_kept_app_for_3plus_days", time);
        }

        public static long getEventUserKeptAppForSevenPlusDaysLastSent(Context context) {
            return prefs(context).getLong("firebase.user_kept_app_for_7plus_days", 0);
        }

        public static void setEventUserKeptAppForSevenPlusDaysLastSent(Context context, long time) {
            put(context, "firebase.user_kept_app_for_7plus_days", time);
        }

        public static long getEventUserListenedToRadioForOnePlusMinutesLastSent(Context context) {
            return prefs(context).getLong("firebase.user_listened_to_radio_for_1plus_minutes", 0);
        }

        public static void setEventUserListenedToRadioForOnePlusMinutesLastSent(Context context, long time) {
            put(context, "firebase.user_listened_to_radio_for_1plus_minutes", time);
        }

        public static long getEventUserListenedToRadioForThreePlusMinutesLastSent(Context context) {
            return prefs(context).getLong("firebase.user_listened_to_radio_for_3plus_minutes", 0);
        }

        public static void setEventUserListenedToRadioForThreePlusMinutesLastSent(Context context, long time) {
            put(context, "firebase.user_listened_to_radio_for_3plus_minutes", time);
        }
    }

    /**
     * Player settings.
     */
    public static final class Player {

        /**
         * The app-internal broadcast that tells a playing player to take the new stream type
         */
        private static final String ACTION_STREAM_TYPE_CHANGED = "e18b3c55-6dd1-4d89-8349-47787b000567.stream_type_changed";

        private Player() {
            super();
        }

        /**
         * @return the audio stream the player plays on, {@link AudioManager#STREAM_MUSIC} unless changed
         */
        public static int getStreamType(Context context) {
            return prefs(context).getInt("player.stream_type", AudioManager.STREAM_MUSIC);
        }

        /**
         * The value is committed before the broadcast, so a receiver that reads getStreamType sees
         * the new stream type.
         */
        public static void setStreamType(Context context, int streamType) {
            put(context, "player.stream_type", streamType);
            Gi3.sendBroadcast(context, ACTION_STREAM_TYPE_CHANGED);
        }
    }
}
