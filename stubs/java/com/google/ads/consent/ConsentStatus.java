// Stand-in for the Google consent library (com.google.android.ads.consent:consent-library 1.0.x),
// which no registry here serves: only the members this app calls. See README, "Stand-ins".
package com.google.ads.consent;

/** The user's answer about ad personalisation; UNKNOWN until the user has answered. */
public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
