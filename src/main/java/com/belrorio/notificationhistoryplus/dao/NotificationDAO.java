package com.belrorio.notificationhistoryplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrorio.notificationhistoryplus.model.App;
import com.belrorio.notificationhistoryplus.model.Notification;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Notification Data Access Object
 * This class is responsible for notifications related database operations
 * Operations can be adding, editing, removing or getting data from save data
 */
public class NotificationDAO {

    public static final String TAG = "NotificationDAO";

    // Database Fields
    private SQLiteDatabase mDatabase;
    private DBHelper mDbHelper;
    private Context mContext;
    /**
     * This is both the query projection and the column set that DBHelper.checkDbIsValid expects. A
     * new column must be added here, in DBHelper.NOTIFICATION_FIELDS, in
     * getNotificationContentValues and in cursorToNotification.
     */
    public static String[] mAllColumns = { DBHelper.COLUMN_NOTIFICATION_ID,
                                            DBHelper.COLUMN_NOTIFICATION_PACKAGE_NAME,
                                            DBHelper.COLUMN_NOTIFICATION_TITLE,
                                            DBHelper.COLUMN_NOTIFICATION_TEXT_LINES,
                                            DBHelper.COLUMN_NOTIFICATION_TEXT,
                                            DBHelper.COLUMN_NOTIFICATION_SUB_TEXT,
                                            DBHelper.COLUMN_NOTIFICATION_TICKER_TEXT,
                                            DBHelper.COLUMN_NOTIFICATION_LARGE_ICON,
                                            DBHelper.COLUMN_NOTIFICATION_SMALL_ICON,
                                            DBHelper.COLUMN_NOTIFICATION_CONVERSATION_TITLE,
                                            DBHelper.COLUMN_NOTIFICATION_INFO_TEXT,
                                            DBHelper.COLUMN_NOTIFICATION_SUMMARY_TEXT,
                                            DBHelper.COLUMN_NOTIFICATION_TITLE_BIG,
                                            DBHelper.COLUMN_NOTIFICATION_PICTURE,
                                            DBHelper.COLUMN_NOTIFICATION_LARGE_ICON_BIG,
                                            DBHelper.COLUMN_NOTIFICATION_NOTIFICATION_ID,
                                            DBHelper.COLUMN_NOTIFICATION_POST_TIME,
                                            DBHelper.COLUMN_NOTIFICATION_READ,
                                            DBHelper.COLUMN_NOTIFICATION_TYPE};

    /**
     * Database must really be opened whenever create {@code NotificationDAO}, closed after execute operations
     * @param context
     */
    public NotificationDAO(Context context) {
        // open() declares java.sql.SQLException, but getWritableDatabase throws Android's
        // unchecked exceptions, which pass through this catch to the caller.
        mContext = context;
        mDbHelper = new DBHelper(context);
        try {open();}
        catch (SQLException e) {e.printStackTrace();}
    }

    /**
     * Open the database connection
     * @throws SQLException
     */
    public void open() throws SQLException {
        mDatabase = mDbHelper.getWritableDatabase();
    }

    /**
     * Close the database connection
     * This should be done as soon as any queries have been executed
     */
    public void close() {
        // After this, open() must be called again before any other method, since every operation
        // goes through mDatabase.
        mDbHelper.close();
        mDatabase.close();
    }

    /**
     * Modify for all notifications in the database field {@code column} value to state {@code state}
     * @param state
     * @param column
     * @param type
     */
    public void updateAllNotifications(int state, String column, int type) {
        // column is placed into the SQL text as a column name, so it must be one of the
        // DBHelper column constants. state and type are ints and become numeric literals.
        String strFilter =
                "UPDATE " +
                    DBHelper.TABLE_NOTIFICATIONS +
                " SET " +
                    column +
                " = " +
                    String.valueOf(state) +
                " WHERE " +
                    DBHelper.COLUMN_NOTIFICATION_TYPE +
                " = " +
                    String.valueOf(type);
        mDatabase.execSQL(strFilter);
    }

