// Stand-in for the Google consent library (com.google.android.ads.consent:consent-library 1.0.x),
// which no registry here serves: only the members this app calls. See README, "Stand-ins".
package com.google.ads.consent;

/** Events of a {@link ConsentForm}; every callback does nothing unless overridden. */
public abstract class ConsentFormListener {
    public void onConsentFormLoaded() {
    }

    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String reason) {
    }
}
