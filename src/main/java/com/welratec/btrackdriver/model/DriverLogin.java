/*
 * Carries the driver's login record that ApiService.getDriverLogin returns in the DATA part of an
 * ApiResponse, mapped by Gson from upper-case keys such as DRIVER_ID. It has no setters, so values
 * come only from parsing, and a key missing from the JSON leaves 0 or null.
 */
package com.welratec.btrackdriver.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DriverLogin implements Serializable {

    @Expose @SerializedName("DRIVER_ID") private int driverId;
    @Expose @SerializedName("PASSWORD") private String password;
    @Expose @SerializedName("OTP") private String otp;
    @Expose @SerializedName("VEHICLE_ID") private int vehicleId;
    @Expose @SerializedName("DEVICE_IMEI_NO") private String imeiNo;
    @Expose @SerializedName("SCHOOL_ID") private int schoolId;

    public int getDriverId() {
        return driverId;
    }

    public String getPassword() {
        return password;
    }

    public String getOtp() {
        return otp;
    }

    public int getVehicleId() {
        return vehicleId;
    }

    public String getImeiNo() {
        return imeiNo;
    }

    public int getSchoolId() {
        return schoolId;
    }

}