    /**
     * Modify for all notifications for application {@code package_name} with the field {@code column} to the state {@code state}
     * @param state
     * @param column
     * @param type
     */
    public void updateAllNotifications(int state, String column, int type, String package_name) {
        // package_name is bound as a parameter, so its text is matched literally and needs no
        // quoting.
        String strFilter =
                "UPDATE " +
                    DBHelper.TABLE_NOTIFICATIONS +
                " SET " +
                    column +
                " = " +
                    String.valueOf(state) +
                " WHERE " +
                    DBHelper.COLUMN_NOTIFICATION_PACKAGE_NAME +
                " = ? AND " +
                    DBHelper.COLUMN_NOTIFICATION_TYPE +
                " = " +
                    String.valueOf(type);
        mDatabase.execSQL(strFilter, new Object[]{package_name});
    }

    /**
     * Modify for X first notifications the field {@code column} to the state {@code state}
     * @param state
     * @param column
     * @param type
     * @param limit
     */
    public void updateAllNotifications(int state, String column, int type, int limit) {
        // Only the limit rows of this type with the earliest post_time change. For example, a
        // limit of 3 over 10 matching rows updates the 3 oldest. A limit of 0 updates nothing. A
        // negative limit means no bound in SQLite, so every row of the type changes.
        String strFilter =
                "UPDATE " +
                    DBHelper.TABLE_NOTIFICATIONS +
                " SET " +
                    column +
                " = " +
                    String.valueOf(state) +
                " WHERE " +
                    DBHelper.COLUMN_NOTIFICATION_ID +
                " IN (SELECT " +
                    DBHelper.COLUMN_NOTIFICATION_ID +
                " FROM " +
                    DBHelper.TABLE_NOTIFICATIONS +
                " WHERE " +
                    DBHelper.COLUMN_NOTIFICATION_TYPE +
                " = " +
                    String.valueOf(type) +
                " ORDER BY " +
                    DBHelper.COLUMN_NOTIFICATION_POST_TIME +
                " LIMIT " +
                    String.valueOf(limit) +
                ")";
        mDatabase.execSQL(strFilter);
    }

    /**
     * Modify for the notification {@code id} the field {@code column} to the state {@code state}
     * @param state
     * @param id
     * @param column
     */
    public void updateNotification(int state, long id, String column) {
        String strFilter = "UPDATE " + DBHelper.TABLE_NOTIFICATIONS + " SET " + column +
                " = " + String.valueOf(state) + " WHERE " + DBHelper.COLUMN_NOTIFICATION_ID +
                " = " + String.valueOf(id);
        mDatabase.execSQL(strFilter);
    }

    /**
     * Add a new notification in the database
     * @param notification
     * @return set row id with the new notification, -1 return if add error
     */
    public long addNotification(Notification notification) {
        // A null argument returns -1, the same value insert returns on failure. A null in any NOT
        // NULL text field also makes insert return -1.
        if(notification == null) return -1;
        ContentValues notificationValues = getNotificationContentValues(notification);
        return mDatabase.insert(DBHelper.TABLE_NOTIFICATIONS, null, notificationValues);
    }

