/*
 * The vehicle id and device IMEI that ApiService.getDriverVehicle returns, read from the same
 * upper-case keys that DriverLogin uses for those two values.
 */
package com.welratec.btrackdriver.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VehicleDevice implements Serializable {

    @Expose @SerializedName("VEHICLE_ID") private int vehicleId;

    @Expose @SerializedName("DEVICE_IMEI_NO") private String imeiNo;

    public int getVehicleId() {
        return vehicleId;
    }

    public String getImeiNo() {
        return imeiNo;
    }

}
