package com.belrorio.notificationhistoryplus.util;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

/**
 * Ads consent and ad request helpers
 */
public class AdsHelper {

    public static final String TAG = "AdsHelper";

    public static boolean isPersonalizedAds(ConsentStatus consentStatus) {
        return consentStatus == ConsentStatus.PERSONALIZED;
    }

    /**
     * Store the user's choice in the consent information
     * @param context
     * @param personalized
     */
    public static void setConsentStatus(Context context, boolean personalized) {
        ConsentInformation.getInstance(context).setConsentStatus(
                personalized ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);
    }

    /**
     * Read back the stored consent; UNKNOWN counts as not personalized
     */
    public static boolean isPersonalizedAds(Context context) {
        return isPersonalizedAds(ConsentInformation.getInstance(context).getConsentStatus());
    }

    /**
     * Build an ad request; non-personalized requests carry "npa" = "1" for the AdMob adapter
     * @param personalized
     * @return the ad request
     */
    public static AdRequest getAdRequest(boolean personalized) {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (!personalized) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }
}
