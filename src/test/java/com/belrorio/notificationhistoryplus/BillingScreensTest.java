/*
 * Drives the premium and donate screens opened from the main menu, with BillingClient's owned
 * purchases held as static state that each test seeds before a screen opens and clears afterwards.
 * The premium test covers an unpaid user and then an owner. The donation test checks that an owned
 * donation is consumed while the screen sets up.
 */
package com.belrorio.notificationhistoryplus;

import static com.belrorio.notificationhistoryplus.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.belrorio.notificationhistoryplus.util.Globals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingScreensTest {

    /**
     * Price text both screens are expected to show for their product.
     */
    static final String PRICE = "US$ 2.99";

    /**
     * Owned purchases live in static BillingClient state, so without this a purchase added in one
     * test would leak into the next.
     */
    @After
    public void clearPurchases() {
        BillingClient.clearOwnedPurchases();
    }

    /**
     * Uses the intent the main menu starts, so the screen gets the same extras it gets in the app.
     */
    static PremiumActivity premium() {
        Intent fromMenu = MainActivityTest.menu(MainActivityTest.mainScreen(), R.id.goPremium);
        return Robolectric.buildActivity(PremiumActivity.class, fromMenu).setup().get();
    }

    @Test
    public void premiumShowsThePriceAnswersUnpaidAndReadsAnOwnedPurchase() {
        PremiumActivity a = premium();
        assertEquals(a.getString(R.string.go_premium_be_happy), text(a, R.id.tPremiumTitle));
        assertEquals(PRICE, text(a, R.id.tPremiumControlAction));
        // An unpaid tap leaves the premium flag off, shows no toast and keeps the screen open.
        a.findViewById(R.id.vPremium).performClick();
        assertFalse(Globals.isPremiumUser(a));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // With a purchase owned, a fresh screen shows the owner title, hides the price and answers
        // a tap with the already-premium toast.
        BillingClient.addOwnedPurchase(new Purchase(MainActivityTest.PREMIUM, Purchase.PurchaseState.PURCHASED, "t"));
        PremiumActivity owner = premium();
        assertEquals(owner.getString(R.string.premium_user), text(owner, R.id.tPremiumTitle));
        assertEquals(View.GONE, owner.findViewById(R.id.tPremiumControlAction).getVisibility());
        owner.findViewById(R.id.vPremium).performClick();
        assertEquals(owner.getString(R.string.you_are_already_a_premium_user), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void donationAnswersUnpaidAndAnOwnedDonationIsConsumed() {
        BillingClient.addOwnedPurchase(new Purchase("com.belrorio.notificationhistoryplus.inapp.donate",
                Purchase.PurchaseState.PURCHASED, "d"));
        Intent fromMenu = MainActivityTest.menu(MainActivityTest.mainScreen(), R.id.donate);
        DonateActivity a = Robolectric.buildActivity(DonateActivity.class, fromMenu).setup().get();
        // The donation was added before setup, so an empty list here means the screen consumed it.
        assertTrue(BillingClient.newBuilder(a).build().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());
        assertEquals(PRICE, text(a, R.id.tDonatePrice));

        a.findViewById(R.id.bDonate).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }
}
