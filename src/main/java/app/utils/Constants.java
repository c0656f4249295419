/*
 * Holds shared constant values: file extensions, media format names, MIME types, notification ids,
 * a protocol name, the store listing URL and a text encoding name.
 */
package app.utils;

public final class Constants {
  private Constants() {}

  // File extensions.

  public static final String FILE_EXT_PLS = "pls";

  public static final String FILE_EXT_M3U8 = "m3u8";

  // Media formats.

  public static final String MEDIA_FORMAT_PLS_MIME_TYPE = "audio/x-scpls";

  public static final String MEDIA_FORMAT_HLS = "HLS";

  // MIMEs.

  public static final String MIME_TEXT_PLAIN = "text/plain";

  // Notification ids.

  public static final int NOTIFICATION_ID_PLAYER = 1;

  /**
   * Notification ids differ from one another, so each kind of notification can be posted and
   * cancelled on its own.
   */
  public static final int NOTIFICATION_ID_CHANNEL_UPDATER = 2;

  public static final int NOTIFICATION_ID_ALARM = 4;

  public static final int NOTIFICATION_ID_JOB_SERVICE = 5;

  // Protocols.

  public static final String PROTOCOL_MMS = "mms";

  // URLs.

  public static final String URL_GOOGLE_PLAY_STORE_APP = "https://play.google.com/store/apps/details?id=com.example.app";

  // Text encodings.

  public static final String UTF8 = "UTF-8";

}
