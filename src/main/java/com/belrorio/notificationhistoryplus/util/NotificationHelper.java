package com.belrorio.notificationhistoryplus.util;

import com.belrorio.notificationhistoryplus.model.Notification;

import java.util.Objects;

/**
 * Duplicate detection for incoming notifications
 */
public class NotificationHelper {

    public static final String TAG = "NotificationHelper";

    /**
     * False when {@code notification} repeats {@code last}: same package and the same texts.
     * Icons, ids and post time are not compared.
     * @param notification
     * @param last the last saved notification, or null
     * @return whether {@code notification} should be saved
     */
    public static boolean newNotification(Notification notification, Notification last) {
        if (last == null) return true;
        boolean repeated = Objects.equals(notification.getPackageName(), last.getPackageName())
                && Objects.equals(notification.getTitle(), last.getTitle())
                && Objects.equals(notification.getText(), last.getText())
                && Objects.equals(notification.getTextLines(), last.getTextLines())
                && Objects.equals(notification.getSubText(), last.getSubText())
                && Objects.equals(notification.getTickerText(), last.getTickerText())
                && Objects.equals(notification.getConversationTitle(), last.getConversationTitle())
                && Objects.equals(notification.getInfoText(), last.getInfoText())
                && Objects.equals(notification.getSummaryText(), last.getSummaryText())
                && Objects.equals(notification.getTitleBig(), last.getTitleBig());
        return !repeated;
    }
}
