package com.belrorio.notificationhistoryplus;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Billing steps shared by the screens that talk to the billing client
 */
public interface BillingInterface {

    /**
     * Create the billing client and start its connection
     */
    void initBillingClient();

    /**
     * Connect the billing client, running {@code executeOnSuccess} once the setup answers OK
     * @param executeOnSuccess
     */
    void startBillingConnection(Runnable executeOnSuccess);

    /**
     * Run {@code runnable} now when connected, otherwise after a new connection succeeds
     * @param runnable
     */
    void executeBillingRequest(Runnable runnable);

    /**
     * Query the details of the products sold in the app
     */
    void getBillingProducts();

    /**
     * Query the details of the products {@code skuList} of type {@code itemType}
     * @param itemType
     * @param skuList
     */
    void querySkuDetailsAsync(String itemType, List<String> skuList);

    /**
     * Query the owned purchases of type {@code itemType}
     * @param itemType
     */
    void queryPurchases(String itemType);

    /**
     * Start the purchase flow of the product {@code sku}
     * @param sku
     */
    void initiatePurchaseFlow(String sku);

    /**
     * Grant what the {@code purchase} gives access to
     * @param purchase
     */
    void handlePurchase(Purchase purchase);

    /**
     * Acknowledge the purchase {@code purchaseToken}
     * @param purchaseToken
     * @param acknowledgePurchaseResponseListener
     */
    void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener);

    /**
     * Consume the purchase {@code purchaseToken}
     * @param purchaseToken
     */
    void consumePurchase(String purchaseToken);

    /**
     * Close the billing connection
     */
    void endBillingConnection();
}
