/*
 * Tests of the advanced search and of backup and restore, driven through the real activities with
 * helpers shared from ListNotificationsActivityTest. For search, the list starts SearchActivity;
 * the form is filled and submitted, the form finishes and broadcasts a SEARCH action, and the list
 * reloads with the matches. For backup, SettingsActivity buttons are pressed and their result is
 * read from the toast; a restore sets BackupHelper.dataChanged, and an open list that is paused
 * and then resumed reloads from the restored data and clears the flag.
 */
package com.belrorio.notificationhistoryplus;

import static com.belrorio.notificationhistoryplus.ListNotificationsActivityTest.add;
import static com.belrorio.notificationhistoryplus.ListNotificationsActivityTest.count;
import static com.belrorio.notificationhistoryplus.ListNotificationsActivityTest.idle;
import static com.belrorio.notificationhistoryplus.ListNotificationsActivityTest.open;
import static com.belrorio.notificationhistoryplus.ListNotificationsActivityTest.string;
import static com.belrorio.notificationhistoryplus.ListNotificationsActivityTest.titleAt;
import static com.belrorio.notificationhistoryplus.ListNotificationsActivityTest.typeOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.Spinner;

import com.belrorio.notificationhistoryplus.util.BackupHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchAndBackupTest {

    @Before
    public void setUp() {
        // Paused AsyncTasks run at once on the calling thread, so list loads finish before the
        // assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The MainActivityTest helper is used to report listener access as granted for every test.
        MainActivityTest.setListenerAccess(true);
    }

    /** Opens the advanced search from the list, fills it in and presses its search button */
    private static void advancedSearch(ListNotificationsActivity list, String keyword, int appPosition, int appCount) {
        list.findViewById(R.id.bSearchNotificationAdvanced).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next).setup().get();
        Spinner apps = search.findViewById(R.id.sSearchApp);
        // The app spinner's count shows which apps the form offers for the list's type.
        assertEquals(appCount, apps.getCount());
        ((EditText) search.findViewById(R.id.eSearchKeyword)).setText(keyword);
        apps.setSelection(appPosition);
        search.findViewById(R.id.bSearch).performClick();
        // Submitting finishes the form and sends the query as the latest broadcast.
        assertTrue(search.isFinishing());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.belrorio.notificationhistoryplus.SEARCH", sent.get(sent.size() - 1).getAction());
        // Draining lets the list receive the SEARCH broadcast and reload before the caller's
        // assertions.
        idle();
    }

    @Test
    public void advancedSearchBroadcastsItsQueryAndTheListShowsTheMatches() {
        // Three archived (type 2) rows come from com.a and com.b, and the history row from com.c
        // has another type, so com.c is not offered and never matches.
        add("com.a", "Hello one", 2);
        add("com.b", "Hello two", 2);
        add("com.a", "Bye", 2);
        add("com.c", "Hello history", 1);
        ListNotificationsActivity list = open(2).get();

        // Apps of this type only: all apps, com.a, com.b
        advancedSearch(list, "hello", 1, 3);
        // "hello" with com.a leaves only "Hello one", and the title shows the archived label with
        // the match count in parentheses.
        assertEquals(1, count(list));
        assertEquals("Hello one", titleAt(list, 0));
        assertEquals(string(R.string.archived) + " (1)", list.getTitle().toString());

        // An empty keyword filters by app only, giving com.a's two archived rows with "Bye"
        // second.
        advancedSearch(list, "", 1, 3);
        assertEquals(2, count(list));
        assertEquals("Bye", titleAt(list, 1));

        // Position 0 is all apps, so both archived "Hello" rows match.
        advancedSearch(list, "hello", 0, 3);
        assertEquals(2, count(list));
        assertEquals("Hello two", titleAt(list, 1));
    }

    private static SettingsActivity settings() {
        // Settings is reached through the main menu, as a user would open it.
        MainActivity main = ListNotificationsActivityTest.main();
        shadowOf(main).clickMenuItem(R.id.settings);
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
    }

    /** Presses a settings button and returns the toast it shows */
    private static String press(SettingsActivity settings, int button) {
        ShadowToast.reset();
        settings.findViewById(button).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void restoreBringsBackTheBackupAndTheOpenListReloadsIt() {
        add("com.a", "Saved 1", 1);
        add("com.a", "Saved 2", 1);
        SettingsActivity settings = settings();
        assertEquals(string(R.string.backup_successful), press(settings, R.id.bBackup));

        // add returns the new row's id, which typeOf reads back after the restore.
        long later = add("com.a", "After the backup", 1);
        ActivityController<ListNotificationsActivity> controller = open(1);
        ListNotificationsActivity list = controller.get();
        assertEquals(3, count(list));
        // The list is paused so that resuming it later runs its reload check.
        controller.pause();

        assertEquals(string(R.string.restore_successful), press(settings, R.id.bRestore));
        assertTrue(BackupHelper.dataChanged);
        // After the restore, typeOf reports -1 for the row added after the backup.
        assertEquals(-1, typeOf(later));

        // On resume, the list sees the flag, reloads the two saved rows and clears the flag.
        controller.resume();
        idle();
        assertFalse(BackupHelper.dataChanged);
        assertEquals(2, count(list));
        assertEquals("Saved 2", titleAt(list, 1));
    }

    @Test
    public void restoreRefusesAMissingOrInvalidBackupAndKeepsTheData() throws Exception {
        SettingsActivity settings = settings();
        // No database yet: nothing to back up
        assertEquals(string(R.string.backup_failed), press(settings, R.id.bBackup));
        // The row is added after the failed backup, so the backup file still does not exist for
        // the first restore below.
        long kept = add("com.a", "Kept", 1);
        File backup = BackupHelper.getBackupFile(settings);
        String failed = string(R.string.restore_failed);

        assertFalse(backup.exists());
        // Restore refuses three inputs in turn: a missing file, a file of non-database bytes, and
        // a valid SQLite file with a foreign table.
        assertEquals(failed, press(settings, R.id.bRestore));

        Files.write(backup.toPath(), "not a database".getBytes());
        assertEquals(failed, press(settings, R.id.bRestore));

        // The text file is deleted so openOrCreateDatabase creates a fresh database at that path.
        backup.delete();
        SQLiteDatabase other = SQLiteDatabase.openOrCreateDatabase(backup, null);
        other.execSQL("CREATE TABLE other (name TEXT)");
        other.close();
        assertEquals(failed, press(settings, R.id.bRestore));

        // Every refused restore leaves the flag unset and the kept row still of type 1.
        assertFalse(BackupHelper.dataChanged);
        assertEquals(1, typeOf(kept));
    }
}
