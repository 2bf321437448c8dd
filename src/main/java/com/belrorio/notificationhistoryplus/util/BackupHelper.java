package com.belrorio.notificationhistoryplus.util;

import android.content.Context;
import android.util.Log;

import com.belrorio.notificationhistoryplus.dao.DBHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Backup and restore of the database file in the app's external files directory
 */
public class BackupHelper {

    public static final String TAG = "BackupHelper";

    /**
     * Set after a restore so that ListNotificationsActivity reloads its list, which clears it
     */
    public static boolean dataChanged = false;

    /**
     * The backup file, named like the database, in the app's external files directory
     */
    public static File getBackupFile(Context context) {
        return new File(context.getExternalFilesDir(null), DBHelper.DATABASE_NAME);
    }

    /**
     * Copy the database file to the backup file
     * @param context
     * @return true on success, false when the database file is missing or the copy fails
     */
    public static boolean backupDatabase(Context context) {
        File database = context.getDatabasePath(DBHelper.DATABASE_NAME);
        if (!database.exists()) return false;
        return copyFile(database, getBackupFile(context));
    }

    /**
     * Copy the backup file over the database file, only when DBHelper.checkDbIsValid accepts it
     * @param context
     * @return true on success, false when there is no valid backup or the copy fails
     */
    public static boolean restoreDatabase(Context context) {
        File backup = getBackupFile(context);
        if (!backup.exists() || !DBHelper.checkDbIsValid(backup)) return false;
        // The file is overwritten in place, so connections that are already open read the
        // restored content.
        if (!copyFile(backup, context.getDatabasePath(DBHelper.DATABASE_NAME))) return false;
        dataChanged = true;
        return true;
    }

    private static boolean copyFile(File source, File destination) {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Copy of " + source + " to " + destination + " failed", e);
            return false;
        }
    }
}
