/*
 * Defines the SQLite schema of the notification history database, creates and upgrades it, and
 * checks whether a backup file matches that schema. The helper builds a packages table and a
 * notifications table from the column constants, and NotificationDAO reads and writes through
 * these same names. Opening the database goes through onConfigure, then onCreate for a new file,
 * or onUpgrade when the stored version is lower than DATABASE_VERSION. checkDbIsValid is static
 * and needs no helper instance: it opens a given file read-only and compares each table's columns
 * with the DAO column lists.
 */
package com.belrorio.notificationhistoryplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.belrorio.notificationhistoryplus.model.Table;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {

    public static final String TAG = "DBHelper";

    public static final String DATABASE_NAME = "notification.history.log";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on databases stored with a lower
     * version, so each raise needs a matching step there.
     */
    private static final int DATABASE_VERSION = 2;

    public static final String TABLE_PACKAGES = "packages";
    public static final String COLUMN_PACKAGE_ID = "_id";
    public static final String COLUMN_PACKAGE_NAME = "package_name";
    public static final String COLUMN_PACKAGE_STATUS = "status";
    public static final String COLUMN_PACKAGE_APP_NAME = "app_name";

    public static final String TABLE_NOTIFICATIONS = "notifications";
    public static final String COLUMN_NOTIFICATION_ID = "_id";
    public static final String COLUMN_NOTIFICATION_PACKAGE_NAME = "package_name";
    public static final String COLUMN_NOTIFICATION_TITLE = "title";
    public static final String COLUMN_NOTIFICATION_TEXT_LINES = "text_lines";
    public static final String COLUMN_NOTIFICATION_TEXT = "text";
    public static final String COLUMN_NOTIFICATION_SUB_TEXT = "sub_text";
    public static final String COLUMN_NOTIFICATION_TICKER_TEXT = "ticker_text";
    public static final String COLUMN_NOTIFICATION_LARGE_ICON = "large_icon";
    public static final String COLUMN_NOTIFICATION_SMALL_ICON = "small_icon";
    public static final String COLUMN_NOTIFICATION_CONVERSATION_TITLE = "conversation_title";
    public static final String COLUMN_NOTIFICATION_INFO_TEXT = "info_text";
    public static final String COLUMN_NOTIFICATION_SUMMARY_TEXT = "summary_text";
    public static final String COLUMN_NOTIFICATION_TITLE_BIG = "title_big";
    public static final String COLUMN_NOTIFICATION_PICTURE = "picture";
    public static final String COLUMN_NOTIFICATION_LARGE_ICON_BIG = "large_icon_big";
    public static final String COLUMN_NOTIFICATION_NOTIFICATION_ID = "notification_id";
    public static final String COLUMN_NOTIFICATION_POST_TIME = "post_time";
    public static final String COLUMN_NOTIFICATION_READ = "read";
    public static final String COLUMN_NOTIFICATION_TYPE = "type";

    /**
     * app_name is declared NOT NULL only in newly created databases; databases upgraded from
     * version 1 receive it through upgradeVersion2 as a nullable column.
     */
    private static final String SQL_CREATE_TABLE_PACKAGES = "CREATE TABLE " + TABLE_PACKAGES +
            "(" + COLUMN_PACKAGE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_PACKAGE_NAME + " TEXT NOT NULL, " +
            COLUMN_PACKAGE_STATUS + " INTEGER NOT NULL, " +
            COLUMN_PACKAGE_APP_NAME + " TEXT NOT NULL );";

    /**
     * The text columns are NOT NULL, so an insert whose ContentValues holds null for any of them
     * fails; only the three blob columns and small_icon accept null. This column set must stay
     * equal to NotificationDAO.mAllColumns, because checkDbIsValid rejects any difference.
     */
    private static final String NOTIFICATION_FIELDS =
            COLUMN_NOTIFICATION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_NOTIFICATION_PACKAGE_NAME + " TEXT NOT NULL, " +
            COLUMN_NOTIFICATION_TITLE + " TEXT NOT NULL, " +
            COLUMN_NOTIFICATION_TEXT_LINES + " TEXT NOT NULL, " +
            COLUMN_NOTIFICATION_TEXT + " TEXT NOT NULL, " +
            COLUMN_NOTIFICATION_SUB_TEXT + " TEXT NOT NULL, " +
            COLUMN_NOTIFICATION_TICKER_TEXT + " TEXT NOT NULL, " +
            COLUMN_NOTIFICATION_LARGE_ICON + " BLOB, " +
            COLUMN_NOTIFICATION_SMALL_ICON + " INTEGER, " +
            COLUMN_NOTIFICATION_CONVERSATION_TITLE + " TEXT NOT NULL, " +
            COLUMN_NOTIFICATION_INFO_TEXT + " TEXT NOT NULL, " +
            COLUMN_NOTIFICATION_SUMMARY_TEXT + " TEXT NOT NULL, " +
            COLUMN_NOTIFICATION_TITLE_BIG + " TEXT NOT NULL, " +
            COLUMN_NOTIFICATION_PICTURE + " BLOB, " +
            COLUMN_NOTIFICATION_LARGE_ICON_BIG + " BLOB, " +
            COLUMN_NOTIFICATION_NOTIFICATION_ID + " INTEGER NOT NULL, " +
            COLUMN_NOTIFICATION_POST_TIME + " INTEGER NOT NULL, " +
            COLUMN_NOTIFICATION_READ + " INTEGER NOT NULL, " +
            COLUMN_NOTIFICATION_TYPE + " INTEGER NOT NULL";

    private static final String SQL_CREATE_TABLE_NOTIFICATIONS = "CREATE TABLE " + TABLE_NOTIFICATIONS +
            "(" + NOTIFICATION_FIELDS + ");";

    public DBHelper (Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(SQL_CREATE_TABLE_PACKAGES);
        database.execSQL(SQL_CREATE_TABLE_NOTIFICATIONS);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // With write-ahead logging off, committed data goes into the database file itself rather
        // than into a separate -wal file. onConfigure runs before onCreate and onUpgrade.
        db.disableWriteAheadLogging();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading the database from version " + oldVersion + " to " + newVersion);

        // Steps are chosen by comparing oldVersion, so a version-1 file reaches version 2 by
        // gaining app_name. Later steps belong below in ascending order, so one upgrade can run
        // several of them in turn.
        if(oldVersion < 2) upgradeVersion2(db);
    }

    /**
     * Update database to add field app_name in packages
     * @param db
     */
    public void upgradeVersion2(SQLiteDatabase db) {
        // SQLite refuses ADD COLUMN with NOT NULL unless a non-null default is given, so every
        // existing row gets NULL in app_name.
        db.execSQL("ALTER TABLE "+DBHelper.TABLE_PACKAGES+" ADD COLUMN "+DBHelper.COLUMN_PACKAGE_APP_NAME+" TEXT;");
    }

    /**
     * Returns true only if both tables exist and each has exactly the expected columns, in any
     * order. For example, a version-1 backup lacks app_name, so getColumnIndexOrThrow throws
     * IllegalArgumentException and the result is false. A missing table raises SQLiteException,
     * which also gives false.
     */
    public static boolean checkDbIsValid(File backup) {
        SQLiteDatabase tempDb = null;
        Cursor cursor = null;
        try {
            List<Table> tableList = new ArrayList<>();
            tableList.add(new Table(TABLE_PACKAGES, PackageDAO.mAllColumns));
            tableList.add(new Table(TABLE_NOTIFICATIONS, NotificationDAO.mAllColumns));

            // The file is opened read-only, so the check cannot change the backup it inspects.
            tempDb = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READONLY);

            for (Table table : tableList) {
                // A null column list selects every column, so the cursor's names reflect the
                // file's real schema rather than the expected one.
                cursor = tempDb.query(true, table.getName(), null, null, null, null, null, null, null);
                String[] columns = table.getColumns();

                for (String c : columns)
                    cursor.getColumnIndexOrThrow(c);

                // This second pass finds extra columns that the first pass cannot see. For
                // example, a table holding all expected columns plus one more passes the first
                // loop and fails here.
                for (String c : cursor.getColumnNames())
                    if (!Arrays.asList(table.getColumns()).contains(c)) {
                        return false;
                    }
                cursor.close();
            }

            // The isOpen check in finally keeps this close from being repeated there.
            tempDb.close();
            return true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // An early return or an exception skips the closes above
            if (cursor != null && !cursor.isClosed()) cursor.close();
            if (tempDb != null && tempDb.isOpen()) tempDb.close();
        }
    }
}
