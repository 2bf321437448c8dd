/*
 * Stateless static helpers that the screens call for small platform tasks. These cover checking
 * notification listener access, reading and writing SharedPreferences in private mode, starting
 * broadcasts, activities, sharing and email, and showing toasts, the keyboard and the clipboard.
 * Nothing is cached between calls: each method looks up its system service or preferences file
 * again, so a null service is handled where it is fetched. The premium and EEA flags are only read
 * here, under fixed file names and keys that other code must write with the same spelling.
 */
package com.belrorio.notificationhistoryplus.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.belrorio.notificationhistoryplus.R;

import java.util.List;

/**
 * Shared helpers for preferences, intents, toasts, keyboard and clipboard
 */
public class Globals {

    public static final String TAG = "Globals";

    /**
     * True when this app is among the enabled notification listeners
     * @param context
     * @return whether the notification listener access is granted to this package
     */
    public static boolean isNLServiceRunning(Context context) {
        // The setting is a ':'-separated list of flattened ComponentNames, e.g.
        // "com.example/com.example.Service:other.pkg/.Listener"; null when none is enabled.
        String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        // A null or empty setting means no listener is enabled, so the method returns before
        // splitting.
        if (!isValidValue(listeners)) return false;
        String packageName = context.getPackageName();
        // Each ':'-separated entry is parsed on its own, and entries that unflattenFromString
        // cannot read come back null and are skipped. Only the package is compared, so for package
        // "c" the value "a/.B:c/.D" matches on its second entry and gives true.
        for (String flattened : listeners.split(":")) {
            ComponentName componentName = ComponentName.unflattenFromString(flattened);
            if (componentName != null && packageName.equals(componentName.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * later read in the same process already sees the value.
     */
    public static void savePreferences(String key, boolean value, String file, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void savePreferences(String key, int value, String file, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * def comes back only when the key is absent; a key stored as a boolean makes getInt throw
     * ClassCastException.
     */
    public static int loadIntPreferences(String key, String file, Context context, int def) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getInt(key, def);
    }

    /**
     * Premium state as saved by MainActivity and PremiumActivity after querying purchases
     */
    public static boolean isPremiumUser(Context context) {
        // Defaults to false, so a user counts as not premium until the purchase flag has been
        // written.
        return context.getSharedPreferences("inapp", Context.MODE_PRIVATE)
                .getBoolean("com.belrorio.notificationhistoryplus.inapp.premium", false);
    }

    /**
     * EEA state as saved by MainActivity from the consent information
     */
    public static boolean isRequestLocationInEeaOrUnknown(Context context) {
        // Defaults to false when the flag has never been saved.
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .getBoolean("is_eea_or_unknown", false);
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated as offline.
        if (connectivityManager == null) return false;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which gives false.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Null and empty are not valid
     */
    public static boolean isValidValue(CharSequence value) {
        // Only the length is checked, so a string of spaces such as " " is valid.
        return value != null && value.length() > 0;
    }

    public static boolean isValidValue(Object[] value) {
        return value != null && value.length > 0;
    }

    public static boolean isValidValue(List<?> value) {
        return value != null && !value.isEmpty();
    }

    /**
     * Join the lines with {@code separator}, e.g. {"a", "b"} and "\n" give "a\nb"
     */
    public static String getTextFromArray(CharSequence[] lines, String separator) {
        // An empty array gives "". A null element is appended as the text "null", and a null array
        // throws NullPointerException.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) builder.append(separator);
            builder.append(lines[i]);
        }
        return builder.toString();
    }

    /**
     * Send a broadcast restricted to this package, so the app's own not-exported receivers get it
     */
    public static void sendGenericBroadcast(Context context, String action, Bundle extras) {
        Intent intent = new Intent(action);
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        // Null extras are allowed and leave the intent without extras.
        if (extras != null) intent.putExtras(extras);
        context.sendBroadcast(intent);
    }

    public static void startGenericActivity(Activity activity, Bundle extras, int flags, Class<?> cls) {
        Intent intent = new Intent(activity, cls);
        // setFlags replaces every flag on the intent, so passing 0 starts it with none.
        intent.setFlags(flags);
        if (extras != null) intent.putExtras(extras);
        activity.startActivity(intent);
    }

    /**
     * Open {@code uri} with {@code action}, e.g. a store page with ACTION_VIEW
     */
    public static void startExternalActivity(String uri, String action, Activity activity) {
        Intent intent = new Intent(action, Uri.parse(uri));
        // When no app handles the intent, the failure is only logged and the user sees nothing.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No activity found for " + uri, e);
        }
    }

    /**
     * Share {@code text} through the system chooser
     */
    public static void startExternalActivity(String text, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void startEmailActivity(Activity activity, String[] to, String subject, String body) {
        // ACTION_SENDTO with a bare "mailto:" URI restricts the handlers to email apps, and the
        // recipients travel in EXTRA_EMAIL.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No email activity found", e);
        }
    }

    /**
     * App name followed by the version name, or the app name alone when the version is unknown
     */
    public static String getSupportEmailSubject(Context context) {
        String appName = getStringFromResources(R.string.app_name, context);
        try {
            // versionName can be null, in which case the code falls through to the plain app name.
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (isValidValue(versionName)) return appName + " " + versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // When the package lookup fails, the subject is the app name alone.
            e.printStackTrace();
        }
        return appName;
    }

    /**
     * Launch the app {@code packageName}, or show a toast when it has no launch intent
     */
    public static void openApp(Activity activity, String packageName) {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            showToastMessage(getStringFromResources(R.string.unavailable, activity), activity);
            return;
        }
        activity.startActivity(intent);
    }

    public static void showToastMessage(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static String getStringFromResources(int resId, Context context) {
        return context.getResources().getString(resId);
    }

    public static void showKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A missing input method service is skipped silently. SHOW_IMPLICIT marks the request as
        // not coming from an explicit user action.
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void copyToClipboard(String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip's label is the app name, and nothing is copied when the clipboard service is
        // missing.
        if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText(getStringFromResources(R.string.app_name, context), text));
    }
}
