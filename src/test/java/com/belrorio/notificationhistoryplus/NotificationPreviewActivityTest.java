/*
 * Robolectric tests of the notification preview screen as it is reached from the list. The helpers
 * store rows through NotificationDAO, open ListNotificationsActivity with a type extra, click a
 * row and build NotificationPreviewActivity from the intent that click started, so the preview
 * gets the same extras it would get in the app. The tests check which fields are shown or hidden,
 * the summary text that is copied and shared, a confirmed delete moving the row to trash (type 0),
 * and the open counter kept in preferences that decides when an interstitial appears.
 */
package com.belrorio.notificationhistoryplus;

import static com.belrorio.notificationhistoryplus.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.belrorio.notificationhistoryplus.dao.NotificationDAO;
import com.belrorio.notificationhistoryplus.model.Notification;
import com.belrorio.notificationhistoryplus.util.DateHelper;
import com.belrorio.notificationhistoryplus.util.Globals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NotificationPreviewActivityTest {

    @Before
    public void setUp() {
        // Paused AsyncTasks run at once on the calling thread, so database loads and deletes have
        // finished before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A notification as the service stores it: absent texts are empty. */
    static Notification note(String title, long postTime) {
        Notification n = new Notification();
        n.setPackageName(RuntimeEnvironment.getApplication().getPackageName());
        n.setTitle(title);
        n.setText(""); n.setTextLines(""); n.setSubText(""); n.setTickerText(""); n.setConversationTitle("");
        n.setInfoText(""); n.setSummaryText(""); n.setTitleBig("");
        n.setPostTime(postTime);
        // Type 1 is the list that preview() opens through list(1, ...), so a row of any other type
        // would not be found at position 0.
        n.setType(1);
        return n;
    }

    /** Stores the notifications, then opens their list as MainActivity does. */
    static ListNotificationsActivity list(int type, Notification... stored) {
        Context context = RuntimeEnvironment.getApplication();
        NotificationDAO dao = new NotificationDAO(context);
        for (Notification n : stored) dao.addNotification(n);
        // The DAO is closed before the activity opens the database through its own DAO.
        dao.close();
        // The NOTIFICATION_TYPE extra decides which type of row the list loads.
        Intent intent = new Intent(context, ListNotificationsActivity.class).putExtra("NOTIFICATION_TYPE", type);
        ListNotificationsActivity activity = Robolectric.buildActivity(ListNotificationsActivity.class, intent).setup().get();
        // The main looper is drained so any work the list posted has run and the adapter is filled
        // before a row is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Clicks the row at the given position the way a user tap would, then returns the intent the
     * list started in response.
     */
    static Intent open(ListNotificationsActivity list, int position) {
        ((ListView) list.findViewById(R.id.lNotifications)).performItemClick(null, position, 0);
        return shadowOf(list).getNextStartedActivity();
    }

    static NotificationPreviewActivity preview(Notification stored) {
        return Robolectric.buildActivity(NotificationPreviewActivity.class, open(list(1, stored), 0)).setup().get();
    }

    static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Clicks a button of the latest confirmation dialog and runs its posted answer. */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void previewShowsTheStoredFieldsAndCopiesAndSharesTheSummary() {
        // Posting one hour before now makes the time-ago text read "1 hour ago", as asserted
        // below.
        long postTime = System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS;
        Notification n = note("Title", postTime);
        n.setText("Body");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4x4 PNG is stored, so the large icon can be decoded into a drawable for the
        // assertion below.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        n.setLargeIcon(png.toByteArray());
        NotificationPreviewActivity a = preview(n);

        assertEquals("Title", text(a, R.id.tNotificationTitle));
        // Only title and text were filled, so these five views are shown, while the sub text,
        // ticker, summary, picture and big large icon views stay GONE.
        for (int id : new int[]{R.id.tNotificationTitle, R.id.tNotificationText, R.id.tNotificationDate,
                R.id.tNotificationTimeAgo, R.id.iNotificationLargeIcon}) {
            assertEquals(View.VISIBLE, visibility(a, id));
        }
        for (int id : new int[]{R.id.tNotificationSubText, R.id.tNotificationTickerText, R.id.tNotificationSummaryText,
                R.id.iNotificationPicture, R.id.iNotificationLargeIconBig}) {
            assertEquals(View.GONE, visibility(a, id));
        }
        // The expected date comes from DateHelper, so the assertion follows that helper's format
        // and not a fixed string.
        String date = DateHelper.getDateTime(postTime);
        assertEquals(date, text(a, R.id.tNotificationDate));
        assertEquals("1 hour ago", text(a, R.id.tNotificationTimeAgo));
        assertNotNull(((ImageView) a.findViewById(R.id.iNotificationLargeIcon)).getDrawable());

        // The summary is the app name, package, date, a blank line, the title, a blank line and
        // the text; with this input the empty fields add no lines.
        String summary = a.getString(R.string.app_name) + "\n" + a.getPackageName() + "\n" + date + "\n\nTitle\n\nBody";
        a.findViewById(R.id.lCopyNotificationSummaryText).performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(summary, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        a.findViewById(R.id.lShareNotificationSummaryText).performClick();
        Intent share = shadowOf(a).getNextStartedActivity();
        // Sharing goes through a chooser, and the wrapped intent carries the same summary in
        // EXTRA_TEXT.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(summary, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deleteAfterConfirmationMovesTheRowToTrash() {
        // A post time of 0 hides both the date and the time-ago views.
        NotificationPreviewActivity a = preview(note("Title", 0));
        assertEquals(View.GONE, visibility(a, R.id.tNotificationDate));
        assertEquals(View.GONE, visibility(a, R.id.tNotificationTimeAgo));
        // The static flag is cleared first, so the assertion at the end shows that the delete is
        // what set it.
        ListNotificationsActivity.dataChanged = false;

        shadowOf(a).clickMenuItem(R.id.deleteTemplate);
        answer(DialogInterface.BUTTON_POSITIVE);
        NotificationDAO dao = new NotificationDAO(a);
        // After the positive answer there are no type-1 rows and one type-0 row, so the row was
        // moved to trash rather than removed.
        assertEquals(0, dao.getNotificationsCount(1));
        assertEquals(1, dao.getNotificationsCount(0));
        assertTrue(ListNotificationsActivity.dataChanged);
        assertTrue(a.isFinishing());
    }

    @Test
    public void everyFifthItemOpenShowsAnInterstitialExceptForPremiumUsers() {
        // With a non-premium user the list shows its banner ad view.
        ListNotificationsActivity list = list(1, note("Title", 1000));
        assertEquals(View.VISIBLE, visibility(list, R.id.adView));
        // The counter is reset only when the interstitial is shown
        for (int open = 1; open <= 6; open++) {
            open(list, 0);
            // Expected counter values for opens 1 to 6 are 1, 2, 3, 4, 0, 1: the fifth open shows
            // the interstitial and so resets the counter.
            assertEquals(open % 5, Globals.loadIntPreferences("main_activity_accesses", "preferences", list, -1));
        }

        // The premium flag is saved in the "inapp" preferences before the list is opened again.
        Globals.savePreferences("com.belrorio.notificationhistoryplus.inapp.premium", true, "inapp", list);
        // No new rows are stored here, so the reopened list shows the row stored above.
        ListNotificationsActivity premium = list(1);
        assertEquals(View.GONE, visibility(premium, R.id.adView));
        open(premium, 0);
        // The counter stays at the 1 left by the sixth open, so an open by a premium user does not
        // advance it.
        assertEquals(1, Globals.loadIntPreferences("main_activity_accesses", "preferences", list, -1));
    }
}
