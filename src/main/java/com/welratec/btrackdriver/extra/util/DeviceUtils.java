/*
 * Collects device and connection facts and small helpers for the driver screens. Static methods
 * cover build info, time formatting, polyline encoding and decoding, keyboard control, permission
 * and Play services checks. Instance methods use the Context and the managers fetched once in the
 * constructor to read battery, Wi-Fi, airplane and mobile-data state, and to replace stored trips.
 * Status values come back as 1/0 ints or as labels such as "4G" or "WIFI", with "0" or
 * "NOINTERNET" when nothing matches.
 */
package com.welratec.btrackdriver.extra.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;
import com.welratec.btrackdriver.database.DriverDatabaseHelper;
import com.welratec.btrackdriver.model.TripInfo;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DeviceUtils {
    private Context context;
    private LocationManager locationManager;
    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;

    public DeviceUtils(Context context) {
        this.context = context;
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Builds a 100x100 round badge with the label in bold upper-case monospace, filled with the
     * colour resolved from the resource id.
     */
    public static com.amulyakhare.textdrawable.TextDrawable buildTextIcon(String label, Context context, int strokeColorResId) {
        return com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig()
                .width(100).height(100)
                .bold()
                .useFont(Typeface.MONOSPACE)
                .toUpperCase().endConfig().buildRound(label,
                        android.support.v4.content.ContextCompat.getColor(context, strokeColorResId));
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }


    /**
     * Only mobile connections are classified. For example TYPE_MOBILE with NETWORK_TYPE_HSPA gives
     * "3G". A non-mobile type, or a subtype not listed, gives "0".
     */
    private String getNetworkGeneration(int networkType, int networkSubType) {
        String generation = "0";
        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            switch (networkSubType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    generation = "2G";
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    generation = "2G";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    generation = "3G";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    generation = "4G";
                    break;
                default:
                    generation = "0";
                    break;
            }
        }
        return generation;
    }

    /**
     * The long is accepted because DateFormat formats a Number as epoch milliseconds. The result
     * is 12-hour time with an AM/PM marker, e.g. "02:05 PM".
     */
    public static String formatTime(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        return sdf.format(timestamp);
    }

    // Encodes the points in the encoded polyline format (delta-coded, 1e5 precision)
    public static String encodePolyline(List<LatLng> latLngList) {
        StringBuffer encodedString = new StringBuffer();
        // Deltas start from zero, so the first point is written as its absolute scaled value.
        long prevLat = 0, prevLon = 0;

        for (LatLng latLng : latLngList) {
            // Scaling by 1e5 keeps five decimal places, e.g. 12.345678 rounds to 1234568.
            long lat = Math.round(latLng.latitude * 1E5);
            long lng = Math.round(latLng.longitude * 1E5);

            long diffLat = lat - prevLat;
            long diffLng = lng - prevLon;

            appendEncodedValue(diffLat, encodedString);
            appendEncodedValue(diffLng, encodedString);

            // The rounded values become the base for the next delta, so rounding error does not
            // build up along the line.
            prevLat = lat;
            prevLon = lng;
        }
        return encodedString.toString();
    }

    /**
     * Shifting left frees bit 0 for the sign, and negatives are inverted so the value is
     * non-negative: -3 becomes ~(-6) = 5, and 3 becomes 6.
     */
    private static void appendEncodedValue(long value, StringBuffer encodedString) {
        long shifted_value = (value < 0) ? ~(value << 1) : (value << 1);
        // Emits 5-bit chunks from the low end, with 0x20 set on every chunk but the last to mark
        // that more follow. Adding 63 moves each chunk into printable ASCII, so 6 becomes the
        // single character with code 69.
        while (shifted_value >= 0x20) {
            encodedString.append(Character.toChars((int) ((0x20 | (shifted_value & 0x1f)) + 63)));
            shifted_value >>= 5;
        }
        encodedString.append(Character.toChars((int) (shifted_value + 63)));
    }

    /**
     * Any exception, such as one from a null view, is printed and swallowed.
     */
    public static void hideKeyboard(Context context, View view) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns true only on SUCCESS. Otherwise the context is cast to Activity, so it must be one:
     * a resolvable error shows the Play services dialog with request code 9000, and any other
     * error shows a toast and finishes the Activity.
     */
    public static boolean checkPlayServices(Context context) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                GoogleApiAvailability.getInstance().getErrorDialog((Activity) context, resultCode, 9000).show();
                return false;
            } else {
                Toast.makeText(context, "This device is not supported.", Toast.LENGTH_SHORT).show();
                ((Activity) context).finish();
                return false;
            }
        }

        return true;
    }

    /**
     * Stops at the first permission not granted; an empty array returns true.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Searches the printed list of all locales as text, so a partial tag such as "en" also matches
     * through "en_US".
     */
    public static boolean isLocaleAvailable(String locale) {
        return Arrays.toString(Locale.getAvailableLocales()).contains(locale);
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static void showKeyboard(Context context, View view) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static boolean isAppPackage(String packageName) {
        return packageName.equals("com.welratec.schoolbusdriver");
    }

    /**
     * Release name plus API level in brackets, e.g. "9 (28)".
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
    }

    // Decodes a string in the encoded polyline format back into points
    public static ArrayList<LatLng> decodePolyline(String encodedPolyline) {
        int index = 0, len = encodedPolyline.length();
        int lat = 0, lng = 0;
        // Each point takes at least two characters, so len/2 is an upper bound on the point count.
        // A string that ends mid-value makes charAt throw StringIndexOutOfBoundsException.
        ArrayList<LatLng> decodedPolyline = new ArrayList<>(len / 2);

        while (index < len) {
            // Starting result at 1 and subtracting 64 instead of 63 lets each chunk's 0x20
            // continuation bit cancel the -1 carried into the next chunk. The sum therefore equals
            // the plain 5-bit reassembly, and b >= 0x1f marks that another chunk follows.
            int b, shift = 0, result = 1;
            do {
                b = encodedPolyline.charAt(index++) - 63 - 1;
                result += b << shift;
                shift += 5;
            } while (b >= 0x1f);
            // An odd value is negative: 5 decodes to ~2 = -3, and 6 decodes to 3. The delta is
            // added to the running latitude.
            lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            shift = 0;
            result = 1;
            do {
                b = encodedPolyline.charAt(index++) - 63 - 1;
                result += b << shift;
                shift += 5;
            } while (b >= 0x1f);
            lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            decodedPolyline.add(new LatLng(lat * 1e-5, lng * 1e-5));
        }
        return decodedPolyline;
    }

    public static String getAppVersion() {
        return "1.6";
    }

    /**
     * Replaces stored trips: the definition ids already in the database are joined into a comma
     * list, those rows are deleted, then the results are inserted. For example, ids 4 and 7 give
     * "4,7" once the trailing comma is cut.
     */
    public void saveTrips(ArrayList<TripInfo.TripDetail> results) {

        ArrayList<TripInfo.TripDetail> items = DriverDatabaseHelper.getInstance(context).getAllTrips();
        // Without this guard an empty builder would reach substring(0, -1) and throw.
        if (items.size() > 0) {
            StringBuilder ids = new StringBuilder();
            for (int i = 0; i < items.size(); i++) {
                ids.append(String.valueOf(items.get(i).getTripDefinitionId())).append(",");
            }
            DriverDatabaseHelper.getInstance(context).deleteTrips(ids.toString().substring(0, ids.toString().length() - 1));
        }
        DriverDatabaseHelper.getInstance(context).insertTrips(results);
    }

    /**
     * Registering a null receiver returns the last sticky battery intent without keeping a
     * registration. Level over scale gives a percent, e.g. 45 of 50 gives 90.0; missing extras
     * fall back to 50.
     */
    public float getBatteryLevel() {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if (level == -1 || scale == -1) {
            return 50.0f;
        }

        return ((float) level / (float) scale) * 100.0f;
    }

    /**
     * Asks for the mobile network's info rather than the active network, so the label describes
     * the cellular link even while Wi-Fi is in use.
     */
    public String getNetworkType() {
        NetworkInfo activeNetwork = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) activeNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return activeNetwork == null ? "0" : getNetworkGeneration(activeNetwork.getType(), activeNetwork.getSubtype());
    }

    /**
     * calculateSignalLevel with 100 levels maps the RSSI to 0..99.
     */
    public int getWifiSignalLevel() {
        WifiInfo wifiInfo = null;

        if (wifiManager != null) wifiInfo = wifiManager.getConnectionInfo();
        return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 100);

    }


    public int isAirplaneModeOn() {

        return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1 ? 1 : 0;
    }

    /**
     * Reads the mobile-data switch through reflection; if that fails, the value stays false and 0
     * results. With Wi-Fi enabled the switch is reported as is; with Wi-Fi off, airplane mode
     * forces 0.
     */
    public int getMobileDataStatus() {
        boolean mobileDataEnabled = false;
        try {
            // getMobileDataEnabled is hidden, so it is called via reflection
            Class cmClass = Class.forName(connectivityManager.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            mobileDataEnabled = (Boolean) method.invoke(connectivityManager);
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean wifiOn = getWifiStatus() == 1;
        if (wifiOn) {
            return mobileDataEnabled ? 1 : 0;
        }

        boolean airplaneModeOn = isAirplaneModeOn() == 1;
        if (airplaneModeOn) {
            return 0;
        }

        return mobileDataEnabled ? 1 : 0;
    }

    /**
     * Reports whether the Wi-Fi radio is switched on, not whether it is connected.
     */
    public int getWifiStatus() {
        return wifiManager.isWifiEnabled() ? 1 : 0;
    }

    /**
     * No active network, or a type other than Wi-Fi or mobile, leaves "NOINTERNET".
     */
    public String getConnectionType() {
        String connectionType = "NOINTERNET";
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                connectionType = "WIFI";
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                connectionType = "MOBILEDATA";
            }
        }
        return connectionType;
    }
}
