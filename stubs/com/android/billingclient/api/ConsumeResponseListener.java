/*
 * Plain stand-in for Google Play Billing, used because that library is not available here.
 * It answers the result of consuming a purchase.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
