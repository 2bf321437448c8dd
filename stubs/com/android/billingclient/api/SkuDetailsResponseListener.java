/*
 * Plain stand-in for Google Play Billing, used because that library is not available here.
 * It answers the result of a product details query.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
