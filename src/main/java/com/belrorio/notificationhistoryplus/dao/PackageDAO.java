package com.belrorio.notificationhistoryplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrorio.notificationhistoryplus.model.App;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Package Data Access Object
 * This class is responsible for packages related database operations
 * A package stored with status 1 is blacklisted: its notifications are not saved. Status 0 means
 * they are saved.
 */
public class PackageDAO {

    // Database Fields
    private SQLiteDatabase mDatabase;
    private DBHelper mDbHelper;
    /**
     * This is both the query projection and the column set that DBHelper.checkDbIsValid expects
     * for the packages table.
     */
    public static String[] mAllColumns = { DBHelper.COLUMN_PACKAGE_ID,
                                           DBHelper.COLUMN_PACKAGE_NAME,
                                           DBHelper.COLUMN_PACKAGE_STATUS,
                                           DBHelper.COLUMN_PACKAGE_APP_NAME};

    /**
     * Database must really be opened whenever create {@code PackageDAO}, closed after execute operations
     * @param context
     */
    public PackageDAO(Context context) {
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
        mDbHelper.close();
        mDatabase.close();
    }

    /**
     * Check if the package {@code packageName} is stored, whatever its status
     * @param packageName
     * @return true if at least one row holds this package name
     */
    public boolean appExists(String packageName) {
        Cursor cursor = mDatabase.query(DBHelper.TABLE_PACKAGES, new String[]{DBHelper.COLUMN_PACKAGE_ID},
                DBHelper.COLUMN_PACKAGE_NAME + " = ?", new String[]{packageName}, null, null, null);
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /**
     * Check if the package {@code packageName} is stored with status 1 (blacklisted)
     * @param packageName
     * @return true if the package notifications must be ignored
     */
    public boolean enabledAppExists(String packageName) {
        Cursor cursor = mDatabase.query(DBHelper.TABLE_PACKAGES, new String[]{DBHelper.COLUMN_PACKAGE_ID},
                DBHelper.COLUMN_PACKAGE_NAME + " = ? AND " + DBHelper.COLUMN_PACKAGE_STATUS + " = ?",
                new String[]{packageName, String.valueOf(1)}, null, null, null);
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /**
     * Add a new package in the database
     * @param packageName
     * @param status
     * @param appName
     * @return set row id with the new package, -1 return if add error
     */
    public long createApp(String packageName, int status, String appName) {
        // A null package or app name makes insert return -1, as both columns are NOT NULL.
        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_PACKAGE_NAME, packageName);
        values.put(DBHelper.COLUMN_PACKAGE_STATUS, status);
        values.put(DBHelper.COLUMN_PACKAGE_APP_NAME, appName);
        return mDatabase.insert(DBHelper.TABLE_PACKAGES, null, values);
    }

    /**
     * Modify the status of the package {@code packageName} to {@code status}
     * @param packageName
     * @param status
     */
    public void updateApp(String packageName, int status) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_PACKAGE_STATUS, status);
        mDatabase.update(DBHelper.TABLE_PACKAGES, values, DBHelper.COLUMN_PACKAGE_NAME + " = ?",
                new String[]{packageName});
    }

    /**
     * Modify for the package {@code id} the field {@code column} to the state {@code status}
     * @param status
     * @param id
     * @param column
     */
    public void updateApp(int status, long id, String column) {
        // column is used as a column name, so it must be one of the DBHelper column constants.
        ContentValues values = new ContentValues();
        values.put(column, status);
        mDatabase.update(DBHelper.TABLE_PACKAGES, values, DBHelper.COLUMN_PACKAGE_ID + " = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Modify for all packages the field {@code column} to the state {@code status}
     * @param status
     * @param column
     */
    public void updateAllApps(int status, String column) {
        ContentValues values = new ContentValues();
        values.put(column, status);
        mDatabase.update(DBHelper.TABLE_PACKAGES, values, null, null);
    }

    /**
     * Get packages count from the database
     * @return packages count stored in database
     */
    public int getAppsCount() {
        Cursor cursor = mDatabase.rawQuery("SELECT COUNT(*) FROM " + DBHelper.TABLE_PACKAGES, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Get all packages from the database, ordered by app name
     * @return list of all packages from database
     */
    public List<App> getAllApps() {
        List<App> apps = new ArrayList<>();
        Cursor cursor = mDatabase.query(DBHelper.TABLE_PACKAGES, mAllColumns, null, null, null, null,
                DBHelper.COLUMN_PACKAGE_APP_NAME);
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
     * Store every installed application not stored yet, with its label and status 0. Packages
     * already stored keep their status.
     * @param context
     * @return list of all packages from database, as {@code getAllApps}
     */
    public List<App> refreshInstalledApplications(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> installedApps = pm.getInstalledApplications(0);
        for (ApplicationInfo applicationInfo : installedApps) {
            if (!appExists(applicationInfo.packageName)) {
                createApp(applicationInfo.packageName, 0, pm.getApplicationLabel(applicationInfo).toString());
            }
        }
        return getAllApps();
    }

    /**
     * Create an application entity by a database data cursor
     * @param cursor
     * @return application with data or null if no application found
     */
    private App cursorToApp(Cursor cursor) {
        if(cursor == null || cursor.getCount() == 0) return null;
        App app = new App();
        try {
            int colPos = cursor.getColumnIndex(DBHelper.COLUMN_PACKAGE_ID);
            if(colPos == -1) return null;
            app.set_id(cursor.getLong(colPos));
            colPos = cursor.getColumnIndex(DBHelper.COLUMN_PACKAGE_NAME);
            if(colPos != -1) app.setPackage_name(cursor.getString(colPos));
            colPos = cursor.getColumnIndex(DBHelper.COLUMN_PACKAGE_STATUS);
            if(colPos != -1) app.setStatus(cursor.getInt(colPos));
            colPos = cursor.getColumnIndex(DBHelper.COLUMN_PACKAGE_APP_NAME);
            // Rows stored before version 2 hold NULL here: they are named by their package
            if(colPos != -1) app.setApp_name(cursor.isNull(colPos) ? app.getPackage_name() : cursor.getString(colPos));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return app;
    }
}
