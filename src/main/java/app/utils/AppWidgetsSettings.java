/*
 * Stores per-widget radio channel ids in a settings provider with its own SQLite file. Each key is
 * built from the widget id, the separator and a fixed name, so every key of one widget starts with
 * "<appWidgetId>.". The delete operation relies on that shared prefix to remove all of a widget's
 * settings in one step.
 */
package app.utils;

import android.content.ContentProviderOperation;
import android.content.Context;

import d.sp.SimpleContract;
import d.sp.simplesettings.SimpleSettingsProvider;
import d.sp.utils.CPOBuilder;
import d.sp.utils.Strings;

/**
 * Stores settings of app widgets.
 * 
 */
public final class AppWidgetsSettings extends SimpleSettingsProvider {

  private static final char KEY_SEPARATOR = '.';

  private static final String KEY_RADIO_CHANNEL_ID = "radio_channel_id";

  private static final Class<? extends SimpleSettingsProvider> CLASS = AppWidgetsSettings.class;

  public static void setRadioChannelId(Context context, int appWidgetId, long radioChannelId) {
    // The key must keep starting with the widget id and the separator, or the LIKE pattern in the
    // delete operation will no longer match it.
    SimpleSettings.setValue(context, CLASS, Strings.joinWith(KEY_SEPARATOR, appWidgetId, KEY_RADIO_CHANNEL_ID),
        radioChannelId);
  }

  public static long getRadioChannelId(Context context, int appWidgetId) {
    // Returns -1 when no channel has been stored for this widget.
    return SimpleSettings.getLong(context, CLASS, Strings.joinWith(KEY_SEPARATOR, appWidgetId, KEY_RADIO_CHANNEL_ID),
        -1L);
  }

  /**
   * Returns a content provider operation intended to delete app widget settings.
   * 
   */
  public static ContentProviderOperation getCpoToDeleteAppWidgetSettings(Context context, int appWidgetId) {
    // For widget 7 the pattern is '7.%', which matches "7.radio_channel_id". Including the
    // separator keeps widget 1 from matching widget 12's keys, since "12." does not start with
    // "1.".
    return CPOBuilder.newDelete(SimpleContract.getContentUri(context, AppWidgetsSettings.class, SimpleSettings.class),
        Strings.join("key", "LIKE", "'" + appWidgetId + "" + KEY_SEPARATOR + "%'"))
        .build();
  }

  @Override
  protected String getDatabaseFileName() {
    return "app-widgets-settings.sqlite";
  }

}
