/*
 * Builds one text location packet from a location fix, device readings taken from DeviceUtils and
 * values stored in preferences. Most fields are comma-separated, and the packet ends with CR LF.
 */
package com.welratec.btrackdriver.extra;

import android.content.Context;
import android.location.Location;

import com.welratec.btrackdriver.extra.util.DeviceUtils;

public class LocationMessageBuilder {
    private Context context;
    private DeviceUtils driverInfo;
    private final AppPreferences preferences;

    public LocationMessageBuilder(Context context) {
        this.context = context;
        this.driverInfo = new DeviceUtils(this.context);
        this.preferences = new AppPreferences(context);
    }

    /**
     * lastKnownLocation must not be null, since its getters are called directly; time is appended
     * as a raw long with no formatting.
     */
    public String buildMessage(String packet, Location lastKnownLocation, String emergency, String ignition,
                               int gpsSignalLevel, int pickupStatus, int dropStatus, String startTripStatus,
                               String endTripStatus, long time, String tripName) {
        StringBuilder sb = new StringBuilder();
        // The field order is fixed: model, packet, the "deviceImeiNo" preference ("" if unset),
        // latitude, longitude, altitude, emergency, time, accuracy, ignition, battery level, GPS
        // level, pickup, drop, network type and Wi-Fi level. After that, the airplane-mode, Wi-Fi
        // and mobile-data values, shutDown (default 1), startTripStatus, tripName and "00" are
        // joined with no separator into one field. A comma and endTripStatus come last, so that
        // joined field's width depends on the length of each value.
        sb.append(AppConstants.deviceModel).append(",")
                .append(packet).append(",")
                .append(preferences.getString("deviceImeiNo")).append(",")
                .append(lastKnownLocation.getLatitude()).append(",")
                .append(lastKnownLocation.getLongitude()).append(",")
                .append(lastKnownLocation.getAltitude()).append(",")
                .append(emergency).append(",")
                .append(time).append(",")
                .append(lastKnownLocation.getAccuracy()).append(",")
                .append(ignition).append(",")
                .append(driverInfo.getBatteryLevel()).append(",")
                .append(gpsSignalLevel).append(",")
                .append(pickupStatus).append(",")
                .append(dropStatus).append(",")
                .append(driverInfo.getNetworkType()).append(",")
                .append(driverInfo.getWifiSignalLevel()).append(",")
                .append(driverInfo.isAirplaneModeOn())
                .append(driverInfo.getWifiStatus())
                .append(driverInfo.getMobileDataStatus())
                .append(String.valueOf(preferences.getIntWithDefault("shutDown", 1))).append(startTripStatus)
                .append(tripName).append("00").append(",")
                .append(endTripStatus).append("\r\n");
        return sb.toString();
    }

}
