/*
 * Plain stand-in for Google Play Billing, used because that library is not available here.
 * It answers the end of a billing connection setup and a disconnect.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
