/*
 * Listens to posted notifications and stores each one in the database. onNotificationPosted passes
 * a SaveNotification task to TaskHelper.execute with the "SERIAL_EXECUTOR" key; the task reads the
 * text fields, small icon id, picture and icons from the notification, turns images into byte
 * arrays and builds a Notification with type 1 and read 0. It skips the save when
 * PackageDAO.enabledAppExists reports the package or when NotificationHelper.newNotification
 * rejects it against lastNotification, which the tasks share. Before inserting it holds type-1
 * rows to 500 by setting the excess to type 0 and trims type-0 rows beyond 500, then broadcasts
 * the new row id. Both DAOs are opened in onCreate and closed in onDestroy.
 */
package com.belrorio.notificationhistoryplus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.belrorio.notificationhistoryplus.dao.NotificationDAO;
import com.belrorio.notificationhistoryplus.dao.PackageDAO;
import com.belrorio.notificationhistoryplus.model.Notification;
import com.belrorio.notificationhistoryplus.util.Globals;
import com.belrorio.notificationhistoryplus.util.ImageHelper;
import com.belrorio.notificationhistoryplus.util.NotificationHelper;
import com.belrorio.notificationhistoryplus.util.TaskHelper;

/**
 * This service retrieves incoming notifications and save their contents on the database
 * using the DAO for that purpose.
 */
