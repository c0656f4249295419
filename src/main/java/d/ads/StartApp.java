/*
 * Patterns for StartApp app and account IDs; both require only digits, so "12345" passes and "12a"
 * fails.
 */
package d.ads;

public class StartApp {
  protected StartApp() {
  }

  ///////////////////////////////////////////////////////////////////////////

  public static final String REGEX_APP_IDS = "^[0-9]+$";

  public static final String REGEX_ACCOUNT_IDS = "^[0-9]+$";
}
