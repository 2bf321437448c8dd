/*
 * Plain stand-in for Google Play Billing, used because that library is not available here.
 * It answers the SKU, state, token and acknowledged flag of one owned purchase.
 */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private final String sku;
    private final int purchaseState;
    private final String purchaseToken;
    private boolean acknowledged;

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    /**
     * The owned purchases answered by BillingClient.queryPurchases.
     */
    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    public Purchase(String sku, int purchaseState, String purchaseToken) {
        this.sku = sku;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    // Set by BillingClient.acknowledgePurchase
    void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }
}
