/*
 * A row of gps_data: an id, where 0 lets the insert assign a new one, and a text payload.
 */
package com.welratec.btrackdriver.database;

public class GPSData {
    private int id;

    private String data;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

}
