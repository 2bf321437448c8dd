/*
 * Plain stand-in for the Google Ads consent SDK, used because that library is not available here.
 * It answers the result of a consent status update.
 */
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {

    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
