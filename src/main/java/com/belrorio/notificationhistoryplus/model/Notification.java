/*
 * A plain data holder for one saved notification, with no logic of its own: every field is set and
 * read only through its getter and setter pair. Getters and setters keep exactly what was passed
 * in, so the byte arrays are shared with the caller rather than copied. Because the class is
 * Serializable, all fields go along when it is serialized, including the image byte arrays.
 */
package com.belrorio.notificationhistoryplus.model;

import java.io.Serializable;

/**
 * A notification as stored in the notifications table. It is Serializable so that it can be
 * passed to the preview screen inside an Intent.
 * type: 1 notifications, 2 archived, 0 trash. read: 0 unread.
 * appName is not stored; the list adapter sets it to the app label when the item is shown.
 */
public class Notification implements Serializable {

    /**
     * Stays 0 until a value is set.
     */
    private long _id;
    /**
     * Compared together with the nine String fields from title to titleBig by
     * NotificationHelper.newNotification, which treats a notification as a repeat only when all
     * ten are equal.
     */
    private String packageName;
    /**
     * Each of these nine text fields may be null; newNotification uses Objects.equals, so two
     * nulls count as equal.
     */
    private String title;
    private String textLines;
    private String text;
    private String subText;
    private String tickerText;
    /**
     * The stored array itself is returned by getLargeIcon, so writing into that array changes this
     * object too; the same holds for picture and largeIconBig.
     */
    private byte[] largeIcon;
    private int smallIcon;
    private String conversationTitle;
    private String infoText;
    private String summaryText;
    private String titleBig;
    private byte[] picture;
    private byte[] largeIconBig;
    private int notificationId;
    private long postTime;
    private int read;
    private int type;
    private String appName;

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTextLines() {
        return textLines;
    }

    public void setTextLines(String textLines) {
        this.textLines = textLines;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSubText() {
        return subText;
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    public String getTickerText() {
        return tickerText;
    }

    public void setTickerText(String tickerText) {
        this.tickerText = tickerText;
    }

    public byte[] getLargeIcon() {
        return largeIcon;
    }

    public void setLargeIcon(byte[] largeIcon) {
        this.largeIcon = largeIcon;
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    public void setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
    }

    public String getConversationTitle() {
        return conversationTitle;
    }

    public void setConversationTitle(String conversationTitle) {
        this.conversationTitle = conversationTitle;
    }

    public String getInfoText() {
        return infoText;
    }

    public void setInfoText(String infoText) {
        this.infoText = infoText;
    }

    public String getSummaryText() {
        return summaryText;
    }

    public void setSummaryText(String summaryText) {
        this.summaryText = summaryText;
    }

    public String getTitleBig() {
        return titleBig;
    }

    public void setTitleBig(String titleBig) {
        this.titleBig = titleBig;
    }

    public byte[] getPicture() {
        return picture;
    }

    public void setPicture(byte[] picture) {
        this.picture = picture;
    }

    public byte[] getLargeIconBig() {
        return largeIconBig;
    }

    public void setLargeIconBig(byte[] largeIconBig) {
        this.largeIconBig = largeIconBig;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public long getPostTime() {
        return postTime;
    }

    public void setPostTime(long postTime) {
        this.postTime = postTime;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
