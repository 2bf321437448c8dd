package com.belrorio.notificationhistoryplus;

import com.belrorio.notificationhistoryplus.model.Notification;

/**
 * Actions a notification list screen applies to its items
 */
public interface ListInterface {

    /**
     * A new notification was received
     * @param notification
     */
    void onAddItem(Notification notification);

    /**
     * A notification was updated
     * @param notification
     */
    void onUpdateItem(Notification notification);

    /**
     * A notification is moved to the archived ones
     * @param notification
     */
    void onArchiveItem(Notification notification);

    /**
     * A notification is moved back to the notifications
     * @param notification
     */
    void onRestoreItem(Notification notification);

    /**
     * A notification is deleted
     * @param notification
     */
    void onDeleteItem(Notification notification);

    /**
     * Every notification of the screen is deleted
     */
    void onDeleteAllItems();

    /**
     * Every notification of the screen from the package {@code packageName} is deleted
     * @param packageName
     */
    void onDeleteAllItems(String packageName);
}
