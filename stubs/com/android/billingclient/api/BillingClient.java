/*
 * Plain stand-in for Google Play Billing, used because that library is not available here.
 * It answers connections and product details with OK, reports the owned purchases kept in a
 * static list (empty unless a test adds one), and answers every purchase flow as unpaid.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /**
     * Owned purchases shared by every client. Only tests fill it, through addOwnedPurchase.
     */
    private static final List<Purchase> OWNED_PURCHASES = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    /**
     * True between an OK startConnection and endConnection.
     */
    private boolean ready;

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Test hook: adds a purchase that queryPurchases will report as owned.
     */
    public static void addOwnedPurchase(Purchase purchase) {
        OWNED_PURCHASES.add(purchase);
    }

    /**
     * Test hook: forgets every owned purchase.
     */
    public static void clearOwnedPurchases() {
        OWNED_PURCHASES.clear();
    }

    /**
     * The connection always succeeds, and the listener is called before this returns.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Answers OK with one SkuDetails per asked SKU, each with a fixed price.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> skuDetailsList = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            skuDetailsList.add(new SkuDetails(sku, "US$ 2.99"));
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), skuDetailsList);
    }

    /**
     * Returns a copy of the owned purchases.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(OWNED_PURCHASES));
    }

    /**
     * Nothing can be paid here: the flow answers BILLING_UNAVAILABLE, both to the caller and to
     * the purchases listener (with a null list), and no purchase is added.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
        if (purchasesUpdatedListener != null) {
            purchasesUpdatedListener.onPurchasesUpdated(result, null);
        }
        return result;
    }

    /**
     * Marks the owned purchase with this token as acknowledged and answers OK.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        for (Purchase purchase : OWNED_PURCHASES) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                purchase.setAcknowledged(true);
            }
        }
        listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
    }

    /**
     * Removes the owned purchase with this token and answers OK, or ITEM_NOT_OWNED when there is
     * none. The listener may be null.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int responseCode = BillingResponseCode.ITEM_NOT_OWNED;
        for (int i = 0; i < OWNED_PURCHASES.size(); i++) {
            if (OWNED_PURCHASES.get(i).getPurchaseToken().equals(params.getPurchaseToken())) {
                OWNED_PURCHASES.remove(i);
                responseCode = BillingResponseCode.OK;
                break;
            }
        }
        if (listener != null) {
            listener.onConsumeResponse(new BillingResult(responseCode), params.getPurchaseToken());
        }
    }
}
