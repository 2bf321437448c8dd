/*
 * Opens the help screen from the main menu and checks its toolbar title and texts. It then follows
 * the help link online and offline, and finally opens the screen with title and detail extras but
 * no link.
 */
package com.belrorio.notificationhistoryplus;

import static com.belrorio.notificationhistoryplus.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void helpShowsItsTextsAndTheLinkOnlyWhenGiven() {
        // Going through the menu gives the intent, HELP_LINK included, that the main screen
        // builds.
        Intent fromMenu = MainActivityTest.menu(MainActivityTest.mainScreen(), R.id.help);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, fromMenu).setup().get();
        assertEquals(help.getString(R.string.app_name), ((Toolbar) help.findViewById(R.id.tTopBar)).getTitle().toString());
        assertEquals(help.getString(R.string.app_help_info), text(help, R.id.tHelpDetail));
        assertEquals(help.getString(R.string.troubleshooting), text(help, R.id.tHelpLinkTitle));
        View link = help.findViewById(R.id.lHelpLink);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        // Online, a tap starts an activity whose data is the URL from the HELP_LINK extra.
        assertEquals(fromMenu.getStringExtra("HELP_LINK"), shadowOf(help).getNextStartedActivity().getDataString());

        // With no active network the screen counts as offline.
        shadowOf((ConnectivityManager) help.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        link.performClick();
        // Offline, the same tap starts nothing and shows the not-online toast instead.
        assertNull(shadowOf(help).getNextStartedActivity());
        assertEquals(help.getString(R.string.not_online), ShadowToast.getTextOfLatestToast());

        // No HELP_LINK extra here, so the link row must be hidden, while the detail text still
        // comes from the extra.
        Intent noLink = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class)
                .putExtra("HELP_TITLE", "Blacklist").putExtra("HELP_DETAIL", "Detail");
        HelpActivity plain = Robolectric.buildActivity(HelpActivity.class, noLink).setup().get();
        assertEquals("Detail", text(plain, R.id.tHelpDetail));
        assertEquals(View.GONE, plain.findViewById(R.id.lHelpLink).getVisibility());
    }
}
