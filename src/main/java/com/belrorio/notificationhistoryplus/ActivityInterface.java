package com.belrorio.notificationhistoryplus;

/**
 * Implemented by the activities that hold resources (DAOs, receivers, billing or ad connections)
 * to be released when they are destroyed
 */
public interface ActivityInterface {

    /**
     * Release every resource held by the activity
     */
    void releaseResources();
}
