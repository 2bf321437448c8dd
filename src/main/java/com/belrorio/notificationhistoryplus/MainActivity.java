/*
 * Main hub screen that ties together in-app billing, the ad consent prompt, the options menu and
 * navigation to the app's other screens. When the notification listener service is running,
 * onCreate starts a callback chain: connect billing, query product details, read owned purchases,
 * store the premium flag, then run initAds, which may fetch consent status and show the consent
 * form. Each billing step goes through executeBillingRequest, which reads the shared
 * mIsBillingServiceConnected flag to either run now or reconnect first. The menu is built from the
 * stored premium and region flags, and the consent callback rebuilds it after saving the region
 * flag. When the service is not running, onStart sends the user to the welcome screen and finishes
 * this activity, and onDestroy closes the billing connection.
 */
package com.belrorio.notificationhistoryplus;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.belrorio.notificationhistoryplus.util.AdsHelper;
import com.belrorio.notificationhistoryplus.util.Globals;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener, BillingInterface, ActivityInterface {
    public static final String TAG = "MainActivity";
    private Activity activity;
    private Resources res;
    private BillingClient mBillingClient;
    /**
     * Set true only when setup reports OK and false when the service disconnects, so a failed
     * setup leaves it at its previous value.
     */
    private boolean mIsBillingServiceConnected;
    /**
     * Kept in a field because the form's load callback must call show on the same instance the
     * builder returned.
     */
    private ConsentForm consentForm;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = this;
        res = getResources();
        setSupportActionBar(findViewById(R.id.tTopBar));

        // Billing is not set up without the listener service; in that case onStart's sendToWelcome
        // redirects and finishes this activity.
        if (!Globals.isNLServiceRunning(activity)) return;
        initBillingClient();
    }
    @Override
    public void initBillingClient() {
        // The builder needs enablePendingPurchases before build, and setListener(this) routes
        // purchase updates to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
        // The query chain starts only after the first successful setup, not on every reconnect.
        startBillingConnection(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Setup successful. Querying inventory.");
                getBillingProducts();
            }
        });
    }
    @Override
    public void startBillingConnection(final Runnable executeOnSuccess) {
        // Setup is asynchronous. A non-OK response only logs, so the pending runnable is never run
        // and nothing retries it.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsBillingServiceConnected = true;
                    // A null runnable is allowed and just marks the client connected.
                    if (executeOnSuccess != null) executeOnSuccess.run();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                mIsBillingServiceConnected = false;
            }
        });
    }
    @Override
    public void executeBillingRequest(Runnable runnable) {
        // When not connected, the request is passed to a new connection attempt and runs only if
        // that setup returns OK; otherwise it is dropped.
        if (mIsBillingServiceConnected) runnable.run();
        else startBillingConnection(runnable);
    }
    @Override
    public void getBillingProducts() {
        // Only one in-app product is queried, and its id is the same string queryPurchases uses as
        // the preference key.
        List<String> skuList = new ArrayList<>();
        skuList.add("com.belrorio.notificationhistoryplus.inapp.premium");
        querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList);
    }
    @Override
    public void querySkuDetailsAsync(String itemType, List<String> skuList) {
        executeBillingRequest(() -> {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(itemType);
            mBillingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
                // The chain continues to queryPurchases only for an OK result with a non-null
                // list; any other result ends it there, so initAds is not reached on that path.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    queryPurchases(itemType);
                }
            });
        });
    }
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {}
    @Override
    public void queryPurchases(String itemType) {
        executeBillingRequest(() -> {
            // When the returned list is null, the stored premium flag is left unchanged, but
            // initAds still runs below.
            List<Purchase> purchases = mBillingClient.queryPurchases(itemType).getPurchasesList();
            if (purchases != null) {
                // Reset the premium flag, then set it again from the owned purchases
                Globals.savePreferences("com.belrorio.notificationhistoryplus.inapp.premium", false, "inapp", activity);
                for (Purchase purchase : purchases) {
                    String purchasedSku = purchase.getSku();
                    int purchaseState = purchase.getPurchaseState();
                    if ("com.belrorio.notificationhistoryplus.inapp.premium".equals(purchasedSku)) {
                        // The flag becomes true only in the PURCHASED state. For example, a single
                        // premium purchase that is still pending leaves it false after the reset
                        // above.
                        Globals.savePreferences("com.belrorio.notificationhistoryplus.inapp.premium", purchaseState == Purchase.PurchaseState.PURCHASED, "inapp", activity);
                    } else if ("android.test.purchased".equals(purchasedSku)) {}
                }
            }
            // Runs after the flag is written, so the isPremiumUser check in initAds sees the
            // freshly stored value.
            initAds();
        });
    }
    @Override
    public void initiatePurchaseFlow(String productId) {}
    @Override
    public void handlePurchase(Purchase purchase) {}
    @Override
    public void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener responseListener) {}
    @Override
    public void consumePurchase(String purchaseToken) {}
    @Override
    public void endBillingConnection() {
        // The client is closed and cleared only when it reports ready; otherwise the field keeps
        // its instance.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }
    public void getConsentStatus() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        String[] publisherIds = {"pub-0000000000000000"};
        // The result arrives asynchronously in one of the two callbacks below.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                boolean isRequestLocationInEeaOrUnknown = ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown();
                // The region flag is saved before invalidateOptionsMenu, so the rebuilt menu reads
                // the new value when it decides whether changeConsent is visible.
                Globals.savePreferences("is_eea_or_unknown", isRequestLocationInEeaOrUnknown, "preferences", activity);
                invalidateOptionsMenu();
                if (isRequestLocationInEeaOrUnknown) {
                    // Only UNKNOWN opens the form; any status already chosen falls to default and
                    // nothing is shown.
                    switch (consentStatus) {
                        case UNKNOWN:
                            displayConsentForm();
                        default:
                            break;
                    }
                }
            }
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Log.e(TAG, "Error updating consent info: " + errorDescription);
            }
        });
    }
    public void displayConsentForm() {
        URL privacyUrl = null;
        // The URL constructor throws a checked MalformedURLException; it is caught here and only
        // printed.
        try {
            privacyUrl = new URL("https://app-support.example/p/privacy-policy-general.html");
        } catch (MalformedURLException exception) {
            exception.printStackTrace();
        }
        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        try {
                            // Shown only once loading finishes; an exception from show is caught
                            // and printed, so it does not crash the activity.
                            consentForm.show();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                    @Override
                    public void onConsentFormOpened() { }
                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Choosing the ad-free option opens the premium screen instead of storing
                        // an ads preference.
                        if (userPrefersAdFree) {
                            startPremiumActivity(res.getString(R.string.go_premium_be_happy), res.getString(R.string.go_premium));
                        } else {
                            // Otherwise the returned status is turned into a personalized-or-not
                            // boolean and stored through AdsHelper.
                            boolean isPersonalizedAds = AdsHelper.isPersonalizedAds(consentStatus);
                            AdsHelper.setConsentStatus(activity, isPersonalizedAds);
                        }
                    }
                    @Override
                    public void onConsentFormError(String errorDescription) {
                        Log.e(TAG, "Error loading consent form: " + errorDescription);
                    }
                }).withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
        // load only starts fetching the form; it is displayed in onConsentFormLoaded above.
        consentForm.load();
    }
    public void initAds() {
        // Premium users never get the consent request or form.
        if (Globals.isPremiumUser(activity)) return;
        getConsentStatus();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_main_activity, menu);
        MenuItem goPremium = menu.findItem(R.id.goPremium);
        MenuItem changeConsent = menu.findItem(R.id.changeConsent);
        // Both values come from stored preferences written by queryPurchases and getConsentStatus,
        // so the menu reflects the last completed check.
        boolean isPremiumUser = Globals.isPremiumUser(this);
        boolean isRequested = Globals.isRequestLocationInEeaOrUnknown(this);
        goPremium.setTitle(isPremiumUser ? R.string.premium_user : R.string.go_premium);
        // Example: with the region flag true and no premium, changeConsent is shown; once premium
        // is true it is hidden whatever the region.
        changeConsent.setVisible(isRequested && !isPremiumUser);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Only the help case fills this bundle; the other cases ignore it.
        Bundle args = new Bundle();
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.changeConsent:
                displayConsentForm();
                break;
            case R.id.donate:
                startDonateActivity();
                break;
            case R.id.email_support:
                // Email, more-apps and rate all check connectivity first and show a not-online
                // toast instead of launching.
                if (Globals.isConnected(activity)) {
                    Globals.startEmailActivity(activity, new String[]{
                            "support@mail.example"
                    }, Globals.getSupportEmailSubject(activity), "");
                } else {
                    Globals.showToastMessage(res.getString(R.string.not_online), activity);
                }
                break;
            case R.id.goPremium:
                startPremiumActivity(res.getString(R.string.go_premium_be_happy), res.getString(R.string.go_premium));
                break;
            case R.id.help:
                args.putString("HELP_TITLE", res.getString(R.string.app_name));
                args.putString("HELP_DETAIL", res.getString(R.string.app_help_info));
                args.putString("HELP_LINK", "https://app-support.example/p/troubleshooting-general.html");
                args.putString("HELP_LINK_TITLE", res.getString(R.string.troubleshooting));
                args.putString("HELP_LINK_DETAIL", res.getString(R.string.troubleshooting_info));
                Globals.startGenericActivity(activity, args, Intent.FLAG_ACTIVITY_NEW_TASK, HelpActivity.class);
                break;
            case R.id.more_apps:
                if (Globals.isConnected(activity)) {
                    Globals.startExternalActivity("https://play.google.com/store/apps/dev?id=0000000000000000000", Intent.ACTION_VIEW, activity);
                } else {
                    Globals.showToastMessage(res.getString(R.string.not_online), activity);
                }
                break;
            case R.id.notificationListenerSettings:
                // Opens the system screen where notification access is granted, which is what
                // isNLServiceRunning checks elsewhere.
                Intent notificationListenerSettings = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                startActivity(notificationListenerSettings);
                break;
            case R.id.rate:
                if (Globals.isConnected(activity)) {
                    Globals.startExternalActivity("market://details?id=com.belrorio.notificationhistoryplus", Intent.ACTION_VIEW, activity);
                } else {
                    Globals.showToastMessage(res.getString(R.string.not_online), activity);
                }
                break;
            case R.id.settings:
                Globals.startGenericActivity(activity, null, Intent.FLAG_ACTIVITY_NEW_TASK, SettingsActivity.class);
                break;
            case R.id.share:
                Globals.startExternalActivity("https://play.google.com/store/apps/details?id=com.belrorio.notificationhistoryplus", activity);
                break;

        }
        // Returning false, even for handled items, lets the platform continue its normal menu
        // processing.
        return false;
    }
    /**
     * The caller's title and message are passed to PremiumActivity under the PREMIUM_TITLE and
     * PREMIUM_MESSAGE keys.
     */
    public void startPremiumActivity(String title, String message) {
        Bundle args = new Bundle();
        args.putString("PREMIUM_TITLE", title);
        args.putString("PREMIUM_MESSAGE", message);
        Globals.startGenericActivity(activity, args, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
    }
    public void startDonateActivity() {
        Globals.startGenericActivity(activity, null, Intent.FLAG_ACTIVITY_NEW_TASK, DonateActivity.class);
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start, not only on creation, so revoking notification access while the
        // app is in the background redirects on return.
        sendToWelcome();
    }

    private void sendToWelcome() {
        try {
            // Any exception from the check or the launch is caught and printed, and in that case
            // the activity stays open.
            if (!Globals.isNLServiceRunning(activity)) {
                Bundle args = new Bundle();
                args.putString("WELCOME_CONTEXT", "WELCOME");
                Globals.startGenericActivity(activity, args, Intent.FLAG_ACTIVITY_NEW_TASK, WelcomeActivity.class);
                // Finishing here keeps back navigation from the welcome screen from returning to
                // this activity.
                finish();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This is the only place that closes the billing connection.
        releaseResources();
    }
    @Override
    public void releaseResources() {
        endBillingConnection();
    }

    public void showNotifications(View view) {
        Bundle args = new Bundle();
        // The three list handlers differ only in this type value: 1 here, 2 for archived and 0 for
        // trash.
        args.putInt("NOTIFICATION_TYPE", 1);
        Globals.startGenericActivity(activity, args, Intent.FLAG_ACTIVITY_NEW_TASK, ListNotificationsActivity.class);
    }
    public void showArchived(View view) {
        Bundle args = new Bundle();
        args.putInt("NOTIFICATION_TYPE", 2);
        Globals.startGenericActivity(activity, args, Intent.FLAG_ACTIVITY_NEW_TASK, ListNotificationsActivity.class);
    }
    public void showTrash(View view) {
        Bundle args = new Bundle();
        args.putInt("NOTIFICATION_TYPE", 0);
        Globals.startGenericActivity(activity, args, Intent.FLAG_ACTIVITY_NEW_TASK, ListNotificationsActivity.class);
    }
    public void showBlacklist(View view) {
        // No arguments are passed, unlike the notification lists.
        Globals.startGenericActivity(activity, null, Intent.FLAG_ACTIVITY_NEW_TASK, ListPackagesActivity.class);
    }
    public void shareThisApp(View view) {
        // Sharing launches without a connectivity check, unlike rateThisApp below.
        Globals.startExternalActivity("https://play.google.com/store/apps/details?id=com.belrorio.notificationhistoryplus", activity);
    }
    public void rateThisApp(View view) {
        if (Globals.isConnected(activity)) {
            Globals.startExternalActivity("market://details?id=com.belrorio.notificationhistoryplus", Intent.ACTION_VIEW, activity);
        } else {
            Globals.showToastMessage(res.getString(R.string.not_online), activity);
        }
    }
}