    /**
     * _id is left out, so each insert gets a fresh key. resetPrimaryKey depends on this to
     * renumber rows.
     */
    public ContentValues getNotificationContentValues(Notification notification) {
        ContentValues notificationValues =  new ContentValues();
        notificationValues.put(DBHelper.COLUMN_NOTIFICATION_PACKAGE_NAME, notification.getPackageName());
        notificationValues.put(DBHelper.COLUMN_NOTIFICATION_TITLE, notification.getTitle());
        notificationValues.put(DBHelper.COLUMN_NOTIFICATION_TEXT_LINES, notification.getTextLines());
        notificationValues.put(DBHelper.COLUMN_NOTIFICATION_TEXT, notification.getText());
        notificationValues.put(DBHelper.COLUMN_NOTIFICATION_SUB_TEXT, notification.getSubText());
        notificationValues.put(DBHelper.COLUMN_NOTIFICATION_TICKER_TEXT, notification.getTickerText());
        notificationValues.put(DBHelper.COLUMN_NOTIFICATION_LARGE_ICON, notification.getLargeIcon());
        notificationValues.put(DBHelper.COLUMN_NOTIFICATION_SMALL_ICON, notification.getSmallIcon());
        notificationValues.put(DBHelper.COLUMN_NOTIFICATION_CONVERSATION_TITLE, notification.getConversationTitle());
        notificationValues.put(DBHelper.COLUMN_NOTIFICATION_INFO_TEXT, notification.getInfoText());
        notificationValues.put(DBHelper.COLUMN_NOTIFICATION_SUMMARY_TEXT, notification.getSummaryText());
        notificationValues.put(DBHelper.COLUMN_NOTIFICATION_TITLE_BIG, notification.getTitleBig());
        notificationValues.put(DBHelper.COLUMN_NOTIFICATION_PICTURE, notification.getPicture());
        notificationValues.put(DBHelper.COLUMN_NOTIFICATION_LARGE_ICON_BIG, notification.getLargeIconBig());
        notificationValues.put(DBHelper.COLUMN_NOTIFICATION_NOTIFICATION_ID, notification.getNotificationId());
        notificationValues.put(DBHelper.COLUMN_NOTIFICATION_POST_TIME, notification.getPostTime());
        notificationValues.put(DBHelper.COLUMN_NOTIFICATION_READ, notification.getRead());
        notificationValues.put(DBHelper.COLUMN_NOTIFICATION_TYPE, notification.getType());
        return notificationValues;
    }

    /**
     * Remove a notification from database
     * @param notification
     */
    public void deleteNotification(Notification notification) {
        // Rows are matched by _id alone, so the notification must carry the key it was read with.
        mDatabase.delete(DBHelper.TABLE_NOTIFICATIONS, DBHelper.COLUMN_NOTIFICATION_ID +
                " = " + notification.get_id(), null);
    }

    /**
     * Remove all notifications from the database in the same {@code type}
     * @param type
     */
    public void deleteAllNotifications(int type) {
        String strFilter = "DELETE FROM " + DBHelper.TABLE_NOTIFICATIONS + " WHERE " +
                DBHelper.COLUMN_NOTIFICATION_TYPE + " = " + String.valueOf(type);
        mDatabase.execSQL(strFilter);
    }

    /**
     * Remove all notifications from the package {@code package_name} in the same {@code type}
     * @param package_name
     * @param type
     */
    public void deleteAllNotifications(String package_name, int type) {
        String strFilter = "DELETE FROM " + DBHelper.TABLE_NOTIFICATIONS + " WHERE " +
                DBHelper.COLUMN_NOTIFICATION_PACKAGE_NAME + " = ? AND " +
                DBHelper.COLUMN_NOTIFICATION_TYPE + " = " + String.valueOf(type);
        mDatabase.execSQL(strFilter, new Object[]{package_name});
    }

    /**
     * Remove the {@code nb} oldest notifications in the same {@code type}
     * @param nb
     * @param type
     */
    public void deleteFirstNNotifications(int nb, int type) {
        // Deletes the nb rows of this type with the earliest post_time. For example, if
        // getNotificationsCount returns 120 and nb is 20, the 100 newest rows remain. A negative
        // nb removes every row of the type.
        String strFilter = "DELETE FROM " + DBHelper.TABLE_NOTIFICATIONS + " WHERE " +
                DBHelper.COLUMN_NOTIFICATION_ID + " IN (SELECT " +
                DBHelper.COLUMN_NOTIFICATION_ID + " FROM " +
                DBHelper.TABLE_NOTIFICATIONS + " WHERE " +
                DBHelper.COLUMN_NOTIFICATION_TYPE + " = " + String.valueOf(type) + " " +
                "ORDER BY " + DBHelper.COLUMN_NOTIFICATION_POST_TIME + " LIMIT " + String.valueOf(nb) + ")";
        mDatabase.execSQL(strFilter);
    }

