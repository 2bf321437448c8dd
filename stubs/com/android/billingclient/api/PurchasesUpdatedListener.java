/*
 * Plain stand-in for Google Play Billing, used because that library is not available here.
 * It answers the result of a purchase flow.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
