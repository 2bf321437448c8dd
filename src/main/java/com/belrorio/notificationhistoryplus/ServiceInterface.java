package com.belrorio.notificationhistoryplus;

/**
 * Implemented by the services that hold resources (DAOs) to be released when they stop
 */
public interface ServiceInterface {

    /**
     * Release every resource held by the service
     */
    void releaseResources();
}
