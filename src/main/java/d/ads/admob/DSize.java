/*
 * Maps ad size choices to AdMob AdSize values. Each constant except ADAPTIVE carries a fixed
 * AdSize. ADAPTIVE carries null and works its size out on every call to adSize, using the default
 * display's width and the device's current orientation, so its result can differ between calls.
 */
package d.ads.admob;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.AdSize;

public enum DSize {
  BANNER(AdSize.BANNER),
  FLUID(AdSize.FLUID),
  FULL_BANNER(AdSize.FULL_BANNER),
  LARGE_BANNER(AdSize.LARGE_BANNER),
  LEADERBOARD(AdSize.LEADERBOARD),
  MEDIUM_RECTANGLE(AdSize.MEDIUM_RECTANGLE),
  SEARCH(AdSize.SEARCH),
  SMART_BANNER(AdSize.SMART_BANNER),
  WIDE_SKYSCRAPER(AdSize.WIDE_SKYSCRAPER),
  /**
   * The null is never returned: adSize handles ADAPTIVE in its own case, and only that case uses
   * the context.
   */
  ADAPTIVE(null);

  private final AdSize adSize;

  public static DSize getDefault() {
    return BANNER;
  }

  DSize(AdSize adSize) {
    this.adSize = adSize;
  }

  public AdSize adSize(Context context) {
    switch (this) {
      // Listing default first does not matter; ADAPTIVE still goes to its own case.
      default:
        return adSize;

      case ADAPTIVE:
        final WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        final Display display = manager.getDefaultDisplay();

        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // The SDK takes the width in density-independent units, so pixels are divided by density;
        // 1080 px at density 2.625 gives 411.43, which the cast truncates to 411.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
            context,
            (int) (metrics.widthPixels / metrics.density)
        );
    }
  }
}
