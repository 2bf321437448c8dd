/*
 * Plain stand-in for Google Play Billing, used because that library is not available here.
 * It answers the purchase token to consume.
 */
package com.android.billingclient.api;

public class ConsumeParams {

    private final String purchaseToken;

    public static final class Builder {
        private String purchaseToken;

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return new ConsumeParams(purchaseToken);
        }
    }

    private ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    // Read by BillingClient
    String getPurchaseToken() {
        return purchaseToken;
    }
}
