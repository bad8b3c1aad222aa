/*
 * Access contract for gps_data: read a batch, add one row, or remove a list of rows.
 */
package com.welratec.btrackdriver.database;

import java.util.ArrayList;
import java.util.List;

public interface GpsDao {

    List<GPSData> getAll();

    void insert(GPSData gpsData);

    void delete(ArrayList<GPSData> gpsDataList);
}
