/*
 * End-to-end tests of NotificationService.onNotificationPosted. Each test builds a platform
 * notification, wraps it in a StatusBarNotification, calls the listener method directly, then
 * drains the main looper and reads the results back through NotificationDAO and the shadow's
 * record of sent broadcasts. They cover which fields are extracted (inbox lines, big text, styled
 * text, bitmaps), skipping blacklisted apps and repeats, the history cap that moves the oldest
 * rows to trash and trims the trash, and the renumbering of row ids once the key reaches the int
 * limit.
 */
package com.belrorio.notificationhistoryplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.belrorio.notificationhistoryplus.dao.DBHelper;
import com.belrorio.notificationhistoryplus.dao.NotificationDAO;
import com.belrorio.notificationhistoryplus.dao.PackageDAO;
import com.belrorio.notificationhistoryplus.model.Notification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    /**
     * Action of the broadcast sent after a notification is stored.
     */
    static final String NEW = "com.belrorio.notificationhistoryplus.NEW_NOTIFICATION";
    Application app;
    NotificationService service;
    NotificationDAO dao;

    @Before
    public void setUp() {
        // Paused AsyncTasks run at once on the calling thread, so storing finishes inside post().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // The service is only created, not bound as a listener; tests feed it by calling
        // onNotificationPosted directly.
        service = Robolectric.buildService(NotificationService.class).create().get();
        dao = new NotificationDAO(app);
    }

    android.app.Notification.Builder builder(CharSequence title, String text) {
        return new android.app.Notification.Builder(app, "channel").setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title).setContentText(text);
    }

    void post(String pkg, int id, android.app.Notification.Builder builder, long postTime) {
        // The id passed here becomes the stored notification id and the last argument becomes the
        // stored post time; the uid and pid values are not checked by these tests.
        service.onNotificationPosted(new StatusBarNotification(pkg, pkg, id, "tag", 10001, 1,
                builder.build(), Process.myUserHandle(), null, postTime));
        // Draining the main looper lets anything the service posted, such as its broadcasts, run
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a row with every text field empty, for tests that write straight into the table.
     */
    static Notification row(String title, long postTime, int type) {
        Notification n = new Notification();
        n.setPackageName("p"); n.setTitle(title); n.setTextLines(""); n.setText(""); n.setSubText("");
        n.setTickerText(""); n.setConversationTitle(""); n.setInfoText(""); n.setSummaryText("");
        n.setTitleBig(""); n.setPostTime(postTime); n.setType(type);
        return n;
    }

    /**
     * Keeps only the broadcasts recorded by the shadow application whose action equals the given
     * one, in the order they were sent.
     */
    List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction())) found.add(intent);
        return found;
    }

    @Test
    public void postedNotificationIsStoredAndBroadcast() {
        // The inbox lines are stored joined by a newline ("Hi\nLunch?"), apart from the content
        // text.
        post("com.example.chat", 7, builder("Anna", "2 new messages")
                .setLargeIcon(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
                .setStyle(new android.app.Notification.InboxStyle().addLine("Hi").addLine("Lunch?")), 1234L);

        List<Notification> rows = dao.getAllNotifications(null, null);
        assertEquals(1, rows.size());
        Notification stored = rows.get(0);
        assertEquals("com.example.chat", stored.getPackageName());
        assertEquals("Anna", stored.getTitle());
        assertEquals("2 new messages", stored.getText());
        assertEquals("Hi\nLunch?", stored.getTextLines());
        assertEquals(7, stored.getNotificationId());
        assertEquals(1234L, stored.getPostTime());
        assertEquals(1, stored.getType());
        assertNotNull(stored.getLargeIcon());

        List<Intent> sent = broadcasts(NEW);
        assertEquals(1, sent.size());
        // The broadcast carries the new row's _id as a long extra "id" and is addressed only to
        // this app's package.
        assertEquals(stored.get_id(), sent.get(0).getLongExtra("id", -1));
        assertEquals(app.getPackageName(), sent.get(0).getPackage());
    }

    @Test
    public void blacklistedAppAndRepeatAreNotStored() {
        // Status 1 marks the package as blocked, so its notification is dropped before it is
        // stored.
        new PackageDAO(app).createApp("com.example.blocked", 1, "Blocked");
        post("com.example.blocked", 1, builder("Ad", "Buy now"), 10L);
        assertEquals(0, dao.getAllNotifications(null, null).size());

        post("com.example.mail", 1, builder("Bob", "Hello"), 20L);
        // A second post from the same package with the same title and text, though under another
        // id and post time, is neither stored nor broadcast.
        post("com.example.mail", 2, builder("Bob", "Hello"), 30L);
        assertEquals(1, dao.getAllNotifications(null, null).size());
        assertEquals(1, broadcasts(NEW).size());
    }

    @Test
    public void fullHistoryMovesOldestToTrashAndCutsTrash() {
        // A thousand rows are written in one transaction: t1 to t500 as trash (type 0) and t501 to
        // t1000 as history (type 1), each with post time i, so t1 and t501 are the oldest of their
        // type.
        SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
        db.beginTransaction();
        for (int i = 1; i <= 1000; i++)
            db.insert(DBHelper.TABLE_NOTIFICATIONS, null, dao.getNotificationContentValues(row("t" + i, i, i <= 500 ? 0 : 1)));
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        // Adding one row to a full history of 500 moves the oldest history row (t501) to trash,
        // which then holds 501 rows and drops its oldest (t1), leaving 500 of each type.
        post("com.example.news", 1, builder("Latest", "Story"), 5000L);

        assertEquals(500, dao.getNotificationsCount(1));
        assertEquals(500, dao.getNotificationsCount(0));
        assertEquals(0, dao.getAllNotifications("title = ?", new String[]{"t1"}).size());
        assertEquals(0, dao.getAllNotifications("title = ?", new String[]{"t501"}).get(0).getType());
        assertEquals(1, dao.getAllNotifications("title = ?", new String[]{"Latest"}).get(0).getType());
    }

    @Test
    public void idAtTheIntLimitRenumbersRowsAndBroadcastsRefresh() {
        ContentValues values = dao.getNotificationContentValues(row("old", 1L, 1));
        // A key one below the int limit makes the next insert get Integer.MAX_VALUE as its id.
        values.put(DBHelper.COLUMN_NOTIFICATION_ID, Integer.MAX_VALUE - 1);
        SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
        db.insert(DBHelper.TABLE_NOTIFICATIONS, null, values);
        db.close();

        // The big picture and big large icon are added so the test can check that blob columns
        // survive the renumbering.
        post("com.example.news", 1, builder("Latest", "Story").setStyle(new android.app.Notification.BigPictureStyle()
                .bigPicture(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
                .bigLargeIcon(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888))), 5000L);

        // When the limit is reached, no NEW broadcast is sent; a single REFRESH broadcast carries
        // the id the row had before the rows were renumbered to 1 and 2.
        assertTrue(broadcasts(NEW).isEmpty());
        List<Intent> refresh = broadcasts("com.belrorio.notificationhistoryplus.REFRESH");
        assertEquals(1, refresh.size());
        assertEquals(Integer.MAX_VALUE, refresh.get(0).getLongExtra("id", -1));
        assertEquals("old", dao.getNotificationById(1).getTitle());
        assertEquals("Latest", dao.getNotificationById(2).getTitle());
        assertNotNull(dao.getNotificationById(2).getPicture());
        assertNotNull(dao.getNotificationById(2).getLargeIconBig());
        assertNull(dao.getNotificationById(Integer.MAX_VALUE));

        // A failed re-insert rolls the renumbering back, so no row is lost
        db = new DBHelper(app).getWritableDatabase();
        // The trigger refuses only rows titled Latest, so resetPrimaryKey fails on that row while
        // the insert of the old row would succeed.
        db.execSQL("CREATE TRIGGER no_space BEFORE INSERT ON " + DBHelper.TABLE_NOTIFICATIONS + " WHEN NEW."
                + DBHelper.COLUMN_NOTIFICATION_TITLE + " = 'Latest' BEGIN SELECT RAISE(ABORT, 'disk full'); END");
        db.close();
        // resetPrimaryKey is called directly here, without posting a notification.
        dao.resetPrimaryKey();
        assertEquals("old", dao.getNotificationById(1).getTitle());
        assertEquals("Latest", dao.getNotificationById(2).getTitle());
    }

    @Test
    public void styledTitleAndSummaryAreStoredWithTheirText() {
        SpannableString title = new SpannableString("Bold title");
        // Spans are set on the title and the summary, yet the stored values compare equal to plain
        // strings, so only the text is kept.
        title.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString summary = new SpannableString("3 more");
        summary.setSpan(new StyleSpan(Typeface.ITALIC), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // With BigTextStyle, the big text is stored in textLines and the summary text in
        // summaryText.
        post("com.example.mail", 3, builder(title, "Body").setStyle(new android.app.Notification.BigTextStyle()
                .bigText("The whole long body").setSummaryText(summary)), 99L);

        Notification stored = dao.getAllNotifications(null, null).get(0);
        assertEquals("Bold title", stored.getTitle());
        assertEquals("3 more", stored.getSummaryText());
        assertEquals("The whole long body", stored.getTextLines());
    }
}
