/*
 * Lazily builds one Google Analytics tracker, shares it through a static AtomicReference, and uses
 * it to send screen-view hits titled by the Screen enum. getTracker returns null when analytics is
 * disabled in resources or the tracking id is empty. In that case sendScreenView does nothing.
 */
package app.utils;

import android.content.Context;
import android.text.TextUtils;

import app.R;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.concurrent.atomic.AtomicReference;

public final class GoogleAnalytics {
  private static final String ID = "79e1e09d-dc1f767c-af214a46-3fc7ad34.GoogleAnalytics";
  private GoogleAnalytics() {}

  private static final AtomicReference<Tracker> tracker = new AtomicReference<>();

  public static enum Category {
    USAGE;
  }

  public static enum Screen {
    HOME("Home"),

    APP_WIDGET_SETTINGS("App Widget Settings"),

    RADIO_REGIONS("Radio Regions"),

    RADIO_CHANNELS("Radio Channels"),

    FAVORITE_RADIO_CHANNELS("Favorite Radio Channels"),

    RADIO_CHANNEL_SEARCH("Radio Channel Search"),

    RADIO_PLAYER("Radio Player"),

    NEWS("News");

    public final String title;

    private Screen(String title) {
      this.title = title;
    }
  } // enum Screen

  public static Tracker getTracker(Context context) {
    Tracker tracker = GoogleAnalytics.tracker.get();
    if (tracker != null) return tracker;
    // This is checked only while no tracker is cached. A disabled result is not stored, so later
    // calls check the resources again.
    if (!context.getResources().getBoolean(R.bool.google_analytics__enabled)) return null;
    String trackingId = context.getString(R.string.google_analytics__tracking_id);
    if (TextUtils.isEmpty(trackingId)) return null;
    tracker = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker(trackingId);
    // Two threads may each build a tracker, but only the first one is stored. The other thread
    // returns the stored tracker.
    boolean isSet = GoogleAnalytics.tracker.compareAndSet(null, tracker);
    return isSet ? tracker : GoogleAnalytics.tracker.get();
  }

  public static void sendScreenView(Context context, Screen screen) {
    Tracker tracker = getTracker(context);
    if (tracker == null) return;
    // The screen name is set on the shared tracker before the hit is built, so the hit carries
    // this title.
    tracker.setScreenName(screen.title);
    tracker.send(new HitBuilders.ScreenViewBuilder().build());
  }

}
