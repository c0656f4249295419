/*
 * Sends app events through the Facebook App Events logger, but only when the facebook_sdk__enabled
 * resource flag is true. Each event name is prefixed with the stored web-service country code in
 * upper case. Event values are sent on every call. OneTimeEvent values store a "sent" flag in
 * simple settings and skip later calls once the flag is set.
 */
package app.utils;

import android.content.Context;
import android.util.Log;

import app.R;

import com.facebook.appevents.AppEventsLogger;

import d.sp.simplesettings.SimpleSettingsProvider;

import java.util.Locale;

public final class FacebookSdk {
  private static final String ID = "93e3d422-446f440a-e0779baf-968c00b0.FacebookSdk";
  private FacebookSdk() {}

  public static enum Event {
    APP_OPENED_AT_3RD_TIME;

    public void send(Context context) {
      if (!context.getResources().getBoolean(R.bool.facebook_sdk__enabled)) return;

      // Send the event
      switch (this) {
        case APP_OPENED_AT_3RD_TIME:
          // For a stored code "de" this gives "DE_user_opens_app_at_3rd_time". toUpperCase is
          // called on the stored code, so a code must already be stored here.
          String eventNameFull = String.format("%s_user_opens_app_at_3rd_time", AppSettings.getWebServiceCountryCode(context).toUpperCase(Locale.getDefault()));
          Log.d("RUY::ui8#46-4.5.3", ID + " -> sending event: " + eventNameFull);
          AppEventsLogger.newLogger(context).logEvent(eventNameFull);
          break;
      } // switch
    }
  } // enum Event

  public static enum OneTimeEvent {
    USER_LISTENED_TO_RADIO_FOR_ONE_PLUS_MINUTES("user_listened_for_1plus_mins");

    private final String eventName;

    private OneTimeEvent(String eventName) {
      this.eventName = eventName;
    }

    public void send(Context context) {
      if (!context.getResources().getBoolean(R.bool.facebook_sdk__enabled)) return;
      // Check if the event was already sent.
      String eventSettingKey = ID + "." + eventName + ".sent";
      boolean alreadySent = SimpleSettingsProvider.SimpleSettings.getBoolean(context, eventSettingKey, false);
      if (alreadySent) return;
      // Send the event
      String eventNameFull = String.format("%s_%s", AppSettings.getWebServiceCountryCode(context).toUpperCase(Locale.getDefault()),eventName);
      Log.d("RUY::ui8#46-4.5.3", ID + " -> sending event: " + eventNameFull);
      AppEventsLogger appEventsLogger = AppEventsLogger.newLogger(context);
      appEventsLogger.logEvent(eventNameFull);
      // The flag is written only after logEvent returns, so a failure before this point leaves the
      // event to be sent again on a later call.
      SimpleSettingsProvider.SimpleSettings.setValue(context, eventSettingKey, true);
    }
  } // enum OneTimeEvent

}
