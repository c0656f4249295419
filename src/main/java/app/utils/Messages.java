/*
 * Intent action and extra names, each formed by prefixing a fixed UUID string so the names stay
 * distinct. For example, EXTRA_ID is that UUID followed by ".ID".
 */
package app.utils;

/**
 * String constants.
 * 
 */
public final class Messages {
  private Messages() {}

  private static final String UUID = "a9c2069d-fb12-404c-881f-0242d8f5f4df";

  // Messages.

  public static final String MSG_PLAY_RADIO_CHANNEL = UUID + ".PLAY_RADIO_CHANNEL";

  public static final String MSG_SHOW_FULL_FEATURES_REMINDER = UUID + ".SHOW_FULL_FEATURES_REMINDER";

  public static final String MSG_ALL_FEATURES_ENABLED = UUID + ".ALL_FEATURES_ENABLED";

  // Intent extras.

  public static final String EXTRA_ID = UUID + ".ID";

  public static final String EXTRA_PARENT_ACTIVITY_CURRENT_TAB_INDEX = UUID + ".PARENT_ACTIVITY.CURRENT_TAB_INDEX";

}
