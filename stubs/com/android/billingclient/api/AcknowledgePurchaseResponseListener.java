/*
 * Plain stand-in for Google Play Billing, used because that library is not available here.
 * It answers the result of acknowledging a purchase.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