public class NotificationService extends NotificationListenerService implements
    ServiceInterface {

  /**
   * Application context, used for both DAOs and for loading Icon drawables on API 23 and up.
   */
  Context mContext;
  /**
   * The last notification that passed both skip checks; each new one is compared against it to
   * drop repeats, and it is only replaced after those checks pass.
   */
  public Notification lastNotification = null;
  private NotificationDAO mNotificationDAO;
  private PackageDAO mPackageDAO;

  @Override
  public void onCreate() {
    super.onCreate();
    mContext = getApplicationContext();

    mNotificationDAO = new NotificationDAO(mContext);
    mPackageDAO = new PackageDAO(mContext);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    releaseResources();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onNotificationPosted(StatusBarNotification statusBarNotification) {
    // All reading and database work happens in the task, off the callback thread.
    TaskHelper.execute(new SaveNotification(statusBarNotification), "SERIAL_EXECUTOR");
  }

  @Override
  public void releaseResources() {
    // Each DAO is closed if present; a failure while closing is printed.
    try {
      if (mNotificationDAO != null) {
        mNotificationDAO.close();
      }

      if (mPackageDAO != null) {
        mPackageDAO.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Holds one StatusBarNotification; doInBackground does all the work and always returns null.
   */
  class SaveNotification extends AsyncTask<Long, String, String> {
    private StatusBarNotification statusBarNotification = null;

    public SaveNotification(StatusBarNotification statusBarNotification) {
      this.statusBarNotification = statusBarNotification;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected String doInBackground(Long... args) {
      try {
        // Text fields start as "" so absent extras are stored as empty strings; image arrays stay
        // null and smallIconId stays 0 when not found.
        String packageName = "";
        String notificationTitle = "";
        String notificationTextLines = "";
        String notificationTickerText = "";
        String notificationText = "";
        String notificationSubText = "";
        String notificationConversationTitle = "";
        String notificationInfoText = "";
        String notificationSummaryText = "";
        String notificationTitleBig = "";
        byte[] largeIconBytes = null;
        int smallIconId = 0;

        byte[] pictureBytes = null;

        byte[] largeIconBigBytes = null;

        // When extras is null, every text field except the ticker text stays "", and the picture,
        // big large icon and small icon id keep their defaults.
        Bundle notificationExtras = statusBarNotification.getNotification().extras;

        long timestamp = 0;
        int notificationId = 0;

        if (notificationExtras != null) {
          // Text extras are CharSequences (a styled title is a Spanned), so they are read as such.
          // The check below resets any value it rejects to "".
          notificationTitle = notificationExtras.get("android.title") != null
              ? notificationExtras.getCharSequence("android.title").toString() : "";

          if (!Globals.isValidValue(notificationTitle)) {
            notificationTitle = "";
          }

          notificationText = notificationExtras.getCharSequence("android.text") != null
              ? notificationExtras.getCharSequence("android.text").toString() : "";

          if (!Globals.isValidValue(notificationText)) {
            notificationText = "";
          }

          CharSequence[] textlines = null;
          // The array is fetched once, inside the condition, and joined with "\n" only if Globals
          // accepts it; e.g. ["A", "B"] becomes "A\nB".
          notificationTextLines = notificationExtras.get("android.textLines") != null
              && Globals.isValidValue((textlines = (CharSequence[])
              notificationExtras.get("android.textLines")))
              ? Globals.getTextFromArray(textlines, "\n") : "";

          // Fall back to the big text when there are no text lines
          if (!Globals.isValidValue(notificationTextLines)
              && notificationExtras.get("android.bigText") != null) {
            notificationTextLines = notificationExtras.getCharSequence(
                "android.bigText").toString();
          }

          if (!Globals.isValidValue(notificationTextLines)){
            notificationTextLines = "";
          }

          notificationSubText = notificationExtras.get("android.subText") != null
              ? notificationExtras.getCharSequence("android.subText").toString() : "";

          if (!Globals.isValidValue(notificationSubText)) {
            notificationSubText = "";
          }

          notificationConversationTitle = notificationExtras.get("android.conversationTitle") != null
              ? notificationExtras.getCharSequence("android.conversationTitle").toString() : "";

          if (!Globals.isValidValue(notificationConversationTitle)) {
            notificationConversationTitle = "";
          }

          notificationInfoText = notificationExtras.get("android.infoText") != null
              ? notificationExtras.getCharSequence("android.infoText").toString() : "";

          if (!Globals.isValidValue(notificationInfoText)) {
            notificationInfoText = "";
          }

          notificationSummaryText = notificationExtras.get("android.summaryText") != null
              ? notificationExtras.getCharSequence("android.summaryText").toString() : "";

          if (!Globals.isValidValue(notificationSummaryText)) {
            notificationSummaryText = "";
          }

          notificationTitleBig = notificationExtras.get("android.title.big") != null
              ? notificationExtras.getCharSequence("android.title.big").toString() : "";

          if (!Globals.isValidValue(notificationTitleBig)) {
            notificationTitleBig = "";
          }

          // Stored as the raw int from the extras, not as image bytes.
          if (notificationExtras.get("android.icon") != null) {
            smallIconId = notificationExtras.getInt("android.icon");
          }

          try {
            // The picture extra is cast to Bitmap; any failure is printed and the picture stays
            // null without stopping the save.
            if (notificationExtras.get("android.picture") != null) {
              pictureBytes = ImageHelper.getIconByteArray((Bitmap) notificationExtras.get(
                  "android.picture"));
            }
          } catch (Exception e) {
            e.printStackTrace();
          }

          try {
            if (notificationExtras.get("android.largeIcon.big") != null) {
              // From M onward this extra is an Icon, as the large icon below
              largeIconBigBytes = ImageHelper.getIconByteArray(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                  ? ((BitmapDrawable) ((Icon) notificationExtras.get("android.largeIcon.big")).loadDrawable(mContext)).getBitmap()
                  : (Bitmap) notificationExtras.get("android.largeIcon.big"));
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        // A non-positive post time keeps timestamp at 0, which the preview screen hides.
        if (statusBarNotification.getPostTime() > 0) {
          timestamp = statusBarNotification.getPostTime();
        }

        notificationId = statusBarNotification.getId();

        if (statusBarNotification.getPackageName() != null) {
          packageName = statusBarNotification.getPackageName();
        }

        if (statusBarNotification.getNotification().tickerText != null) {
          notificationTickerText = statusBarNotification.getNotification().tickerText.toString();
        }

        try {
          Bitmap largeIconBitmap = null;
          // From API 23 the large icon is an Icon whose drawable must be a BitmapDrawable; any
          // other drawable throws ClassCastException, caught below, leaving largeIconBytes null.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (statusBarNotification.getNotification().getLargeIcon() != null) {
              largeIconBitmap = ((BitmapDrawable) statusBarNotification.getNotification().getLargeIcon().
                  loadDrawable(mContext)).getBitmap();
            }
          } else {
            if (statusBarNotification.getNotification().largeIcon != null) {
              largeIconBitmap = statusBarNotification.getNotification().largeIcon;
            }
          }

          if (largeIconBitmap != null) {
            largeIconBytes = ImageHelper.getIconByteArray(largeIconBitmap);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        try {
          // The "android.largeIcon" extra is only used as a fallback source for the large icon.
          if (notificationExtras.get("android.largeIcon") != null) {
            Bitmap largeIconBmp = (Bitmap) notificationExtras.get("android.largeIcon");

            // Only when no large icon was obtained above
            if (largeIconBytes == null) {
              largeIconBytes = ImageHelper.getIconByteArray(largeIconBmp);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        Notification notification = new Notification();
        notification.setPackageName(packageName);
        notification.setTitle(notificationTitle);
        notification.setTextLines(notificationTextLines);
        notification.setText(notificationText);
        notification.setSubText(notificationSubText);
        notification.setTickerText(notificationTickerText);
        notification.setLargeIcon(largeIconBytes);
        notification.setSmallIcon(smallIconId);
        notification.setConversationTitle(notificationConversationTitle);
        notification.setInfoText(notificationInfoText);
        notification.setSummaryText(notificationSummaryText);
        notification.setTitleBig(notificationTitleBig);
        notification.setPicture(pictureBytes);
        notification.setLargeIconBig(largeIconBigBytes);
        notification.setPostTime(timestamp);
        notification.setNotificationId(notificationId);
        notification.setRead(0);
        // Type 1 marks the recent notifications that count toward the 500 limit below.
        notification.setType(1);

        // Both skip checks return before lastNotification is updated, so a skipped notification is
        // not used for the next comparison.
        if (mPackageDAO.enabledAppExists(packageName)) {
          return null;
        }

        if (!NotificationHelper.newNotification(notification, lastNotification)) {
          return null;
        }

        lastNotification = notification;

        // Counted before the insert, so +1 includes the new row. Example: 500 type-1 rows gives
        // 501 > 500, so 1 row is set to type 0 and the insert brings type 1 back to 500; if type 0
        // then holds 503 rows, 3 are deleted.
        int recentNotificationsCount = mNotificationDAO.getNotificationsCount(1);

        if (recentNotificationsCount + 1 > 500) {
          int total = recentNotificationsCount + 1 - 500;
          mNotificationDAO.updateAllNotifications(0, "type",
              1, total);

          int deletedNotificationsCount = mNotificationDAO.getNotificationsCount(0);
          if (deletedNotificationsCount > 500) {
            mNotificationDAO.deleteFirstNNotifications(deletedNotificationsCount - 500,
                0);
          }
        }

        // The id returned by the insert is what the broadcast carries.
        long id = mNotificationDAO.addNotification(notification);
        String broadcastTag = "com.belrorio.notificationhistoryplus.NEW_NOTIFICATION";

        // Once the id reaches Integer.MAX_VALUE the primary key is reset and the REFRESH tag is
        // sent instead of NEW_NOTIFICATION.
        if (id >= Integer.MAX_VALUE) { // It may never happen
          mNotificationDAO.resetPrimaryKey();
          broadcastTag = "com.belrorio.notificationhistoryplus.REFRESH";
        }

        // The bundle carries the inserted id under "id" with either tag.
        Bundle data = new Bundle();
        data.putLong("id", id);

        Globals.sendGenericBroadcast(mContext, broadcastTag, data);
      } catch (Exception e) {
        e.printStackTrace();
      }

      return null;
    }

    @Override
    protected void onPostExecute(String args) {
    }
  }
}
