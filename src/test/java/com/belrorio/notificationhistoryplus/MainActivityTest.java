/*
 * Checks the main screen: the hand-over to the welcome screen while notification access is off,
 * every button and menu entry and the screen it starts, the not-online toast for links, the
 * premium flag read from owned purchases, and the ad-consent form. Its static helpers are shared
 * by the other screen tests. Access is granted through a secure setting, and started intents are
 * read back from the activity's shadow.
 */
package com.belrorio.notificationhistoryplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.belrorio.notificationhistoryplus.util.AdsHelper;
import com.belrorio.notificationhistoryplus.util.Globals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Writes the secure setting that lists enabled notification listeners: this app's package and
     * NotificationService class joined by "/", or an empty string for none.
     */
    static void setListenerAccess(boolean on) {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                on ? context.getPackageName() + "/" + NotificationService.class.getName() : "");
    }

    /**
     * The package manager's launch intent, so MainActivity starts as it would from the launcher.
     */
    static Intent launcherIntent() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    @Test
    public void launcherHandsOverToWelcomeWhileAccessIsOff() {
        setListenerAccess(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        Activity activity = controller.get();
        // With access off, the launcher screen starts the welcome screen with the WELCOME tag and
        // finishes itself.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("WELCOME", next.getStringExtra("WELCOME_CONTEXT"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launcherShowsTheMainScreenWhenAccessIsOn() {
        setListenerAccess(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.tTopBar).isShown());
    }

    /**
     * Product id of the premium purchase, and the store link the rate entries are expected to
     * open.
     */
    static final String PREMIUM = "com.belrorio.notificationhistoryplus.inapp.premium";
    static final String MARKET = "market://details?id=com.belrorio.notificationhistoryplus";

    /**
     * Owned purchases are static, so each test clears them.
     */
    @After
    public void clearPurchases() {
        BillingClient.clearOwnedPurchases();
    }

    static MainActivity mainScreen() {
        // Always grants access first, then idles so that work posted during setup has run.
        setListenerAccess(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Intent menu(Activity activity, int id) {
        // The shadow records started activities; getNextStartedActivity takes the next one and
        // gives null when nothing was started, which the offline test relies on.
        shadowOf(activity).clickMenuItem(id);
        return shadowOf(activity).getNextStartedActivity();
    }

    static Intent button(Activity activity, int textId) {
        ArrayList<View> found = new ArrayList<>();
        // Finds views showing the string's text and clicks each Button among them.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) if (view instanceof Button) view.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    static MenuItem menuItem(Activity activity, int id) {
        // Idles first so any work posted to the main looper runs before the menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.tTopBar)).getMenu().findItem(id);
    }

    static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void welcomeOpensListenerSettingsAndLeadsBackOnceAccessIsOn() {
        setListenerAccess(false);
        Activity main = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // The access button opens the system listener settings while the welcome screen stays
        // open.
        welcome.get().findViewById(R.id.bNotificationAccess).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(welcome.get()).getNextStartedActivity().getAction());
        assertFalse(welcome.get().isFinishing());

        setListenerAccess(true);
        // Once access is on, returning to the welcome screen through a full stop and restart leads
        // to the main screen and closes welcome.
        welcome.pause().stop().restart().start().resume();
        assertEquals(MainActivity.class.getName(), target(shadowOf(welcome.get()).getNextStartedActivity()));
        assertTrue(welcome.get().isFinishing());
    }

    @Test
    public void mainButtonsAndMenuStartTheirScreens() {
        MainActivity a = mainScreen();
        // Pairs of button text and expected NOTIFICATION_TYPE extra, hence the step of 2: history
        // 1, archived 2, trash 0.
        int[] lists = {R.string.notifications, 1, R.string.archived, 2, R.string.trash, 0};
        for (int i = 0; i < lists.length; i += 2) {
            Intent list = button(a, lists[i]);
            assertEquals(ListNotificationsActivity.class.getName(), target(list));
            assertEquals(lists[i + 1], list.getIntExtra("NOTIFICATION_TYPE", -1));
        }
        assertEquals(ListPackagesActivity.class.getName(), target(button(a, R.string.blacklist)));
        Intent share = button(a, R.string.share_this_app);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Share wraps a send intent in a chooser, and its text ends with "id=" followed by the
        // package name.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + a.getPackageName()));
        Intent rate = button(a, R.string.rate_this_app);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(MARKET, rate.getDataString());

        // The premium entry passes its title and message as extras.
        Intent premium = menu(a, R.id.goPremium);
        assertEquals(PremiumActivity.class.getName(), target(premium));
        assertEquals(a.getString(R.string.go_premium_be_happy), premium.getStringExtra("PREMIUM_TITLE"));
        assertEquals(a.getString(R.string.go_premium), premium.getStringExtra("PREMIUM_MESSAGE"));
        assertEquals(DonateActivity.class.getName(), target(menu(a, R.id.donate)));
        assertEquals("support@mail.example", menu(a, R.id.email_support).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(HelpActivity.class.getName(), target(menu(a, R.id.help)));
        assertEquals(SettingsActivity.class.getName(), target(menu(a, R.id.settings)));
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, menu(a, R.id.notificationListenerSettings).getAction());
        assertEquals(Intent.ACTION_CHOOSER, menu(a, R.id.share).getAction());
        assertEquals(MARKET, menu(a, R.id.rate).getDataString());
    }

    @Test
    public void offlineLinksShowTheNotOnlineToast() {
        MainActivity a = mainScreen();
        ConnectivityManager connectivity = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network counts as offline: the link starts nothing and the toast appears.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNull(button(a, R.string.rate_this_app));
        assertEquals(a.getString(R.string.not_online), ShadowToast.getTextOfLatestToast());

        // A present but disconnected Wi-Fi network also counts as offline for these menu links.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        for (int id : new int[]{R.id.rate, R.id.email_support, R.id.more_apps}) {
            // Cleared each round, so each toast seen comes from that entry.
            ShadowToast.reset();
            assertNull(menu(a, id));
            assertEquals(a.getString(R.string.not_online), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void ownedPremiumPurchaseSetsThePremiumFlagAndSkipsConsent() {
        Context context = RuntimeEnvironment.getApplication();
        // Marks the user as in the EEA or unknown, which, as the last assert shows, leads to the
        // consent dialog for a non-premium user.
        Globals.savePreferences("is_eea_or_unknown", true, "preferences", context);
        BillingClient.addOwnedPurchase(new Purchase(PREMIUM, Purchase.PurchaseState.PURCHASED, "t"));
        MainActivity a = mainScreen();
        // An owned premium purchase sets the stored flag, skips the consent dialog, retitles the
        // premium entry and hides the consent entry.
        assertTrue(Globals.isPremiumUser(context));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(a.getString(R.string.premium_user), menuItem(a, R.id.goPremium).getTitle().toString());
        assertFalse(menuItem(a, R.id.changeConsent).isVisible());

        // Without the purchase, a new main screen clears the flag again.
        BillingClient.clearOwnedPurchases();
        mainScreen();
        assertFalse(Globals.isPremiumUser(context));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    static void chooseConsent(int which) {
        android.app.AlertDialog form = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        // Clicks entry which of the showing consent list.
        shadowOf(form).clickOnItem(which);
    }

    @Test
    public void consentFormStoresTheChoiceAndAdFreeOpensPremium() {
        MainActivity a = mainScreen();
        // Entry 0 turns personalized ads on, entry 1 turns them off, and entry 2, the ad-free
        // choice, starts the premium screen.
        chooseConsent(0);
        assertTrue(AdsHelper.isPersonalizedAds(a));
        // A non-premium user gets the consent entry for changing the choice later.
        assertTrue(menuItem(a, R.id.changeConsent).isVisible());

        shadowOf(a).clickMenuItem(R.id.changeConsent);
        chooseConsent(1);
        assertFalse(AdsHelper.isPersonalizedAds(a));
        shadowOf(a).clickMenuItem(R.id.changeConsent);
        chooseConsent(2);
        Intent premium = shadowOf(a).getNextStartedActivity();
        assertEquals(a.getString(R.string.go_premium_be_happy), premium.getStringExtra("PREMIUM_TITLE"));
    }
}
