// Stand-in for the StartApp SDK (com.startapp.android.publish.*), which no registry here serves:
// only the members this app calls. No ad network is reachable here: every load fails as a network
// with no ad to fill answers. See README, "Stand-ins".
package com.startapp.android.publish.ads.nativead;

import android.graphics.Bitmap;
import android.view.View;

/** The assets of one loaded native ad. */
public interface NativeAdDetails {
    Bitmap getImageBitmap();

    String getTitle();

    String getDescription();

    String getImageUrl();

    void registerViewForInteraction(View view);
}
