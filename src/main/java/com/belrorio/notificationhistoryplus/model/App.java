package com.belrorio.notificationhistoryplus.model;

/**
 * An application as stored in the packages table. A status of 1 means its notifications are
 * ignored (blacklisted), 0 means they are saved.
 */
public class App {

    private long _id;
    private String package_name;
    private String app_name;
    private int status;

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
