/*
 * Tests of the data layer against the Robolectric application's database. They cover PackageDAO's
 * blacklist lookups and its refresh from the package manager, the selection strings and arguments
 * QueryHelper builds for the list, DBHelper.checkDbIsValid on the app's own file and on hand-made
 * files, and the upgrade of a version-1 database. databaseFile writes those hand-made files with
 * the chosen table names and columns, so that each check and the upgrade start from a known
 * schema.
 */
package com.belrorio.notificationhistoryplus.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;

import com.belrorio.notificationhistoryplus.model.App;
import com.belrorio.notificationhistoryplus.model.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataAccessTest {

    /**
     * Robolectric provides a fresh application for each test, so every test starts with no
     * database.
     */
    final Application context = RuntimeEnvironment.getApplication();

    static Notification row(String pkg, int type, long postTime) {
        Notification n = new Notification();
        n.setPackageName(pkg); n.setTitle(""); n.setTextLines(""); n.setText(""); n.setSubText("");
        n.setTickerText(""); n.setConversationTitle(""); n.setInfoText(""); n.setSummaryText("");
        n.setTitleBig(""); n.setPostTime(postTime); n.setType(type);
        return n;
    }

    /** A database file with the two tables and the given columns; _id is the integer key. */
    static File databaseFile(File file, String[] packageColumns, String otherTable, String[] notificationColumns) {
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // replaceFirst turns the first "_id" in the joined column list into the integer
        // autoincrement key, so column arrays such as mAllColumns can be passed as they are.
        db.execSQL("CREATE TABLE packages(" + String.join(", ", packageColumns)
                .replaceFirst("_id", "_id INTEGER PRIMARY KEY AUTOINCREMENT") + ")");
        db.execSQL("CREATE TABLE " + otherTable + "(" + String.join(", ", notificationColumns)
                .replaceFirst("_id", "_id INTEGER PRIMARY KEY AUTOINCREMENT") + ")");
        db.close();
        return file;
    }

    List<String> titles(NotificationDAO dao, String selection, List<String> args) {
        List<String> titles = new ArrayList<>();
        // Selection arguments are handed over as an array in the order they were added, which must
        // match the order of the ? placeholders.
        for (Notification n : dao.getAllNotifications(selection, args.toArray(new String[0])))
            titles.add(n.getTitle());
        return titles;
    }

    @Test
    public void blacklistLookupAndInstalledAppsRefresh() {
        PackageDAO dao = new PackageDAO(context);
        dao.createApp("com.example.blocked", 1, "Blocked");
        dao.createApp("com.example.allowed", 0, "Allowed");
        // enabledAppExists is true only for a stored package with status 1, while appExists is
        // true for any stored package.
        assertTrue(dao.enabledAppExists("com.example.blocked"));
        assertFalse(dao.enabledAppExists("com.example.allowed"));
        assertFalse(dao.enabledAppExists("com.example.unknown"));
        assertTrue(dao.appExists("com.example.allowed"));
        assertFalse(dao.appExists("com.example.unknown"));

        for (String pkg : new String[]{"com.example.blocked", "com.example.game"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.nonLocalizedLabel = "Label " + pkg;
            // Each fake package is installed in the shadow package manager, with nonLocalizedLabel
            // as its label.
            shadowOf(context.getPackageManager()).installPackage(info);
        }
        int blocked = 0;
        App game = null;
        // After the refresh, the blocked package appears once and keeps status 1, and the newly
        // seen game gets its label and status 0.
        for (App app : dao.refreshInstalledApplications(context)) {
            if (app.getPackage_name().equals("com.example.blocked")) {
                blocked++;
                assertEquals(1, app.getStatus());
            }
            if (app.getPackage_name().equals("com.example.game")) game = app;
        }
        assertEquals(1, blocked);
        assertEquals("Label com.example.game", game.getApp_name());
        assertEquals(0, game.getStatus());
    }

    @Test
    public void keywordAndPackageSelectionsAsTheListBuildsThem() {
        NotificationDAO dao = new NotificationDAO(context);
        Notification a = row("com.example.a", 1, 1); a.setTitle("Hello there"); dao.addNotification(a);
        Notification b = row("com.example.b", 1, 2); b.setTitle("b"); b.setTitleBig("say HELLO"); dao.addNotification(b);
        Notification c = row("com.example.a", 1, 3); c.setTitle("c"); c.setText("nothing"); dao.addNotification(c);
        Notification d = row("com.example.a", 2, 4); d.setTitle("d"); d.setTextLines("hello archived"); dao.addNotification(d);

        // The type clause is added to an empty selection, so its arguments come first and keyword
        // arguments are appended after them.
        String selection = QueryHelper.getQuerySelection("", QueryHelper.typeQuerySelection);
        List<String> args = new ArrayList<>(Arrays.asList(QueryHelper.getTypeQuerySelectionArgs(1)));
        List<String> keywordArgs = new ArrayList<>(args);
        keywordArgs.addAll(Arrays.asList(QueryHelper.getKeywordQuerySelectionArgs("hElLo")));
        // The mixed-case "hElLo" matches a's title and b's titleBig regardless of case; c has no
        // match, and d matches only in textLines but is type 2, so it is excluded.
        assertEquals(Arrays.asList("Hello there", "b"), titles(dao,
                QueryHelper.getQuerySelection(selection, QueryHelper.keywordQuerySelection), keywordArgs));

        // Package arguments are appended to the type-only list, since the keyword arguments were
        // added to a copy.
        args.addAll(Arrays.asList(QueryHelper.getPackageNameQuerySelectionArgs("com.example.a")));
        assertEquals(Arrays.asList("Hello there", "c"), titles(dao,
                QueryHelper.getQuerySelection(selection, QueryHelper.packageNameQuerySelection), args));
    }

    @Test
    public void checkDbIsValidAcceptsOnlyTheAppSchema() {
        // Constructing the DAO creates the app's database file, which must then pass the check.
        new NotificationDAO(context);
        assertTrue(DBHelper.checkDbIsValid(context.getDatabasePath(DBHelper.DATABASE_NAME)));

        File dir = context.getDir("checks", 0);
        String[] columns = NotificationDAO.mAllColumns;
        String[] extra = Arrays.copyOf(columns, columns.length + 1);
        extra[columns.length] = "extra";
        // Each rejected file breaks one rule: a misnamed notifications table, an extra column, a
        // missing column, and a file that does not exist.
        assertFalse(DBHelper.checkDbIsValid(databaseFile(new File(dir, "other"), PackageDAO.mAllColumns, "other", columns)));
        assertFalse(DBHelper.checkDbIsValid(databaseFile(new File(dir, "extra"), PackageDAO.mAllColumns, "notifications", extra)));
        assertFalse(DBHelper.checkDbIsValid(databaseFile(new File(dir, "missing"), PackageDAO.mAllColumns, "notifications",
                Arrays.copyOf(columns, columns.length - 1))));
        assertFalse(DBHelper.checkDbIsValid(new File(dir, "absent")));
    }

    @Test
    public void versionOneDatabaseIsUpgraded() {
        // The version-1 packages table has only _id, package_name and status, with no app name
        // column.
        File file = databaseFile(context.getDatabasePath(DBHelper.DATABASE_NAME),
                new String[]{"_id", "package_name TEXT", "status INTEGER"}, "notifications", NotificationDAO.mAllColumns);
        SQLiteDatabase v1 = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        v1.execSQL("INSERT INTO packages(package_name, status) VALUES (?, ?)", new Object[]{"com.example.old", 1});
        v1.execSQL("INSERT INTO notifications(package_name, title, type) VALUES (?, ?, ?)",
                new Object[]{"com.example.old", "kept", 1});
        // Marking the file as version 1 makes the next open through DBHelper run its upgrade.
        v1.setVersion(1);
        v1.close();

        PackageDAO packages = new PackageDAO(context);
        assertTrue(packages.enabledAppExists("com.example.old"));
        // The upgrade fills an existing package's app name with its package name, while rows added
        // after the upgrade keep the name they are given.
        assertEquals("com.example.old", packages.getAllApps().get(0).getApp_name());
        packages.createApp("com.example.new", 0, "New");
        assertEquals("New", packages.getAllApps().get(1).getApp_name());
        assertEquals("kept", new NotificationDAO(context).getAllNotifications(null, null).get(0).getTitle());
        // After the upgrade, the same file passes the schema check.
        assertTrue(DBHelper.checkDbIsValid(file));
    }
}
