package com.belrorio.notificationhistoryplus.model;

/**
 * A database table name with the exact set of columns it must hold
 */
public class Table {

    private String name;
    private String[] columns;

    public Table(String name, String[] columns) {
        this.name = name;
        this.columns = columns;
    }

    public String getName() {
        return name;
    }

    public String[] getColumns() {
        return columns;
    }
}
