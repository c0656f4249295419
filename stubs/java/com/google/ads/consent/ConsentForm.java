// Stand-in for the Google consent library (com.google.android.ads.consent:consent-library 1.0.x),
// which no registry here serves: only the members this app calls. See README, "Stand-ins".
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;

import java.net.URL;

/**
 * The consent form: a dialog that links the privacy policy and offers the options the builder
 * enabled. The user's choice is reported to {@link ConsentFormListener#onConsentFormClosed}.
 */
public final class ConsentForm {

    private final Builder builder;

    private boolean loaded;

    private ConsentForm(Builder builder) {
        this.builder = builder;
    }

    /** The form is built locally, so it is ready at once. */
    public void load() {
        loaded = true;
        // Called before load returns, unlike the library, whose form loads in a web view and
        // answers later.
        builder.listener.onConsentFormLoaded();
    }

    public void show() {
        if (!loaded) {
            builder.listener.onConsentFormError("Consent form is not ready to be displayed.");
            return;
        }
        final AlertDialog.Builder dialog = new AlertDialog.Builder(builder.context)
                .setMessage(Html.fromHtml("Can we use your data to tailor ads for you? <a href=\""
                        + builder.privacyUrl + "\">Privacy policy</a>"))
                .setCancelable(false);
        if (builder.personalized) {
            dialog.setPositiveButton("Yes, personalized ads",
                    (d, which) -> builder.listener.onConsentFormClosed(ConsentStatus.PERSONALIZED, false));
        }
        if (builder.nonPersonalized) {
            dialog.setNegativeButton("No, ads that are less relevant",
                    (d, which) -> builder.listener.onConsentFormClosed(ConsentStatus.NON_PERSONALIZED, false));
        }
        dialog.show();
        builder.listener.onConsentFormOpened();
    }

    public static final class Builder {

        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener = new ConsentFormListener() {
        };
        private boolean personalized;
        private boolean nonPersonalized;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
