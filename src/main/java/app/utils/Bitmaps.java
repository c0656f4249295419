/*
 * Helpers that work out how much memory a bitmap uses, and check whether a file decodes to an
 * image without loading its pixels.
 */
package app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

public final class Bitmaps {
  private Bitmaps() {}

  public static int getByteCount(Bitmap bitmap) {
    if (bitmap == null) return 0;
    // On KitKat and later the allocation size is reported, which can exceed the pixel data size
    // when a bitmap's memory is reused.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) return bitmap.getAllocationByteCount();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) return bitmap.getByteCount();
    // Estimate for old releases: a 100x50 ARGB_8888 bitmap gives 100 * 50 * 4 = 20,000 bytes.
    return bitmap.getWidth() * bitmap.getHeight() * getBytesPerPixel(bitmap.getConfig());
  }

  public static int getBytesPerPixel(Bitmap.Config config) {
    if (config == null) return 0;
    switch (config) {
      case ALPHA_8:
        return 1;
      case RGB_565:
      case ARGB_4444:
        return 2;
      case ARGB_8888:
        return 4;
    }
    // Configs not listed above count as 1 byte per pixel.
    return 1;
  }

  public static boolean isValidBitmap(String path) {
    if (TextUtils.isEmpty(path)) return false;
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Only the bounds are decoded; an unreadable or non-image file leaves the width and height not
    // positive, so the method returns false.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);
    return options.outHeight > 0 && options.outWidth > 0;
  }

}