    /**
     * Get all notifications from the database according to a given selection
     * @param selection
     * @param selectionArgs
     * @return list of all notifications from database
     */
    public List<Notification> getAllNotifications(String selection, String[] selectionArgs) {
        List<Notification> notifications = new ArrayList<>();
        // Rows come back oldest first. A null selection returns every notification.
        Cursor cursor = mDatabase.query(DBHelper.TABLE_NOTIFICATIONS,
                mAllColumns, selection, selectionArgs, null, null,
                DBHelper.COLUMN_NOTIFICATION_POST_TIME + " ASC");
        if (cursor != null) {
            // On an empty cursor moveToFirst leaves isAfterLast true, so the result is an empty
            // list.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Notification notification = cursorToNotification(cursor);
                notifications.add(notification);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return notifications;
    }

    /**
     * Get all apps with at least one notification from the database according to a given {@code type}
     * @param type notification type to filter on
     * @return list of all apps from database
     */
    public List<App> getAllApps(int type) {
        List<App> apps = new ArrayList<>();
        // GROUP BY gives one row per package name. In SQLite the bare _id column comes from some
        // row of that group, not a defined one, so an App's id is a notification _id and not a
        // packages row id.
        String strFilter = "SELECT DISTINCT " + DBHelper.COLUMN_NOTIFICATION_PACKAGE_NAME +
                ", " + DBHelper.COLUMN_NOTIFICATION_ID + " FROM " + DBHelper.TABLE_NOTIFICATIONS +
                " WHERE " + DBHelper.COLUMN_NOTIFICATION_TYPE + " = " + String.valueOf(type) +
                " GROUP BY " + DBHelper.COLUMN_NOTIFICATION_PACKAGE_NAME +
                " ORDER BY " + DBHelper.COLUMN_NOTIFICATION_PACKAGE_NAME;
        Cursor cursor = mDatabase.rawQuery(strFilter, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            App app = cursorToApp(cursor);
            apps.add(app);
            cursor.moveToNext();
        }
        cursor.close();
        return apps;
    }

    /**
     * Get a notification with the given {@code id} from the database
     * @param id
     * @return notification with the given {@code id}
     */
    public Notification getNotificationById(long id) {
        Cursor cursor = mDatabase.query(DBHelper.TABLE_NOTIFICATIONS, mAllColumns, DBHelper.COLUMN_NOTIFICATION_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);
        // When no row has this id, cursorToNotification returns null for the empty cursor, and so
        // does this method.
        if (cursor != null) cursor.moveToFirst();
        Notification notification = cursorToNotification(cursor);
        cursor.close();
        return notification;
    }

    /**
     * Get notifications count from the database from the same {@code type}
     * @param type
     * @return notifications count stored in database in the same {@code type}
     */
    public int getNotificationsCount(int type) {
        // COUNT(*) always yields exactly one row, so moveToFirst succeeds and an empty table gives
        // 0.
        String strFilter = "SELECT COUNT(*) FROM " + DBHelper.TABLE_NOTIFICATIONS + " WHERE " +
                DBHelper.COLUMN_NOTIFICATION_TYPE + " = " + String.valueOf(type);
        Cursor cursor = mDatabase.rawQuery(strFilter, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Reset primaryKey (_id) by creating each record again
     */
    public void resetPrimaryKey() {
        // Renumbers _id from 1 by reading every row, deleting them all, resetting the
        // AUTOINCREMENT counter and inserting the rows again. For example, ids 5, 9 and 42 become
        // 1, 2 and 3. The new numbering follows cursor order, which no ORDER BY fixes. All of it
        // is one transaction, so a failure leaves the old rows in place; the exception is printed.
        mDatabase.beginTransaction();
        try {
            List<Notification> fullListNotifications = new ArrayList<>();
            Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + DBHelper.TABLE_NOTIFICATIONS, null);
            if(cursor.moveToFirst()) {
                do {
                    Notification notification = cursorToNotification(cursor);
                    fullListNotifications.add(notification);
                } while (cursor.moveToNext());
            }
            cursor.close();

            mDatabase.execSQL("DELETE FROM " + DBHelper.TABLE_NOTIFICATIONS);

            // sqlite_sequence keeps the highest AUTOINCREMENT value ever used. If this row is not
            // removed, new ids continue after the old maximum even though the table is empty.
            mDatabase.execSQL("DELETE FROM sqlite_sequence WHERE name = '" + DBHelper.TABLE_NOTIFICATIONS + "'");

            for(Notification notification : fullListNotifications) {
                ContentValues notificationValues = getNotificationContentValues(notification);
                mDatabase.insertOrThrow(DBHelper.TABLE_NOTIFICATIONS, null, notificationValues);
            }
            mDatabase.setTransactionSuccessful();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * Create a notification entity by a database data cursor
     * @param cursor
     * @return notification with data
     */
    private Notification cursorToNotification(Cursor cursor) {
        // Returns null for a null or empty cursor, or when the projection has no _id. Other absent
        // columns keep the Notification defaults. An exception while reading is printed and the
        // partly filled object is still returned.
        if(cursor == null || cursor.getCount() == 0) return null;
        Notification notification = new Notification();
        try {
            int colPos = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_ID);
            if(colPos == -1) return null;
            notification.set_id(cursor.getLong(colPos));
            colPos = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_PACKAGE_NAME);
            if(colPos != -1) notification.setPackageName(cursor.getString(colPos));
            colPos = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_TITLE);
            if(colPos != -1) notification.setTitle(cursor.getString(colPos));
            colPos = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_TEXT_LINES);
            if(colPos != -1) notification.setTextLines(cursor.getString(colPos));
            colPos = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_TEXT);
            if(colPos != -1) notification.setText(cursor.getString(colPos));
            colPos = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_SUB_TEXT);
            if(colPos != -1) notification.setSubText(cursor.getString(colPos));
            colPos = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_TICKER_TEXT);
            if(colPos != -1) notification.setTickerText(cursor.getString(colPos));
            colPos = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_LARGE_ICON);
            if(colPos != -1) notification.setLargeIcon(cursor.getBlob(colPos));
            colPos = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_SMALL_ICON);
            if(colPos != -1) notification.setSmallIcon(cursor.getInt(colPos));
            colPos = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_CONVERSATION_TITLE);
            if(colPos != -1) notification.setConversationTitle(cursor.getString(colPos));
            colPos = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_INFO_TEXT);
            if(colPos != -1) notification.setInfoText(cursor.getString(colPos));
            colPos = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_SUMMARY_TEXT);
            if(colPos != -1) notification.setSummaryText(cursor.getString(colPos));
            colPos = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_TITLE_BIG);
            if(colPos != -1) notification.setTitleBig(cursor.getString(colPos));
            colPos = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_PICTURE);
            if(colPos != -1) notification.setPicture(cursor.getBlob(colPos));
            colPos = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_LARGE_ICON_BIG);
            if(colPos != -1) notification.setLargeIconBig(cursor.getBlob(colPos));
            colPos = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_NOTIFICATION_ID);
            if(colPos != -1) notification.setNotificationId(cursor.getInt(colPos));
            colPos = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_POST_TIME);
            if(colPos != -1) notification.setPostTime(cursor.getLong(colPos));
            colPos = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_READ);
            if(colPos != -1) notification.setRead(cursor.getInt(colPos));
            colPos = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_TYPE);
            if(colPos != -1) notification.setType(cursor.getInt(colPos));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notification;
    }

    /**
     * Create an application entity by a database data cursor
     * @param cursor
     * @return application with data or null if no application found
     */
    protected App cursorToApp(Cursor cursor) {
        // The id set here is a notification _id from getAllApps, not a packages row id. Null is
        // returned for a null or empty cursor, or when there is no _id column.
        if(cursor == null || cursor.getCount() == 0) return null;
        App app = new App();
        try {
            int colPos = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_ID);
            if(colPos == -1) return null;
            app.set_id(cursor.getLong(colPos));
            colPos = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_PACKAGE_NAME);
            if(colPos != -1) app.setPackage_name(cursor.getString(colPos));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return app;
    }
}
