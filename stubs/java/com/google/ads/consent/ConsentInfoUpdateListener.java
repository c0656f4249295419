// Stand-in for the Google consent library (com.google.android.ads.consent:consent-library 1.0.x),
// which no registry here serves: only the members this app calls. See README, "Stand-ins".
package com.google.ads.consent;

/** Answer of {@link ConsentInformation#requestConsentInfoUpdate}. */
public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
