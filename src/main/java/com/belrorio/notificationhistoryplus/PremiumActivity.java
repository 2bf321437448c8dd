/*
 * Shows a screen that offers one in-app premium upgrade through the Play Billing client and shows
 * whether the user already owns it. On creation it draws the views from the premium flag stored by
 * Globals. It then connects to billing, fetches the product's price, and re-reads the user's
 * purchases to rewrite that flag and redraw. Billing work goes through executeBillingRequest,
 * which runs it at once while the connected flag is set, or reconnects first and runs it on
 * success. Tapping the control starts the purchase flow, whose results arrive in
 * onPurchasesUpdated and are acknowledged and saved by handlePurchase; onDestroy closes the
 * connection.
 */
package com.belrorio.notificationhistoryplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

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
 * Activity acting as its own purchase listener and click listener; the billing state it keeps
 * (client, connection flag, fetched product details) lives only as long as this instance.
 */
public class PremiumActivity extends Activity implements PurchasesUpdatedListener, BillingInterface, View.OnClickListener, ActivityInterface {

    public static final String TAG = "PremiumActivity";

    /**
     * Product id of the one-time premium item; used both to query its price and to match owned
     * purchases against the saved premium flag.
     */
    private static final String INAPP_PREMIUM_SKU = "com.belrorio.notificationhistoryplus.inapp.premium";
    private static final String TEST_PURCHASED_SKU = "android.test.purchased";

    ImageView iPremiumHeader;

    TextView tPremiumTitle;
    TextView tPremiumDetail;
    TextView tPremiumMessage;

    View vPremium;

    ImageView iPremiumControl;

    TextView tPremiumControlTitle;
    TextView tPremiumControlDetail;
    TextView tPremiumControlMessage;

    TextView tPremiumControlAction;

    private BillingClient mBillingClient;
    /**
     * Set true only after setup returns OK and set false on disconnect; executeBillingRequest
     * reads it to choose between running work at once and reconnecting first.
     */
    private boolean mIsBillingServiceConnected;
    /**
     * Filled only by a successful product query; initiatePurchaseFlow refuses to start while it is
     * null or empty.
     */
    private List<SkuDetails> mSkuDetailsList;

    /**
     * Both come from the launching intent's extras; they stay null when the intent has no extras,
     * and become an empty string when a key is missing.
     */
    String premiumTitle;
    String premiumMessage;

    Resources res;
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //REMOVE THE TITLE/TOP BAR
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //SET THE DEFAULT SCREEN LAYOUT
        setContentView(R.layout.activity_premium);

        //SET THE ACTIVITY FIELD
        activity = this;

        //RESOURCES TO ACCESS THE STRING FILE
        res = getResources();

        //GET THE VIEW FOR VIEW UPDATES / UI ACCESS
        initViews();

