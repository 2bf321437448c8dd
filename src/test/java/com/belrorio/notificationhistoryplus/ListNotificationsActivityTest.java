/*
 * Exercises the notification list screen for history (type 1), archived (type 2) and trash (type
 * 0) rows, each opened through its main-screen button. Rows are written straight through
 * NotificationDAO with strictly rising post times, and stored types are read back to check what
 * each action did. AsyncTask work runs inline on the test thread, but its results reach the screen
 * only when the main looper is idled, so most steps end with idle(). The helpers lay out the list,
 * long-press a row and answer the dialogs that follow.
 */
package com.belrorio.notificationhistoryplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belrorio.notificationhistoryplus.dao.NotificationDAO;
import com.belrorio.notificationhistoryplus.dao.PackageDAO;
import com.belrorio.notificationhistoryplus.model.Notification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListNotificationsActivityTest {

    /**
     * Static, so it keeps rising across tests in one run, which gives every row a later post time
     * than all rows before it and a fixed display order.
     */
    private static long postTime = 1_000_000L;

    @Before
    public void setUp() {
        // Background work runs at once on the calling thread, while its result is still posted to
        // the main looper for idle() to deliver.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With listener access on, the main screen stays open instead of handing over to the
        // welcome screen.
        MainActivityTest.setListenerAccess(true);
    }

    /**
     * Runs every task queued on the paused main looper, such as posted query results and broadcast
     * deliveries.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores a row with every NOT NULL text set, newer than the ones before; returns its id */
    static long add(String packageName, String title, int type) {
        Notification n = new Notification();
        n.setPackageName(packageName);
        n.setTitle(title);
        n.setTextLines("");
        n.setText("");
        n.setSubText("");
        n.setTickerText("");
        n.setConversationTitle("");
        n.setInfoText("");
        n.setSummaryText("");
        n.setTitleBig("");
        // Pre-increment: the first row of a run gets 1_000_001, and each later row sorts after it.
        n.setPostTime(++postTime);
        n.setType(type);
        // A DAO per call, closed at once, so no database handle stays open between steps.
        NotificationDAO dao = new NotificationDAO(RuntimeEnvironment.getApplication());
        long id = dao.addNotification(n);
        dao.close();
        return id;
    }

    /** The stored type of row id, or -1 when it is gone */
    static int typeOf(long id) {
        NotificationDAO dao = new NotificationDAO(RuntimeEnvironment.getApplication());
        Notification n = dao.getNotificationById(id);
        dao.close();
        return n == null ? -1 : n.getType();
    }

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class, MainActivityTest.launcherIntent()).setup().get();
    }

    /** Opens the list screen through the main screen button for type (1 history, 2 archived, 0 trash) */
    static ActivityController<ListNotificationsActivity> open(int type) {
        MainActivity main = main();
        // Picks the button: 1 and 2 as named, and any other value the trash.
        if (type == 1) main.showNotifications(null);
        else if (type == 2) main.showArchived(null);
        else main.showTrash(null);
        // The list screen is built from the intent the main screen started, so it gets the
        // NOTIFICATION_TYPE extra the app sets.
        Intent next = shadowOf(main).getNextStartedActivity();
        ActivityController<ListNotificationsActivity> controller =
                Robolectric.buildActivity(ListNotificationsActivity.class, next).setup();
        // Lets the screen's first load post its rows before the caller counts them.
        idle();
        return controller;
    }

    static ListView list(ListNotificationsActivity a) {
        return a.findViewById(R.id.lNotifications);
    }

    static int count(ListNotificationsActivity a) {
        return list(a).getAdapter().getCount();
    }

    static String titleAt(ListNotificationsActivity a, int position) {
        return ((Notification) list(a).getAdapter().getItem(position)).getTitle();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static void click(ListNotificationsActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** Long-presses the row at position and picks entry which of the item menu */
    static void longPress(ListNotificationsActivity a, int position, int which) {
        ListView list = list(a);
        // Measures and lays out the list by hand so it creates child views for its rows. At 4000
        // pixels tall there is room for every row these tests add, so a child index matches the
        // adapter position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // The long press must be handled; it opens the item menu, whose entry which is then
        // clicked.
        assertTrue(list.getChildAt(position).performLongClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        idle();
    }

    /**
     * Presses the positive button of the latest dialog, the confirmation the previous step opened.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void historyShowsEmptyTextThenAddsNewNotificationsLive() {
        // Only a type-2 row exists, so the history screen starts empty.
        add("com.other", "Archived one", 2);
        ListNotificationsActivity a = open(1).get();
        assertEquals(string(R.string.notifications), a.getTitle().toString());
        assertEquals(0, count(a));
        assertTrue(a.findViewById(R.id.lEmptyListNotifications).isShown());
        assertEquals(string(R.string.no_notification_info),
                ((TextView) a.findViewById(R.id.tEmptyListNotifications)).getText().toString());

        long id = add("com.chat", "Hello", 1);
        // Only the row's id travels in the broadcast; the title shown afterwards comes from the
        // stored row.
        Intent broadcast = new Intent("com.belrorio.notificationhistoryplus.NEW_NOTIFICATION")
                .setPackage(a.getPackageName()).putExtra(ListNotificationsActivity.EXTRA_NOTIFICATION_ID, id);
        RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
        idle();
        assertEquals(1, count(a));
        assertEquals("Hello", titleAt(a, 0));
        assertTrue(list(a).isShown());
        assertFalse(a.findViewById(R.id.lEmptyListNotifications).isShown());

        // Only the history screen takes new notifications
        ListNotificationsActivity archived = open(2).get();
        RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
        idle();
        // The one row is the archived seed; the broadcast added nothing.
        assertEquals(1, count(archived));

        // A screen opened now loads the stored type-1 row only
        ListNotificationsActivity again = open(1).get();
        assertEquals(1, count(again));
        assertEquals("Hello", titleAt(again, 0));
    }

    @Test
    public void fullHistoryScreenDropsItsOldestRowAsTheServiceDoes() {
        // Fills the history with 500 type-1 rows before the screen opens.
        for (int i = 1; i <= 500; i++) add("com.seed", "seed " + i, 1);
        ListNotificationsActivity a = open(1).get();
        // Posts straight to the service, as the system would, with a later post time than every
        // seed.
        Robolectric.buildService(NotificationService.class).create().get().onNotificationPosted(
                new StatusBarNotification("com.chat", "com.chat", 1, "tag", 10001, 1,
                        new android.app.Notification.Builder(a, "channel").setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle("New").build(), Process.myUserHandle(), null, ++postTime));
        idle();
        // The count stays at 500: the oldest seed is gone from index 0, and the new row is last
        // because the list runs oldest first.
        assertEquals(500, count(a));
        assertEquals("seed 2", titleAt(a, 0));
        assertEquals("New", titleAt(a, 499));
    }

    @Test
    public void archivedAndTrashShowOnlyTheirRows() {
        add("com.a", "History", 1);
        add("com.a", "Kept 1", 2);
        add("com.b", "Kept 2", 2);
        add("com.a", "Binned", 0);

        ListNotificationsActivity archived = open(2).get();
        assertEquals(string(R.string.archived), archived.getTitle().toString());
        // Rows of other types are left out, and the list runs oldest first.
        assertEquals(2, count(archived));
        assertEquals("Kept 1", titleAt(archived, 0));
        assertEquals("Kept 2", titleAt(archived, 1));

        ListNotificationsActivity trash = open(0).get();
        assertEquals(string(R.string.trash), trash.getTitle().toString());
        assertEquals(1, count(trash));
        assertEquals("Binned", titleAt(trash, 0));
    }

    @Test
    public void keywordSearchShowsTheSubsetAndCancelAndBackReturnToTheFullList() {
        long lunch = add("com.a", "Lunch at noon", 1);
        long meeting = add("com.a", "Meeting", 1);
        add("com.b", "lunch again", 1);
        long archivedLunch = add("com.b", "Lunch archived", 2);
        ListNotificationsActivity a = open(1).get();
        EditText text = a.findViewById(R.id.eSetText);
        // The archived lunch row is not counted, because this screen lists type 1 only.
        assertEquals(3, count(a));

        // The shown rows change only when the background query's result is posted
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // The upper-case query still matches "Lunch at noon" and "lunch again", so matching
        // ignores case.
        text.setText("LUNCH");
        a.findViewById(R.id.bSearchNotification).performClick();
        // The query has run, but its result is only posted, so the list still shows 3 until the
        // looper is idled.
        background.get(0).run();
        assertEquals(3, count(a));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        idle();
        assertEquals(2, count(a));
        // Search results add their count to the title.
        assertEquals(string(R.string.notifications) + " (2)", a.getTitle().toString());

        // First cancel only clears the text, the second returns to the full list
        click(a, R.id.bCancelText);
        // After the first cancel the text is empty, but the two results stay.
        assertEquals("", text.getText().toString());
        assertEquals(2, count(a));
        click(a, R.id.bCancelText);
        assertEquals(3, count(a));
        assertEquals(string(R.string.notifications), a.getTitle().toString());

        text.setText("nothing like it");
        // With no match the list is empty and shows the no-results message rather than the
        // no-notifications one.
        click(a, R.id.bSearchNotification);
        assertEquals(0, count(a));
        assertEquals(string(R.string.no_info_meets_search_criteria),
                ((TextView) a.findViewById(R.id.tEmptyListNotifications)).getText().toString());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back during a search is consumed: it restores the full list and clears the text instead
        // of closing the screen.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        idle();
        assertEquals(3, count(a));
        assertEquals("", text.getText().toString());
        assertFalse(a.isFinishing());

        // Delete all on search results moves only the rows shown to the trash
        text.setText("lunch");
        click(a, R.id.bSearchNotification);
        shadowOf(a).clickMenuItem(R.id.deleteAllNotifications);
        idle();
        confirm();
        assertEquals(0, count(a));
        assertEquals(0, typeOf(lunch));
        assertEquals(1, typeOf(meeting));
        assertEquals(2, typeOf(archivedLunch));
        // Back leaves the search and only Meeting remains in history; a second back, with no
        // search active, closes the screen.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        idle();
        assertEquals(1, count(a));
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(a.isFinishing());
    }

    @Test
    public void historyItemActionsChangeTheStoredRows() {
        // Stored in this order, so positions 0 to 3 follow it.
        long archive = add("com.a", "To archive", 1);
        long delete = add("com.a", "To delete", 1);
        long other = add("com.b", "Other app", 1);
        long otherToo = add("com.b", "Other app again", 1);
        PackageDAO packages = new PackageDAO(RuntimeEnvironment.getApplication());
        // com.b is stored with status 0, which enabledAppExists reports as false below.
        packages.createApp("com.b", 0, "B");
        ListNotificationsActivity a = open(1).get();

        // History item menu entries used here: 0 shows the app's notifications, 1 blacklists, 2
        // deletes the app's notifications, 3 archives and 4 deletes.
        longPress(a, 0, 3);
        assertEquals(2, typeOf(archive));
        assertEquals(3, count(a));
        assertEquals(string(R.string.notification_archived_successfully), ShadowToast.getTextOfLatestToast());

        // Archiving needed no confirmation, but deleting does: the type stays 1 until confirm().
        longPress(a, 0, 4);
        assertEquals(1, typeOf(delete));
        confirm();
        assertEquals(0, typeOf(delete));
        assertEquals(2, count(a));

        // Show the app's notifications: only com.b rows, counted in the title
        add("com.c", "Third app", 1);
        // The com.c row just stored belongs to another app, so it is not among the two.
        longPress(a, 0, 0);
        assertEquals(2, count(a));
        assertEquals(string(R.string.notifications) + " (2)", a.getTitle().toString());

        // Blacklisting an app already stored with status 0 turns it on
        longPress(a, 0, 1);
        // Until confirmed, the blacklist entry is not yet stored as enabled.
        assertFalse(packages.enabledAppExists("com.b"));
        confirm();
        assertTrue(packages.enabledAppExists("com.b"));
        packages.close();

        // Row 1 is the second com.b row; both of that app's rows go to the trash, and the list
        // then holds only the com.c row added above.
        longPress(a, 1, 2);
        confirm();
        assertEquals(0, typeOf(other));
        assertEquals(0, typeOf(otherToo));
        assertEquals(1, count(a));
        assertEquals("Third app", titleAt(a, 0));
    }

    @Test
    public void archivedAndTrashItemActionsDeleteRestoreAndDeleteForGood() {
        // Stored first, so it leads the trash list once moved there.
        long archived = add("com.a", "Archived", 2);
        long stays = add("com.a", "Stays", 0);
        long gone = add("com.a", "Delete me", 0);

        ListNotificationsActivity archive = open(2).get();
        // In the archived menu entry 3 deletes, and after confirming the row moves to the trash
        // rather than out of the store.
        longPress(archive, 0, 3);
        confirm();
        assertEquals(0, typeOf(archived));
        assertEquals(0, count(archive));

        ListNotificationsActivity trash = open(0).get();
        // Three trash rows now; in this menu entry 4 restores to history with no confirmation, and
        // entry 5 deletes for good.
        assertEquals(3, count(trash));
        longPress(trash, 0, 4);
        assertEquals(1, typeOf(archived));
        assertEquals(string(R.string.notification_restored_successfully), ShadowToast.getTextOfLatestToast());

        // With the restored row gone, position 1 is "Delete me"; afterwards its row no longer
        // exists at all.
        longPress(trash, 1, 5);
        confirm();
        assertEquals(-1, typeOf(gone));
        assertEquals(0, typeOf(stays));
        assertEquals(1, count(trash));

        // An app not stored yet is added to the blacklist
        longPress(trash, 0, 1);
        confirm();
        PackageDAO packages = new PackageDAO(trash);
        assertTrue(packages.enabledAppExists("com.a"));
        packages.close();
    }

    @Test
    public void menuRefreshReloadsAndDeleteAllEmptiesTheScreen() {
        long first = add("com.a", "One", 1);
        ListNotificationsActivity a = open(1).get();
        // Stored after the screen loaded, so the count stays 1 until a reload.
        long second = add("com.a", "Two", 1);
        assertEquals(1, count(a));
        shadowOf(a).clickMenuItem(R.id.refreshNotifications);
        idle();

        // In history, delete all moves both rows to the trash and shows a success toast.
        shadowOf(a).clickMenuItem(R.id.deleteAllNotifications);
        idle();
        confirm();
        assertEquals(0, count(a));
        assertEquals(0, typeOf(first));
        assertEquals(0, typeOf(second));
        assertEquals(string(R.string.notifications_deleted_successfully), ShadowToast.getTextOfLatestToast());

        ListNotificationsActivity trash = open(0).get();
        assertEquals(2, count(trash));
        // In the trash, delete all removes the rows from the store for good.
        shadowOf(trash).clickMenuItem(R.id.deleteAllNotifications);
        idle();
        confirm();
        assertEquals(-1, typeOf(first));
        assertEquals(-1, typeOf(second));
        assertEquals(0, count(trash));
    }
}
