/*
 * Keeps up to ten ad views by long key, dropping the least recently used.
 */
package app.adapters;

import android.util.LruCache;

import dla.ads.AdView;

public class AdViewCache extends LruCache<Long, AdView> {

  public static final int SIZE = 10;

  public AdViewCache() {
    super(SIZE);
  }

}

/* EOF */
