/*
 * Holds the key names for values in the shared-preferences file. They are non-final statics, so
 * the key strings can be changed at runtime, and the code that writes a value and the code that
 * reads it must use the same field.
 */
package com.welratec.btrackdriver.extra;

public class PreferenceKeys {
    public static String PREF_FCM_KEY = "fcmKey";
    public static String PREF_FCM_SENDER_ID = "fcmSenderid";
    public static String PREF_IS_USER_ACTIVATED = "isUserActivated";
    /**
     * SocketClient compares the stored activation key to choose the server address.
     */
    public static String PREF_ACTIVATION_KEY = "activationKey";
    public static String PREF_SERVER_NAME = "serverName";
    public static String PREF_IP_ADDRESS = "ipAddress";
    public static String PREF_USER_NAME = "userName";
    public static String PREF_USER_ID = "userId";
    public static String PREF_IMEI_NO = "imeiNo";
    public static String PREF_USER_GROUP_ID = "userGroupId";
    public static String PREF_USER_TYPE = "userType";
    public static String PREF_RESELLER_ID = "resellerId";
    public static String PREF_IS_LOGIN = "isLogin";
    /**
     * MapMarkerUtils joins this server root with the image path.
     */
    public static String PREF_BASE_URL = "baseurl";
    public static String PREF_PACKAGE_NAME = "packagename";
    public static String PREF_CHECK_LOGIN = "checkLogin";
    public static String PREF_LOGIN_VISITED = "loginVisited";
}
