/*
 * Shows one stored notification, received as the serialized "notification" intent extra, in a
 * detail screen: app name, package, app icon, text fields, images, post date and relative time.
 * Each text view is made visible only when Globals.isValidValue accepts its value, and while
 * filling them loadViews builds notificationSummary from those values, which the copy and share
 * buttons pass on. The delete menu item asks for confirmation, then deletes the row or sets its
 * type to 0 depending on the NOTIFICATION_TYPE extra, flags the list screen as changed and closes.
 * A banner ad is loaded unless the user is premium and follows the activity lifecycle; the DAO
 * opened in onCreate is closed in onDestroy.
 */
package com.belrorio.notificationhistoryplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.notificationhistoryplus.dao.NotificationDAO;
import com.belrorio.notificationhistoryplus.model.Notification;
import com.belrorio.notificationhistoryplus.util.AdsHelper;
import com.belrorio.notificationhistoryplus.util.DateHelper;
import com.belrorio.notificationhistoryplus.util.Globals;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class NotificationPreviewActivity extends AppCompatActivity implements ActivityInterface, View.OnClickListener {
  public static final String TAG = "NotificationPreviewActivity";
  /**
   * Holds this activity so the Globals, AdsHelper and dialog helpers get a Context from inside
   * listeners and callbacks.
   */
  private Activity activity;
  /**
   * Only assigned on the non-premium path of initAds; the premium path uses a local of the same
   * name, so this field stays null there and onPause, onResume and onDestroy skip it.
   */
  private AdView mAdView;

  Resources res;
  private PackageManager pm;
  private NotificationDAO mNotificationDao;
  private Toolbar tTopBar;

  private ImageView iAppIcon, iNotificationLargeIcon, iNotificationSmallIcon, iNotificationPicture, iNotificationLargeIconBig;
  private TextView tAppName, tAppPackageName, tNotificationTitle, tNotificationText,
      tNotificationTextLines, tNotificationConversationTitle, tNotificationInfoText,
      tNotificationSubText, tNotificationTickerText, tNotificationDate, tNotificationSummaryText,
      tNotificationTitleBig, tNotificationTimeAgo;

  private int notificationIconDefault;
  /**
   * Read from the NOTIFICATION_TYPE extra with a default of 1; when the intent has no extras at
   * all it stays 0 and notification stays null. deleteNotification uses it to choose between
   * deleting the row and changing its type.
   */
  private int notificationType;
  /**
   * Starts empty so the first value appended through getPreviousText gets no leading separator.
   */
  private String notificationSummary = "";

  private ImageButton lOpenApp, lOpenAppLink, lShareNotificationSummaryText, lCopyNotificationSummaryText;

  private Notification notification;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_notification_preview);

    tTopBar = findViewById(R.id.tTopBar);
    setSupportActionBar(tTopBar);

    // Show the Up button in the action bar
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    activity = this;
    res = getResources();
    pm = getPackageManager();
    notificationIconDefault = res.getIdentifier("com.belrorio.notificationhistoryplus:mipmap/ic_info_black_48dp", null, null);
    mNotificationDao = new NotificationDAO(this);

    // Must run before loadViews and before any click, since both use the view fields found here.
    initViews();

    Intent intent = getIntent();
    Bundle bundle = intent.getExtras();

    if (bundle != null) {
      notification = (Notification) intent
          .getSerializableExtra("notification");
      notificationType = bundle.getInt("NOTIFICATION_TYPE", 1);
    }

    loadViews();
    // Personalisation is decided by AdsHelper from the activity's stored setting and passed
    // through to the ad request.
    initAds(AdsHelper.isPersonalizedAds(activity));
  }

  /**
   * Init AdMob
   */
  public void initAds(boolean isPersonalized) {
    // Premium users never reach MobileAds; the ad view is just hidden.
    if (Globals.isPremiumUser(activity)) {
      AdView mAdView = findViewById(R.id.adView);
      mAdView.setVisibility(View.GONE);
      return;
    }

    try {
      MobileAds.initialize(this, new OnInitializationCompleteListener() {
        @Override
        public void onInitializationComplete(InitializationStatus initializationStatus) {
        }
      });

      mAdView = findViewById(R.id.adView);
      mAdView.setVisibility(View.VISIBLE);

      AdRequest adRequest = AdsHelper.getAdRequest(isPersonalized);
      mAdView.loadAd(adRequest);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (mAdView != null) {
      mAdView.pause();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (mAdView != null) {
      mAdView.resume();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (mAdView != null) {
      mAdView.destroy();
    }
    // Closes the DAO opened in onCreate, after the ad view is destroyed.
    releaseResources();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    getMenuInflater().inflate(R.menu.menu_notification_preview, menu);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Every path returns false, including the two handled ones after their break.
    switch (item.getItemId()) {
      // Respond to the action bar's Up/Home button
      case android.R.id.home:
        finish();
        break;
      case R.id.deleteTemplate:
        // The delete only runs if the user presses the positive button of the confirmation dialog.
        showDialogConfirmation(new Runnable() {
          public void run() {
            deleteNotification();
          }
        }, res.getString(R.string.delete), res.getString(R.string.delete_notification_confirmation));
        break;
      default:
        return false;
    }

    return false;
  }

  /**
   * Binds every view field and registers this activity as click listener for the four buttons, so
   * onClick dispatches by view id.
   */
  private void initViews() {
    iAppIcon = findViewById(R.id.iAppIcon);
    tAppName = findViewById(R.id.tAppName);
    tAppPackageName = findViewById(R.id.tAppPackageName);
    lOpenApp = findViewById(R.id.lOpenApp);
    lOpenApp.setOnClickListener(this);
    lOpenAppLink = findViewById(R.id.lOpenAppLink);
    lOpenAppLink.setOnClickListener(this);

    iNotificationLargeIcon = findViewById(R.id.iNotificationLargeIcon);
    tNotificationTitle = findViewById(R.id.tNotificationTitle);
    tNotificationText = findViewById(R.id.tNotificationText);
    tNotificationTextLines = findViewById(R.id.tNotificationTextLines);
    tNotificationSubText = findViewById(R.id.tNotificationSubText);
    tNotificationTickerText = findViewById(R.id.tNotificationTickerText);
    lShareNotificationSummaryText = findViewById(R.id.lShareNotificationSummaryText);
    lShareNotificationSummaryText.setOnClickListener(this);
    lCopyNotificationSummaryText = findViewById(R.id.lCopyNotificationSummaryText);
    lCopyNotificationSummaryText.setOnClickListener(this);
    iNotificationSmallIcon = findViewById(R.id.iNotificationSmallIcon);

    iNotificationPicture = findViewById(R.id.iNotificationPicture);
    iNotificationLargeIconBig = findViewById(R.id.iNotificationLargeIconBig);
    tNotificationConversationTitle = findViewById(R.id.tNotificationConversationTitle);
    tNotificationInfoText = findViewById(R.id.tNotificationInfoText);
    tNotificationSummaryText = findViewById(R.id.tNotificationSummaryText);
    tNotificationTitleBig = findViewById(R.id.tNotificationTitleBig);
    tNotificationDate = findViewById(R.id.tNotificationDate);
    tNotificationTimeAgo = findViewById(R.id.tNotificationTimeAgo);
  }

  // Place notification data in the views
  private void loadViews() {
    // Each step sits in its own try so one failure, such as getApplicationInfo throwing
    // NameNotFoundException for an uninstalled package, leaves only that view empty while the rest
    // still fill in.
    try {
      // Show the app name
      ApplicationInfo appInfo = pm.getApplicationInfo(notification.getPackageName(), 0);
      String appName = pm.getApplicationLabel(appInfo).toString();
      tAppName.setText(appName);

      if (Globals.isValidValue(appName)) {
        // Example: with summary "" and app name "Notes", getPreviousText returns "" and the
        // summary becomes "Notes"; after the package step it is "Notes\ncom.example.notes".
        notificationSummary = getPreviousText(notificationSummary, "\n") + appName;
        tAppName.setVisibility(View.VISIBLE);
      }
    } catch (final Exception e) {
    }

    try {
      String appPackageName = notification.getPackageName();
      tAppPackageName.setText(appPackageName);

      if (Globals.isValidValue(appPackageName)) {
        notificationSummary = getPreviousText(notificationSummary, "\n") + appPackageName;
        tAppPackageName.setVisibility(View.VISIBLE);
      }
    } catch (final Exception e) {
    }

    try {
      // Show app logo on the ImageView view
      Drawable appIcon = pm.getApplicationIcon(notification.getPackageName());
      iAppIcon.setImageDrawable(appIcon);
    } catch (final Exception e) {
    }

    // Set notification text on its corresponding view
    try {
      String notificationDate = "";
      // A post time of 0 or less keeps the date empty instead of formatting it.
      if (notification.getPostTime() > 0) {
        notificationDate = DateHelper.getDateTime(notification.getPostTime());
      }
      tNotificationDate.setText(notificationDate);

      if (Globals.isValidValue(notificationDate)) {
        notificationSummary = getPreviousText(notificationSummary, "\n") + notificationDate;
        tNotificationDate.setVisibility(View.VISIBLE);
      }

      tNotificationTitleBig.setText(notification.getTitleBig());
      if (Globals.isValidValue(notification.getTitleBig())) {
        // The header values (app name, package, date) are joined with a single newline, while
        // these content fields are separated by a blank line, e.g. "…date\n\nBig title\n\nTitle".
        notificationSummary = getPreviousText(notificationSummary, "\n\n")
            + notification.getTitleBig();
        tNotificationTitleBig.setVisibility(View.VISIBLE);
      }

      tNotificationTitle.setText(notification.getTitle());
      if (Globals.isValidValue(notification.getTitle())) {
        notificationSummary = getPreviousText(notificationSummary, "\n\n")
            + notification.getTitle();
        tNotificationTitle.setVisibility(View.VISIBLE);
      }

      tNotificationText.setText(notification.getText());
      if (Globals.isValidValue(notification.getText())) {
        notificationSummary = getPreviousText(notificationSummary, "\n\n")
            + notification.getText();
        tNotificationText.setVisibility(View.VISIBLE);
      }

      tNotificationTextLines.setText(notification.getTextLines());
      if (Globals.isValidValue(notification.getTextLines())) {
        notificationSummary = getPreviousText(notificationSummary, "\n\n")
            + notification.getTextLines();
        tNotificationTextLines.setVisibility(View.VISIBLE);
      }

      tNotificationSubText.setText(notification.getSubText());
      if (Globals.isValidValue(notification.getSubText())) {
        notificationSummary = getPreviousText(notificationSummary, "\n\n")
            + notification.getSubText();
        tNotificationSubText.setVisibility(View.VISIBLE);
      }

      tNotificationConversationTitle.setText(notification.getConversationTitle());
      if (Globals.isValidValue(notification.getConversationTitle())) {
        notificationSummary = getPreviousText(notificationSummary, "\n\n")
            + notification.getConversationTitle();
        tNotificationConversationTitle.setVisibility(View.VISIBLE);
      }

      tNotificationInfoText.setText(notification.getInfoText());
      if (Globals.isValidValue(notification.getInfoText())) {
        notificationSummary = getPreviousText(notificationSummary, "\n\n")
            + notification.getInfoText();
        tNotificationInfoText.setVisibility(View.VISIBLE);
      }

      tNotificationSummaryText.setText(notification.getSummaryText());
      if (Globals.isValidValue(notification.getSummaryText())) {
        notificationSummary = getPreviousText(notificationSummary, "\n\n")
            + notification.getSummaryText();
        tNotificationSummaryText.setVisibility(View.VISIBLE);
      }

      tNotificationTickerText.setText(notification.getTickerText());
      if (Globals.isValidValue(notification.getTickerText())) {
        notificationSummary = getPreviousText(notificationSummary, "\n\n")
            + notification.getTickerText();
        tNotificationTickerText.setVisibility(View.VISIBLE);
      }

      // Show notification images on their corresponding ImageView view
      try {
        // Images arrive as stored byte arrays and are decoded here; a null array leaves the view
        // as it is, and a decode failure is swallowed so the next image is still tried.
        byte[] largeIconBytes = notification.getLargeIcon();
        if (largeIconBytes != null) {
          Bitmap bitmap = BitmapFactory.decodeByteArray(largeIconBytes, 0, largeIconBytes.length);
          iNotificationLargeIcon.setImageBitmap(bitmap);
          iNotificationLargeIcon.setVisibility(View.VISIBLE);
        }
      } catch (final Exception e) {
      }

      try {
        byte[] largeIconBigBytes = notification.getLargeIconBig();
        if (largeIconBigBytes != null) {
          Bitmap bitmap = BitmapFactory.decodeByteArray(largeIconBigBytes, 0, largeIconBigBytes.length);
          iNotificationLargeIconBig.setImageBitmap(bitmap);
          iNotificationLargeIconBig.setVisibility(View.VISIBLE);
        }
      } catch (final Exception e) {
      }

      try {
        byte[] pictureBytes = notification.getPicture();
        if (pictureBytes != null) {
          Bitmap bitmap = BitmapFactory.decodeByteArray(pictureBytes, 0, pictureBytes.length);
          iNotificationPicture.setImageBitmap(bitmap);
          iNotificationPicture.setVisibility(View.VISIBLE);
        }
      } catch (final Exception e) {
      }

      // Relative time since the notification was posted
      tNotificationTimeAgo.setText(DateHelper.getTimeAgo(notification.getPostTime()));
      tNotificationTimeAgo.setTextColor(getTimeAgoTextColor(notification.getPostTime()));
      tNotificationTimeAgo.setVisibility(notification.getPostTime() > 0 ? View.VISIBLE : View.GONE);
    } catch (final Exception e) {
      // A failure in any text step above ends this block, so the fields after it, including images
      // and relative time, are not filled.
      e.printStackTrace();
    }
  }

  /**
   * Returns the summary plus the separator when it holds a valid value, otherwise "", so callers
   * can always append; e.g. ("Notes", "\n\n") gives "Notes\n\n" and ("", "\n") gives "".
   */
  public String getPreviousText(String notificationSummary, String separator) {
    return Globals.isValidValue(notificationSummary) ? notificationSummary + separator : "";
  }

  // Check if the click is from one of this activity views
  @Override
  public void onClick(View clickedView) {
    // Only the four buttons registered in initViews have this activity as listener; any other id
    // falls to default and does nothing.
    switch (clickedView.getId()) {
      case R.id.lOpenApp:
        Globals.openApp(activity, notification.getPackageName());
        break;
      case R.id.lOpenAppLink:
        // Builds a market "details?id=" URI from the notification's package and opens it with
        // ACTION_VIEW through Globals.
        Globals.startExternalActivity("market://details?id=" + notification.getPackageName(), Intent.ACTION_VIEW, activity);
        break;
      case R.id.lCopyNotificationSummaryText:
        // Copies the summary text built in loadViews, so it holds exactly the values that were
        // shown.
        Globals.copyToClipboard(notificationSummary, activity);
        break;
      case R.id.lShareNotificationSummaryText:
        Globals.startExternalActivity(notificationSummary, activity);
        break;
      default:
        break;
    }
  }

  /**
   * Returns early when no notification came with the intent. For NOTIFICATION_TYPE 0 the row is
   * deleted; for any other type its "type" column is set to 0 by _id, the same value
   * NotificationService gives to rows it moves out of the recent set.
   */
  private void deleteNotification() {
    if (notification == null) {
      return;
    }

    if (notificationType == 0) {
      mNotificationDao.deleteNotification(notification);
    } else {
      mNotificationDao.updateNotification(0,
          notification.get_id(), "type");
    }

    // Sets the static ListNotificationsActivity.dataChanged flag so that screen can tell its data
    // was changed here.
    ListNotificationsActivity.dataChanged = true;
    finish();
  }

  /**
   * Required by the ActivityInterface interface; releases the DAO.
   **/
  @Override
  public void releaseResources() {
    // Called from onDestroy once the ad view is released.
    mNotificationDao.close();
  }

  /**
   * Return the text color for the "Time ago" field,
   * depending on whether or not the notification was posted today.
   **/
  public int getTimeAgoTextColor(long timestampMillis) {
    // Stays 0 if either colour lookup throws, so the caller then receives 0 as the colour.
    int textColor = 0;

    try {
      if (DateHelper.isToday(timestampMillis)) {
        textColor = res.getColor(R.color.colorPrimary);
      } else {
        textColor = res.getColor(R.color.blue_grey_300);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return textColor;
  }

  // Confirmation dialog that runs the given action when the user accepts
  private void showDialogConfirmation(final Runnable runnableYes, String dialogTitle, String dialogMessage) {
    // Builds a two-button dialog: the positive button runs runnableYes when it is not null and
    // then dismisses, the neutral button only dismisses.
    AlertDialog.Builder alert = new AlertDialog.Builder(this);
    alert.setTitle(dialogTitle);
    alert.setMessage(dialogMessage);

    alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        if (runnableYes != null) {
          runnableYes.run();
        }

        dialog.dismiss();
      }
    });

    alert.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
      }
    });

    alert.create().show();
  }
}
