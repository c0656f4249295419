/*
 * Logs Firebase Analytics events. Event names are prefixed with the stored country code, and a
 * country_code parameter is always added. USER_ADDS_FAVORITE_STATION is skipped once its last-sent
 * timestamp has been stored. OneTimeEvent values are sent unprefixed, without the country
 * parameter, and at most once, tracked by a boolean in simple settings. String values are cut to
 * 100 characters.
 */
package app.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import d.sp.simplesettings.SimpleSettingsProvider;

public final class FirebaseAnalytics {
  /**
   * Both groups of limits hold the same values; only MAX_LEN__STRING_PARAM is read within this
   * class.
   */
  public static final int MAX_LEN__EVENT_NAME = 40;
  public static final int MAX_LEN__PARAM_NAME = 40;
  public static final int MAX_LEN__STRING_PARAM = 100;

  public static final int MAX_EVENT_NAME_LEN = 40;
  public static final int MAX_PARAM_NAME_LEN = 40;
  public static final int MAX_STRING_PARAM_LEN = 100;

  private FirebaseAnalytics() {}

  private static final String ID = "ad3e494c-1f85fe79-7e7f8784-c8775668.FirebaseAnalytics";

  /**
   * Standard Param Keys.
   * 
   */
  public static final String PARAM__COUNTRY_CODE = "country_code";

  /**
   * Standard Param Keys.
   * 
   */
  public static final String PARAM__STATION_NAME = "station_name";

  public static enum Event {
    USER_LISTENED_TO_RADIO_FOR_ONE_PLUS_MINUTES("user_listened_for_1plus_mins"),

    USER_LISTENED_TO_RADIO_FOR_THREE_PLUS_MINUTES("user_listened_for_3plus_mins"),

    USER_ADDS_FAVORITE_STATION("user_adds_favorite_station"),

    USER_SAW_FIFTH_INTERSTITIAL_AD("user_saw_fifth_interstitial_ad"),

    USER_SAW_TENTH_INTERSTITIAL_AD("user_saw_tenth_interstitial_ad"),

    USER_SAW_FIFTEENTH_INTERSTITIAL_AD("user_saw_fifteenth_interstitial_ad"),

    USER_KEPT_APP_FOR_3PLUS_DAYS("user_kept_app_for_3plus_days"),

    USER_KEPT_APP_FOR_7PLUS_DAYS("user_kept_app_for_7plus_days"),

    USER_OPENS_APP_AT_3RD_TIME("user_opens_app_at_3rd_time");

    private final String eventName;

    private Event(String eventName) {
      this.eventName = eventName;
    }

    public void send(Context context, String param, String value) {
      // Check if event has already been sent
      switch (this) {
        case USER_ADDS_FAVORITE_STATION:
          // Any positive stored timestamp counts as already sent, so this event is logged only
          // once while that setting keeps its value.
          if (AppSettings.Firebase.getEventUserAddsFavoriteStationLastSent(context) > 0) return;
          break;
default:
          break;
      } // switch

      // make sure value doesn't exceed max len
      if (value != null && value.length() > MAX_LEN__STRING_PARAM) value = value.substring(0, MAX_LEN__STRING_PARAM);

      Bundle bundle = new Bundle();
      bundle.putString(PARAM__COUNTRY_CODE, AppSettings.getWebServiceCountryCode(context));
      // The extra parameter is added only when both name and value are non-null; the country code
      // parameter is added regardless.
      if (param != null && value != null) bundle.putString(param, value);
      com.google.firebase.analytics.FirebaseAnalytics firebaseAnalytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(context);
      Event event = Event.USER_LISTENED_TO_RADIO_FOR_ONE_PLUS_MINUTES;
      // With a stored code "de" this gives "de_user_adds_favorite_station"; unlike the Facebook
      // events, the code is not upper-cased.
      String eventFull = prefixEventName(context, eventName);
      Log.d("RUY::ui8#46-4.5.3", ID + " -> sending event: " + eventFull);
      firebaseAnalytics.logEvent(eventFull, bundle);
      // save some settings
      switch (this) {
        case USER_ADDS_FAVORITE_STATION:
         // The timestamp is recorded after logging, which is what the check at the top of this
         // method reads.
         AppSettings.Firebase.setEventUserAddsFavoriteStationLastSent(context, System.currentTimeMillis());
          break;
default:
          break;
      } // switch
    }
  } // enum Event

  public static enum OneTimeEvent {
    USER_WATCHED_1ST_REWARDED_VIDEO_AD("user_watched_1st_rewarded_video_ad");

    private final String eventName;

    private OneTimeEvent(String eventName) {
      this.eventName = eventName;
    }

    public void send(Context context) {
      sendWithData(context, null, null);
    }

    /**
     * The flag key joins the class ID and the event name. A call without both a parameter name and
     * a value logs the event with a null bundle.
     */
    public void sendWithData(Context context, String param, String value) {
      // Check if the event was already sent.
      String settingKey = ID + "." + eventName + ".sent";
      boolean alreadySent = SimpleSettingsProvider.SimpleSettings.getBoolean(context, settingKey, false);
      if (alreadySent) return;

      Bundle bundle = null;
      if (param != null && value != null) {
        bundle = new Bundle();
        // Math.min leaves values of 100 characters or fewer whole.
        bundle.putString(param, value.substring(0, Math.min(value.length(), MAX_LEN__STRING_PARAM)));
      }
      com.google.firebase.analytics.FirebaseAnalytics firebaseAnalytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(context);
      Log.d("RUY::ui8#46-4.5.3", ID + " -> sending event: " + eventName);
      firebaseAnalytics.logEvent(eventName, bundle);
      // save some settings
      SimpleSettingsProvider.SimpleSettings.setValue(context, settingKey, true);
    }
  } // enum OneTimeEvent

  private static String prefixEventName(Context context, String eventName) {
    // Joins the stored country code and the event name with an underscore.
    return String.format("%s_%s", AppSettings.getWebServiceCountryCode(context), eventName);
  }

}