        //GET THE PREMIUM TITLE AND MESSAGE TO SHOW
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // A missing key yields the empty-string default rather than null.
                premiumTitle = extras.getString("PREMIUM_TITLE", "" );
                premiumMessage = extras.getString("PREMIUM_MESSAGE", "" );
            }
        }

        // Drawing from the stored flag first keeps the screen usable before billing answers;
        // queryPurchases redraws once the store's answer is known.
        boolean isPremiumUser = Globals.isPremiumUser(activity);
        refreshViews(isPremiumUser);

        // Must come after initViews, because the product query callback writes the price into
        // tPremiumControlAction.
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

        // The success runnable runs only when setup reports OK, so the product query, and the
        // purchase query chained after it, start only on a working connection.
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
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());

                // Set the billing connection status flag
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsBillingServiceConnected = true;

                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After a disconnect, the next billing request starts a new connection before
                // running its work instead of calling a dead client.
                mIsBillingServiceConnected = false;
            }
        });
    }

    @Override
    public void executeBillingRequest(final Runnable toExecute) {
        // When not connected, the work is handed over as the success callback, so it runs once
        // setup reports OK and is dropped if setup fails.
        if (mIsBillingServiceConnected) {
            toExecute.run();
        } else {
            startBillingConnection(toExecute);
        }
    }

    @Override
    public void getBillingProducts() {
        // Create a list of products to query
        List<String> skuList = new ArrayList<>();
        // Only the premium product is requested, so the price label and the cached details concern
        // that product alone.
        skuList.add(INAPP_PREMIUM_SKU);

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
                                // A non-OK result or a null list leaves mSkuDetailsList and the
                                // price label untouched and skips the purchase check entirely.
                                if (responseCode.getResponseCode() ==
                                        BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                    // Cached so initiatePurchaseFlow can build the billing flow
                                    // from these details later.
                                    mSkuDetailsList = skuDetailsList;
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        String sku = skuDetails.getSku();
                                        String price = skuDetails.getPrice();
                                        if (INAPP_PREMIUM_SKU.equals(sku)) {
                                            // The store's formatted price replaces the action
                                            // label, so the user sees the cost in their own
                                            // currency before tapping.
                                            tPremiumControlAction.setText(price);
                                        } else if (TEST_PURCHASED_SKU.equals(sku)) {

                                        }
                                    }

                                    // Purchases are checked only after details arrive, so the
                                    // premium-status refresh depends on the product query
                                    // succeeding.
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
                // This is the synchronous query form, run inside the request runnable on whatever
                // thread called it.
                Purchase.PurchasesResult purchasesResult =
                        mBillingClient.queryPurchases(itemType);
                List<Purchase> purchases = purchasesResult.getPurchasesList();
                if (purchases != null) {
                    // The flag is reset to false before the loop, so an empty list revokes
                    // premium; a null list skips this block and leaves the saved flag unchanged.
                    Globals.savePreferences(INAPP_PREMIUM_SKU, false, BillingClient.SkuType.INAPP, activity);

                    for (Purchase purchase : purchases) {
                        String sku = purchase.getSku();
                        int purchaseState = purchase.getPurchaseState();
                        if (INAPP_PREMIUM_SKU.equals(sku)) {
                            // Only the PURCHASED state counts: a premium purchase in state PENDING
                            // saves false, one in state PURCHASED saves true.
                            Globals.savePreferences(INAPP_PREMIUM_SKU, (purchaseState == Purchase.PurchaseState.PURCHASED), BillingClient.SkuType.INAPP, activity);
                        } else if (TEST_PURCHASED_SKU.equals(sku)) {

                        }
                    }
                }

                // refresh the views with the new prem user status
                boolean isPremiumUser = Globals.isPremiumUser(activity);
                // The redraw runs even when the list was null, using whatever flag was already
                // saved.
                refreshViews(isPremiumUser);
            }
        });
    }

    @Override
    public void initiatePurchaseFlow(final String sku) {
        // The details exist only after a successful product query; without them the user gets the
        // not-online message and the screen closes.
        if (mSkuDetailsList != null && !mSkuDetailsList.isEmpty()) {

            executeBillingRequest(new Runnable() {
                @Override
                public void run() {
                    SkuDetails skuDetails = null;
                    // Linear search by product id over the cached details; the first match is
                    // used.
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
                    // The outcome of the flow is delivered later to onPurchasesUpdated rather than
                    // returned here.
                    mBillingClient.launchBillingFlow(activity, purchaseParams).getResponseCode();
                }
            });
        } else {
            //presents an error message
            Globals.showToastMessage(res.getString(R.string.not_online), activity);

            finish();
        }
    }

    @Override
    public void handlePurchase(Purchase purchase) {
        // Purchases in any other state, such as pending, are ignored here, leaving the saved flag
        // and the views as they were.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            //if item is purchased
            if (!purchase.isAcknowledged()) {
                // Acknowledging is asynchronous and goes through executeBillingRequest; the
                // premium flag below is saved without waiting for its result.
                acknowledgePurchase(purchase.getPurchaseToken(), mAcknowledgePurchaseResponseListener);
            }

            String sku = purchase.getSku();
            if (INAPP_PREMIUM_SKU.equals(sku)) {
                //give user access to premium content
                Globals.savePreferences(INAPP_PREMIUM_SKU, true, BillingClient.SkuType.INAPP, activity);

            } else if (TEST_PURCHASED_SKU.equals(sku)) {

            }

            boolean isPremiumUser = Globals.isPremiumUser(activity);
            refreshViews(isPremiumUser);

            // The thank-you toast appears for every PURCHASED purchase passed in, whether or not
            // it was already acknowledged.
            Globals.showToastMessage(res.getString( R.string.inapp_thanks ), activity);
        }
    }

    @Override
    public void consumePurchase(final String purchaseToken) {
        // Consuming a one-time product lets it be bought again; no listener is passed, so the
        // result is not reported back to this activity.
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

    /**
     * Passed by handlePurchase; its callback body is empty, so the acknowledgement result is not
     * inspected.
     */
    private AcknowledgePurchaseResponseListener mAcknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        }
    };

    @Override
    public void acknowledgePurchase(final String purchaseToken,
                                     final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();
                // The caller's listener receives the acknowledgement result once the store
                // answers.
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        acknowledgePurchaseResponseListener);
            }
        });
    }

    @Override
    public void endBillingConnection() {
        // The client is ended and cleared only when it reports ready; otherwise the reference is
        // kept as it is.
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
        int responseCode = result.getResponseCode();

        // Only OK results with a list are processed; cancellations and errors pass without any
        // message or view change.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                Log.i(TAG, "Purchased SKU: " + purchase.getSku());
                // Each purchase goes through handlePurchase, which acknowledges it if needed,
                // saves the flag and redraws.
                handlePurchase(purchase);
            }
        }
    }

    ////////////////////////////////////////////////////////
    ////////////////// Views/UI Activity Methods /////////////////////////////////////////
    ////////////////////////////////////////////////////////

    private void initViews() {
        //GET THE VIEW FOR VIEW UPDATES / UI ACCESS
        iPremiumHeader = findViewById(R.id.iPremiumHeader);

        tPremiumTitle = findViewById(R.id.tPremiumTitle);
        tPremiumDetail = findViewById(R.id.tPremiumDetail);
        tPremiumMessage = findViewById(R.id.tPremiumMessage);

        vPremium = findViewById(R.id.vPremium);
        // Taps anywhere on the control reach onClick, which starts the purchase or reports
        // existing premium.
        vPremium.setOnClickListener(this);

        iPremiumControl = findViewById(R.id.iPremiumControl);

        tPremiumControlTitle = findViewById(R.id.tPremiumControlTitle);
        tPremiumControlDetail = findViewById(R.id.tPremiumControlDetail);
        tPremiumControlMessage = findViewById(R.id.tPremiumControlMessage);
        tPremiumControlAction = findViewById(R.id.tPremiumControlAction);
    }

    /**
     * Draws every premium-dependent view from the given flag; it is called from onCreate,
     * queryPurchases and handlePurchase, so all three must pass the current saved status.
     */
    private void refreshViews(boolean isPremiumUser) {
        //MAIN
        iPremiumHeader.setImageResource(getImageResource(activity, isPremiumUser, "ic_verified_user_black_48dp", "ic_lock_black_48dp"));

        if (isPremiumUser) {
            tPremiumTitle.setText(res.getString(R.string.premium_user));
            tPremiumDetail.setText(res.getString(R.string.premium_benefits));
        } else {
            tPremiumTitle.setText(premiumTitle);
            String text = res.getString(R.string.go_premium_detail);
            // Placeholders are replaced by plain substring substitution, e.g. a template "Get
            // #APP_NAME#" becomes "Get " followed by the app_name string, then #PREMIUM_BENEFITS#
            // is swapped the same way.
            text = text.replace("#APP_NAME#", res.getString(R.string.app_name) );
            text = text.replace("#PREMIUM_BENEFITS#", res.getString(R.string.premium_benefits) );
            tPremiumDetail.setText(text);
        }

        // The caller's message is set in both states but shown only to free users by the next
        // line.
        tPremiumMessage.setText(premiumMessage);
        tPremiumMessage.setVisibility(isPremiumUser ? View.GONE : View.VISIBLE);

        //CONTROL
        vPremium.setBackgroundResource(getBackgroundResource(activity, isPremiumUser, "green_500_standard_drawable", "blue_500_standard_drawable"));

        iPremiumControl.setImageResource(getImageResource(activity, isPremiumUser, "ic_check_circle_white_18dp", "ic_verified_user_white_18dp"));

        if (isPremiumUser) {
            tPremiumControlMessage.setText(res.getString(R.string.thank_you_premium_upgrade));
            tPremiumControlDetail.setText(res.getString(R.string.unlimited_access_premium_features));
        } else {
            tPremiumControlMessage.setText(res.getString(R.string.go_premium_one_purchase_detail));
            tPremiumControlDetail.setText(res.getString(R.string.go_premium_one_purchase_note));
        }
        // Premium users see neither the control title nor the price action, since there is nothing
        // left to buy.
        tPremiumControlTitle.setVisibility(isPremiumUser ? View.GONE : View.VISIBLE);
        tPremiumControlAction.setVisibility(isPremiumUser ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Ends the billing connection together with the activity's lifetime.
        releaseResources();
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.vPremium) {
            // The saved flag, not a fresh billing query, decides whether a purchase starts.
            if (!Globals.isPremiumUser(activity)) {
                // initiate purchase flow
                initiatePurchaseFlow(INAPP_PREMIUM_SKU);
            } else {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.you_are_already_a_premium_user, activity), activity);
            }
        }
    }

    ////////////////////////////////////////////////////////
    ////////////////// General Activity Methods /////////////////////////////////////////
    ////////////////////////////////////////////////////////

    @Override
    public void releaseResources() {
        // Close the billing connection
        endBillingConnection();
    }

    // Looks up the drawable for the premium or the free state, 0 on failure
    public int getBackgroundResource(Context context, boolean isPremium, String premiumDrawable, String freeDrawable) {
        int resourceId;

        try {
            String resourceName = isPremium ? premiumDrawable : freeDrawable;

            // getIdentifier returns 0 when no drawable has that name; this reads the res field, so
            // onCreate must have set it before any lookup.
            resourceId = res.getIdentifier(resourceName, "drawable", context.getPackageName());
        } catch (Exception ex ) {
            ex.printStackTrace();
            resourceId = 0;
        }

        return resourceId;
    }

    // Looks up the mipmap for the premium or the free state, 0 on failure
    public int getImageResource(Context context, boolean isPremium, String premiumImage, String freeImage) {
        int resourceId;

        try {
            String resourceName = isPremium ? premiumImage : freeImage;

            // The name is looked up among mipmap resources, not drawables; an unknown name gives
            // 0, as does any exception caught below.
            resourceId = res.getIdentifier(resourceName, "mipmap", context.getPackageName());
        } catch (Exception ex ) {
            ex.printStackTrace();
            resourceId = 0;
        }

        return resourceId;
    }
}
