/*
 * Holds shared labels, status strings and broadcast action names. Every field except the two
 * actions is a non-final static, so any code can change it for the whole process; active starts as
 * false.
 */
package com.welratec.btrackdriver.extra;

public class AppConstants {

    public static String pickupLabel = "Pickup";
    public static String dropLabel = "Drop";
    public static String driverLabel = "Driver";
    public static String onStatus = "ON";
    public static String offStatus = "OFF";
    public static String successStatus = "success";
    public static String failStatus = "fail";
    public static String lowLevel = "L";
    public static String highLevel = "H";
    /**
     * LocationMessageBuilder writes this model string as the first field of every packet.
     */
    public static String deviceModel = "VT1100";
    public static boolean active = false;

    /**
     * concat adds no separator, which gives "com.welratec.schoolbusdriverlocation_receiver".
     * Senders and receivers must use this exact string.
     */
    public static final String locationReceiverAction = "com.welratec.schoolbusdriver"
            .concat("location_receiver");
    public static final String notificationReceiverAction = "com.welratec.schoolbusdriver"
            .concat("notification_receiver");
}
