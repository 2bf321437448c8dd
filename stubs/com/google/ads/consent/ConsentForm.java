/*
 * Plain stand-in for the Google Ads consent SDK, used because that library is not available here.
 * It answers a consent form shown as a plain AlertDialog listing the options the builder enabled.
 * The form itself stores nothing; the caller decides what to keep.
 */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {

    private final Context context;
    private final ConsentFormListener listener;
    private final boolean personalizedAdsOption;
    private final boolean nonPersonalizedAdsOption;
    private final boolean adFreeOption;

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener;
        private boolean personalizedAdsOption;
        private boolean nonPersonalizedAdsOption;
        private boolean adFreeOption;

        /**
         * The privacy policy URL is not shown by this stand-in.
         */
        public Builder(Context context, URL privacyPolicyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedAdsOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedAdsOption = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFreeOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
        personalizedAdsOption = builder.personalizedAdsOption;
        nonPersonalizedAdsOption = builder.nonPersonalizedAdsOption;
        adFreeOption = builder.adFreeOption;
    }

    /**
     * Nothing has to be fetched, so the form is loaded at once.
     */
    public void load() {
        if (listener != null) {
            listener.onConsentFormLoaded();
        }
    }

    /**
     * Shows one entry per enabled option, in the order personalized, non-personalized, ad-free.
     * The ad-free entry closes with (UNKNOWN, true); cancelling closes with the stored status.
     */
    public void show() {
        final List<String> labels = new ArrayList<>();
        final List<ConsentStatus> choices = new ArrayList<>();
        if (personalizedAdsOption) {
            labels.add("Personalized ads");
            choices.add(ConsentStatus.PERSONALIZED);
        }
        if (nonPersonalizedAdsOption) {
            labels.add("Non-personalized ads");
            choices.add(ConsentStatus.NON_PERSONALIZED);
        }
        if (adFreeOption) {
            labels.add("Ad-free");
            choices.add(ConsentStatus.UNKNOWN);
        }

        new AlertDialog.Builder(context)
                .setTitle("Ads consent")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    ConsentStatus choice = choices.get(which);
                    // Only the ad-free entry maps to UNKNOWN
                    boolean userPrefersAdFree = choice == ConsentStatus.UNKNOWN;
                    if (listener != null) {
                        listener.onConsentFormClosed(choice, userPrefersAdFree);
                    }
                })
                .setOnCancelListener(dialog -> {
                    if (listener != null) {
                        listener.onConsentFormClosed(ConsentInformation.getInstance(context).getConsentStatus(), false);
                    }
                })
                .show();

        if (listener != null) {
            listener.onConsentFormOpened();
        }
    }
}
