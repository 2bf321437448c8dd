/*
 * Plain stand-in for the Google Ads consent SDK, used because that library is not available here.
 * It answers the consent status kept in SharedPreferences, and always places the user in the EEA
 * or an unknown location, as there is no location service here.
 */
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {

    private static final String PREFERENCES_FILE = "consent_stand_in";
    private static final String KEY_CONSENT_STATUS = "consent_status";

    private final Context context;

    private ConsentInformation(Context context) {
        this.context = context;
    }

    /**
     * Every instance reads the same preferences file, so a new one is returned each time.
     */
    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    /**
     * Answers the stored status before returning; it never fails.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(getConsentStatus());
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    /**
     * Returns UNKNOWN until a status has been set.
     */
    public ConsentStatus getConsentStatus() {
        String status = getPreferences().getString(KEY_CONSENT_STATUS, ConsentStatus.UNKNOWN.name());
        return ConsentStatus.valueOf(status);
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        getPreferences().edit().putString(KEY_CONSENT_STATUS, consentStatus.name()).apply();
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }
}
