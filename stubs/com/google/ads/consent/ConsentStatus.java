/*
 * Plain stand-in for the Google Ads consent SDK, used because that library is not available here.
 * It answers the possible ads consent states.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
