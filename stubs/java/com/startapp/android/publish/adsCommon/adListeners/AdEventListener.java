// Stand-in for the StartApp SDK (com.startapp.android.publish.*), which no registry here serves:
// only the members this app calls. No ad network is reachable here: every load fails as a network
// with no ad to fill answers. See README, "Stand-ins".
package com.startapp.android.publish.adsCommon.adListeners;

import com.startapp.android.publish.adsCommon.Ad;

public interface AdEventListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad);
}
