/*
 * Caches typefaces loaded from app assets in one static map keyed by asset path, shared by all
 * callers. The map is wrapped in an anonymous AtomicReferenceFieldUpdater whose "object" argument
 * is the asset path. getTypeface then uses get and compareAndSet on that wrapper to look up and
 * install entries.
 */
package app.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class Assets {
  private Assets() {}

  public static final String DIR_DATABASES = "databases";

  /**
   * Field semantics are ignored here: the first argument is a map key, so each asset path is its
   * own slot.
   */
  private static final AtomicReferenceFieldUpdater<String, Typeface> MAP_ASSET_PATHS_TO_TYPEFACES = new AtomicReferenceFieldUpdater<String, Typeface>() {
    private final Map<String, Typeface> mapAssetPathsToTypefaces = new HashMap<>();

    @Override
    public Typeface get(String assetPath) {
      return mapAssetPathsToTypefaces.get(assetPath);
    }

    @Override
    public void set(String assetPath, Typeface newTypeface) {
      mapAssetPathsToTypefaces.put(assetPath, newTypeface);
    }

    @Override
    public void lazySet(String assetPath, Typeface newTypeface) {
      set(assetPath, newTypeface);
    }

    // Comparison is by reference, so an expected value of null succeeds only when the path has no
    // entry yet.
    @Override
    public boolean compareAndSet(String assetPath, Typeface expectedValue, Typeface newTypeface) {
      Typeface currentValue = mapAssetPathsToTypefaces.get(assetPath);
      if (currentValue != expectedValue) return false;
      mapAssetPathsToTypefaces.put(assetPath, newTypeface);
      return true;
    }

    @Override
    public boolean weakCompareAndSet(String assetPath, Typeface expectedValue, Typeface newTypeface) {
      // Delegates to the strong version, so this never fails spuriously.
      return compareAndSet(assetPath, expectedValue, newTypeface);
    }
  };

  /**
   * Gets a typeface from an asset path, caching it.<br/> Cache is static, shared across application.
   * 
   */
  public static Typeface getTypeface(Context context, String assetPath) {
    Typeface typeface = MAP_ASSET_PATHS_TO_TYPEFACES.get(assetPath);
    if (typeface != null) return typeface;
    typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
    // If another typeface was stored for this path after the lookup above, the install fails. The
    // stored instance is returned instead, so callers end up sharing one instance.
    boolean isSet = MAP_ASSET_PATHS_TO_TYPEFACES.compareAndSet(assetPath, null, typeface);
    return isSet ? typeface : MAP_ASSET_PATHS_TO_TYPEFACES.get(assetPath);
  }

}
