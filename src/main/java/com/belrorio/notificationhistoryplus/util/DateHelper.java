package com.belrorio.notificationhistoryplus.util;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting helpers, in the default locale and time zone
 */
public class DateHelper {

    public static final String TAG = "DateHelper";

    /**
     * Medium date and short time, e.g. "Jan 5, 2024, 3:04 PM" in English
     */
    public static String getDateTime(long millis) {
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
        return dateFormat.format(new Date(millis));
    }

    /**
     * Relative time from now at minute resolution, e.g. "5 minutes ago"
     */
    public static String getTimeAgo(long millis) {
        return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static boolean isToday(long millis) {
        return DateUtils.isToday(millis);
    }
}
