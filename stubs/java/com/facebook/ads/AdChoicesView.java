// Stand-in for Facebook Audience Network 5.x (com.facebook.ads), which cannot run here: its views need
// the old Android support library (android.support.v7.widget.RecyclerView), which no registry here
// serves; its class files carry no stack map frames, so the JVM refuses them; and its loads bind its
// own IPC service. Only the members this app calls. No ad network is reachable here: every load
// fails as a network with no ad to fill answers. See README, "Stand-ins".
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** The "AdChoices" mark of a native ad. */
public class AdChoicesView extends FrameLayout {

    public AdChoicesView(Context context, NativeAdBase ad, boolean expandable) {
        // Shows nothing, unlike the real AdChoices icon.
        super(context);
    }
}
