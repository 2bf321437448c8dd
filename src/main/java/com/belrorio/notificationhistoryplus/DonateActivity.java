/*
 * Sells a donation as a consumable in-app product through the billing client and shows its store
 * price. onCreate binds the views and builds the client; once the connection setup answers OK, the
 * product details are queried, the price is written to tDonatePrice, and any donation still owned
 * is consumed. Every billing call goes through executeBillingRequest, which runs it at once while
 * mIsBillingServiceConnected is set and otherwise reconnects first. The donate button launches the
 * purchase flow from the stored details, and the client reports its outcome to onPurchasesUpdated,
 * which consumes each bought donation and thanks the user. onDestroy ends the connection.
 */
package com.belrorio.notificationhistoryplus;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belrorio.notificationhistoryplus.util.Globals;

import java.util.ArrayList;
import java.util.List;

/**
 * Donation screen. The donation is a consumable in-app product: every bought donation is consumed
 * right away, so the user can give again.
 */
public class DonateActivity extends AppCompatActivity implements PurchasesUpdatedListener, BillingInterface, View.OnClickListener, ActivityInterface {

    public static final String TAG = "DonateActivity";

    /**
     * Product id matched against the queried details, the owned purchases and the purchases
     * reported by the client; only this product is priced, consumed or thanked for.
     */
    private static final String INAPP_DONATE_SKU = "com.belrorio.notificationhistoryplus.inapp.donate";

    private Toolbar tTopBar;
    private TextView tDonatePrice;
    private Button bDonate;

    private BillingClient mBillingClient;
    /**
     * Written only by the connection listener: true after a setup that answers OK, false after a
     * disconnect. It starts false, so the first request made before setup finishes opens a second
     * connection.
     */
    private boolean mIsBillingServiceConnected;
    /**
     * Replaced by each successful details query; initiatePurchaseFlow needs it non-empty,
     * otherwise it shows the not-online message and closes the screen.
     */
    private List<SkuDetails> mSkuDetailsList;

