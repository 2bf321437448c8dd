/*
 * Covers the blacklist screen, which lists installed apps, stores them through PackageDAO and
 * toggles each app's blocked state. Before each test, two packages are installed in Robolectric's
 * package manager and the screen's static lists are emptied. Both tests open the screen through
 * the main-screen button, then check taps, search, block-all and allow-all, refresh and help.
 */
package com.belrorio.notificationhistoryplus;

import static com.belrorio.notificationhistoryplus.NotificationPreviewActivityTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belrorio.notificationhistoryplus.dao.PackageDAO;
import com.belrorio.notificationhistoryplus.model.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListPackagesActivityTest {

    /**
     * Packages installed before every test, labelled Alpha and Beta.
     */
    static final String ALPHA = "com.example.alpha", BETA = "com.example.beta";

    @Before
    public void setUp() {
        // Both lists are static on the activity and would otherwise keep apps from an earlier
        // test.
        ListPackagesActivity.mFullList.clear();
        ListPackagesActivity.mListPackages.clear();
        // Background work runs inline, while posted results still wait for the looper to be idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        install(ALPHA, "Alpha");
        install(BETA, "Beta");
    }

    static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // A non-localized label gives the app a name without any resources.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static ListPackagesActivity blacklist() {
        Intent intent = MainActivityTest.button(MainActivityTest.mainScreen(), R.string.blacklist);
        ListPackagesActivity activity = Robolectric.buildActivity(ListPackagesActivity.class, intent).setup().get();
        // Lets the first load post the app list before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static ListAdapter shown(ListPackagesActivity activity) {
        return ((ListView) activity.findViewById(R.id.lPackages)).getAdapter();
    }

    /**
     * Finds the row by package name, so list order does not matter, and fails the test when the
     * app is not listed.
     */
    static App tap(ListPackagesActivity activity, String packageName) {
        for (int i = 0; i < shown(activity).getCount(); i++) {
            App app = (App) shown(activity).getItem(i);
            if (app.getPackage_name().equals(packageName)) {
                ((ListView) activity.findViewById(R.id.lPackages)).performItemClick(null, i, 0);
                return app;
            }
        }
        throw new AssertionError(packageName + " not listed");
    }

    static void confirmMenu(ListPackagesActivity activity, int id) {
        // Menu actions ask first, so the positive answer follows the click.
        shadowOf(activity).clickMenuItem(id);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void installedAppsAreListedStoredAndToggled() {
        ListPackagesActivity a = blacklist();
        PackageDAO dao = new PackageDAO(a);
        assertTrue(dao.appExists(ALPHA) && dao.appExists(BETA));
        // Every stored app is shown.
        assertEquals(dao.getAppsCount(), shown(a).getCount());

        // Tapping this app itself gives the error toast and opens no dialog, so the latest dialog
        // stays the same one.
        Dialog before = ShadowDialog.getLatestDialog();
        tap(a, a.getPackageName());
        assertEquals(a.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());

        App alpha = tap(a, ALPHA);
        // Blocking asks first: nothing is stored as enabled until the positive answer, which also
        // sets status 1 on the listed App.
        assertFalse(dao.enabledAppExists(ALPHA));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dao.enabledAppExists(ALPHA));
        assertEquals(1, alpha.getStatus());

        // Tapping a blocked app unblocks it straight away, with no new dialog.
        Dialog confirmation = ShadowDialog.getLatestDialog();
        tap(a, ALPHA);
        assertSame(confirmation, ShadowDialog.getLatestDialog());
        assertFalse(dao.enabledAppExists(ALPHA));
    }

    @Test
    public void searchBlockAllAllowAllRefreshAndHelp() {
        ListPackagesActivity a = blacklist();
        PackageDAO dao = new PackageDAO(a);
        int all = dao.getAppsCount();
        AutoCompleteTextView search = a.findViewById(R.id.eSetText);
        search.setText("ALP");
        // The suggestions match "ALP" regardless of case and offer the app's label.
        assertEquals("Alpha", search.getAdapter().getItem(0));
        // The shown apps change only when the background filter's result is posted
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        a.findViewById(R.id.bSearchApp).performClick();
        // Only the filter has run; the full list stays until its posted result is handled.
        background.get(0).run();
        assertEquals(all, shown(a).getCount());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shown(a).getCount());
        assertEquals(ALPHA, ((App) shown(a).getItem(0)).getPackage_name());

        // Block all stores every app as enabled, and the list shows all apps again.
        confirmMenu(a, R.id.disableAll);
        assertTrue(dao.enabledAppExists(ALPHA) && dao.enabledAppExists(BETA));
        assertEquals(all, shown(a).getCount());
        confirmMenu(a, R.id.enableAll);
        assertFalse(dao.enabledAppExists(ALPHA) || dao.enabledAppExists(BETA));

        // Installed after loading, so only the refresh brings it into the list.
        install("com.example.gamma", "Gamma");
        shadowOf(a).clickMenuItem(R.id.refresh);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(all + 1, shown(a).getCount());

        // Help opens the help screen with the blacklist's own detail text.
        Intent help = MainActivityTest.menu(a, R.id.help);
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(a.getString(R.string.blacklist_help_info), help.getStringExtra("HELP_DETAIL"));
    }
}