    Resources res;
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);

        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.donate);

        // Kept as the context for the billing client, the toasts and launchBillingFlow.
        activity = this;
        res = getResources();

        // Views are bound before the client is built, because the details callback writes the
        // price into tDonatePrice.
        initViews();

        initBillingClient();
    }

    ////////////////////////////////////////////////////////
    ////////////////// Billing Method Implementations /////////////////////////////////////////
    ////////////////////////////////////////////////////////

    // Creates the billing client and starts the connection
    @Override
    public void initBillingClient() {

        // Get a billing client and set listener to implement callbacks
        mBillingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this).build();

        // Starts the chain connect, query details, show price, query purchases, consume leftovers;
        // each step runs only when the step before it succeeded.
        startBillingConnection(new Runnable() {
            @Override
            public void run() {
                // will get into here if the connection was successful
                Log.d(TAG, "Setup successful. Querying inventory.");
                getBillingProducts();
            }
        });
    }

    @Override
    public void startBillingConnection(final Runnable executeOnSuccess) {
        // startConnection returns at once; the listener is called later, so nothing after this
        // call may assume the client is ready.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());

                // Set the billing connection status flag
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Only an OK setup sets the flag and runs the waiting task; with any other
                    // code executeOnSuccess is dropped, so a request made while disconnected does
                    // not run.
                    mIsBillingServiceConnected = true;

                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next executeBillingRequest reconnect before it runs
                // its request.
                mIsBillingServiceConnected = false;
            }
        });
    }

    @Override
    public void executeBillingRequest(final Runnable toExecute) {
        // For example, a tap on donate after a disconnect finds the flag false, reconnects, and
        // launches the flow only when that setup answers OK.
        if (mIsBillingServiceConnected) {
            toExecute.run();
        } else {
            // The request becomes the new connection's success callback.
            startBillingConnection(toExecute);
        }
    }

    @Override
    public void getBillingProducts() {
        // Create a list of products to query
        List<String> skuList = new ArrayList<>();
        skuList.add(INAPP_DONATE_SKU);

        querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList);
    }

    @Override
    public void querySkuDetailsAsync(final String itemType, final List<String> skuList) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult responseCode, List<SkuDetails> skuDetailsList) {
                                if (responseCode.getResponseCode() ==
                                        BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                    // Kept for initiatePurchaseFlow, which looks the product up
                                    // here by its id.
                                    mSkuDetailsList = skuDetailsList;
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        if (INAPP_DONATE_SKU.equals(skuDetails.getSku())) {
                                            // The price string comes from the store already
                                            // formatted, so no local currency handling is done.
                                            tDonatePrice.setText(skuDetails.getPrice());
                                        }
                                    }

                                    // Owned purchases are checked only after the details query
                                    // succeeds, so leftover donations are consumed each time the
                                    // screen opens and the store answers.
                                    queryPurchases(itemType);
                                }
                            }
                        });
            }
        });
    }

    @Override
    public void queryPurchases(final String itemType) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                // This query returns its result directly instead of through a listener, so the
                // loop below runs inside the request.
                Purchase.PurchasesResult purchasesResult =
                        mBillingClient.queryPurchases(itemType);
                List<Purchase> purchases = purchasesResult.getPurchasesList();
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        // A donation still owned was never consumed; consume it so it can be given again
                        if (INAPP_DONATE_SKU.equals(purchase.getSku())
                                && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            // Purchases in the pending state are skipped here and handled on a
                            // later open, once they are PURCHASED.
                            consumePurchase(purchase.getPurchaseToken());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void initiatePurchaseFlow(final String sku) {
        // No details means the store query never succeeded, so no flow can be built.
        if (mSkuDetailsList != null && !mSkuDetailsList.isEmpty()) {

            executeBillingRequest(new Runnable() {
                @Override
                public void run() {
                    SkuDetails skuDetails = null;
                    // Picks the details whose id equals sku; the first match wins.
                    for (SkuDetails s : mSkuDetailsList) {
                        if (sku.equals(s.getSku())) {
                            skuDetails = s;
                            break;
                        }
                    }

                    BillingFlowParams purchaseParams =
                            BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .build();
                    // The outcome of the flow is not read here; it reaches onPurchasesUpdated.
                    mBillingClient.launchBillingFlow(activity, purchaseParams).getResponseCode();
                }
            });
        } else {
            //presents an error message
            Globals.showToastMessage(res.getString(R.string.not_online), activity);

            // Closes the screen after the offline message, as nothing can be bought without
            // product details.
            finish();
        }
    }

    @Override
    public void handlePurchase(Purchase purchase) {
        // A pending donation fails the state check, so it is neither consumed nor thanked for now;
        // queryPurchases consumes it on a later open once it is PURCHASED.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && INAPP_DONATE_SKU.equals(purchase.getSku())) {

            // Consuming the donation lets the user give again
            consumePurchase(purchase.getPurchaseToken());

            // The thanks is shown when the consume request is issued, not when it finishes.
            Globals.showToastMessage(res.getString(R.string.donation_thanks), activity);
        }
    }

    @Override
    public void consumePurchase(final String purchaseToken) {
        // No listener is passed to consumeAsync, so the outcome is not reported; a donation left
        // owned is consumed by queryPurchases on the next open.
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                // Generating consumeParams
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();

                // Invoking the consume method and passing the parameters.
                mBillingClient.consumeAsync(consumeParams, null);
            }
        });
    }

    @Override
    public void acknowledgePurchase(final String purchaseToken,
                                     final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {
        // Goes through executeBillingRequest like the other calls, and the caller's listener
        // receives the store's answer.
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        acknowledgePurchaseResponseListener);
            }
        });
    }

    @Override
    public void endBillingConnection() {
        // Only a ready client is ended and dropped; a client that never connected keeps its
        // reference.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    ////////////////////////////////////////////////////////
    ////////////////// Billing Client Interface Implementations /////////////////////////////////////////
    ////////////////////////////////////////////////////////

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Called by the client for each purchase flow it finishes, on the listener set in
        // initBillingClient.
        int responseCode = result.getResponseCode();

        // An unpaid flow (for example BILLING_UNAVAILABLE with a null list) buys nothing
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Each reported purchase is passed on; handlePurchase itself filters by state and
            // product id.
            for (Purchase purchase : purchases) {
                Log.i(TAG, "Purchased SKU: " + purchase.getSku());
                handlePurchase(purchase);
            }
        }
    }

    ////////////////////////////////////////////////////////
    ////////////////// Views/UI Activity Methods /////////////////////////////////////////
    ////////////////////////////////////////////////////////

    private void initViews() {
        tDonatePrice = findViewById(R.id.tDonatePrice);
        bDonate = findViewById(R.id.bDonate);
        // The activity is the click listener; onClick tells the sources apart by view id.
        bDonate.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the donate button is handled; any other view is ignored.
        if (v.getId() == R.id.bDonate) {
            // initiate purchase flow
            initiatePurchaseFlow(INAPP_DONATE_SKU);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow closes the screen; false is returned for every item, this one included.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return false;
    }

    ////////////////////////////////////////////////////////
    ////////////////// General Activity Methods /////////////////////////////////////////
    ////////////////////////////////////////////////////////

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releasing after super.onDestroy ends the billing connection through releaseResources,
        // shared with ActivityInterface.
        releaseResources();
    }

    @Override
    public void releaseResources() {
        // Close the billing connection
        endBillingConnection();
    }
}
