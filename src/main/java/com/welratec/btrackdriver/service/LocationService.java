package com.welratec.btrackdriver.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.welratec.btrackdriver.extra.AppConstants;
import com.welratec.btrackdriver.extra.AppPreferences;
import com.welratec.btrackdriver.extra.LocationMessageBuilder;
import com.welratec.btrackdriver.extra.LocationUploader;
import com.welratec.btrackdriver.extra.PreferenceKeys;
import com.welratec.btrackdriver.extra.util.DeviceUtils;
import com.welratec.schoolbusdriver.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Foreground service that filters fused location fixes by accuracy and movement. While tracking it
 * saves and uploads them.
 */
public class LocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static LocationService instance;
    private static int tripId;
    /**
     * Meters between the two most recent processed fixes, not a running total. It keeps its old
     * value when two fixes share a position.
     */
    private static int distance;
    /**
     * A client for interacting with the Location Services API.
     */
    private static GoogleApiClient apiClient;
    /**
     * Meters between consecutive fixes in updateFix. The change from lastSegmentDistance decides
     * whether a fix is processed.
     */
    private int segmentDistance = 0;
    private int lastSegmentDistance = 0;
    private AppPreferences prefs;
    private Location previousLocation, currentLocation;
    private DeviceUtils deviceUtils;
    private LocationMessageBuilder dataBuilder;
    private long lastTime;
    private LocationUploader uploader;
    private Location previousFix, currentFix;
    private Timer timer;
    private LocationTimerTask locationTask;
    private static LocationRequest locationRequest;
    private FusedLocationProviderClient fusedClient;
    private LocationResultCallback locationCallback;

    private int zeroSpeedCount = 0;
    /**
     * Counts fixes with accuracy of 60 m or worse. The third such fix is accepted and the count
     * restarts.
     */
    private int outOfRangeCount = 0;

    public static int getDistance() {
        return distance;
    }

    private int absoluteDifference(int number1, int number2) {
        int absoluteDifference = number2 - number1;
        return Math.abs(absoluteDifference);
    }

    public static GoogleApiClient getApiClient() {
        return apiClient;
    }

    public static LocationRequest getLocationRequest() {
        return locationRequest;
    }

    public static Location getLastLocation() {
        return lastLocation;
    }

    public static float getBearing() {
        return lastLocation != null ? lastLocation.getBearing() : 0;
    }

    /**
     * Represents a geographical location.
     */
    private static Location lastLocation;

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    private void initApiClient() {
        buildApiClient();
    }

    private void startTimer() {
        try {
            // Only one timer runs, so repeated startLocationUpdates calls add no tasks. The first
            // run is immediate, then every 30 s.
            if (locationTask == null && timer == null) {
                timer = new Timer();
                locationTask = new LocationTimerTask();
                timer.scheduleAtFixedRate(locationTask, 0, 30 * 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopTimer() {
        if (timer != null && locationTask != null) {
            timer.purge();
            timer.cancel();
            locationTask.cancel();
            // Both are cleared so startTimer can create a fresh pair.
            timer = null;
            locationTask = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        prefs = new AppPreferences(this);
        deviceUtils = new DeviceUtils(this);
        dataBuilder = new LocationMessageBuilder(this);
        lastTime = System.currentTimeMillis();
        uploader = new LocationUploader(this);
        initApiClient();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // While tracking, toggleService starts the service again if logged in. Updates, the timer
        // and the client of this instance are released in every case.
        if (prefs.getBoolean("isTracking")) {
            toggleService();
        }
        stopUpdates();
        stopTimer();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        toggleService();
    }

    /**
     * Converts m/s to km/h, e.g. 10 m/s gives 36 km/h.
     */
    public double metersPerSecondToKmh(double speed) {
        return speed * 3600 * 0.001;
    }

    /**
     * HALF_UP applies to the exact binary value, so roundTo(1.005, 2) gives 1.0.
     */
    public double roundTo(double value, int precision) {
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(precision, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    // Great-circle distance by the spherical law of cosines, in meters.
    public double distanceMeters(double[] from, double[] to) {
        double distance = 0d;
        try {

            double theta = from[1] / RAD2DEG - to[1] / RAD2DEG;
            distance = Math.sin(from[0] / RAD2DEG) * Math.sin(to[0] / RAD2DEG)
                    + Math.cos(from[0] / RAD2DEG) * Math.cos(to[0] / RAD2DEG)
                    * Math.cos(theta);
            distance = Math.acos(Math.min(distance, 1d)) * 6378.7d;
        } catch (Exception e) {
            System.out.println("Exception in meterFromLatLng()....." + e.getMessage());
            e.printStackTrace();
        }
        return distance * 1000D;
    }

    final double RAD2DEG = 57.2958d;

    public String resolveSpeed(String speed, Location location) {
        // A reported "0.0" is replaced by the speed computed between the last two fixes, but only
        // when accuracy is under 10 m.
        if (speed.equalsIgnoreCase("0.0") && location.getAccuracy() < 10) {
            speed = getAverageSpeed();
        }
        return speed;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("LocationService", "onStartCommand");
        // Promotes the service to foreground first on Android O and later, as required after
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1, createNotification());
        }
        fusedClient = LocationServices.getFusedLocationProviderClient(this);
        int permissionState = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarsePermissionState = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean granted = permissionState == PackageManager.PERMISSION_GRANTED;
        boolean coarseGranted = coarsePermissionState == PackageManager.PERMISSION_GRANTED;
        if (granted || coarseGranted) {
            // Seeds the baseline locations and fixes from the last known fix. The listener is
            // asynchronous and may fire after updates have begun.
            fusedClient.getLastLocation().addOnSuccessListener(location -> {
                if (location != null) {
                    LocationService.lastLocation = location;
                    previousLocation = lastLocation;
                    lastTime = lastLocation.getTime();
                    currentLocation = lastLocation;
                    currentFix = previousFix = lastLocation;
                }
            });
            // A connected client starts updates now. Otherwise a new client is built, and
            // onConnected starts them.
            if (apiClient.isConnected()) {
                startLocationUpdates();
            } else {
                buildApiClient();
            }
        }

        // The system recreates the service after it is killed. The intent may then be null, which
        // this method never reads.
        return START_STICKY;
    }

    @Override
    public void onConnected(Bundle bundle) {
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects only while logged in.
        if (prefs.getBoolean(PreferenceKeys.PREF_IS_LOGIN)) {
            buildApiClient();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (prefs.getBoolean(PreferenceKeys.PREF_IS_LOGIN)) {
            buildApiClient();
        }
    }

    public String formatSpeed(Location location) {
        double speed = metersPerSecondToKmh(location.getSpeed());
        speed = roundTo(speed, 2);
        return String.valueOf(speed);
    }

    /**
     * Nothing is saved or broadcast unless isDeviceActive is set. While tracking, fixes are saved.
     * Otherwise they only trigger the broadcast.
     */
    public synchronized void processLocation(Location location) {
        previousLocation = currentLocation;
        currentLocation = location;
        String speed = formatSpeed(location);

        if (previousLocation != null && currentLocation != null) {
            if (!(new LatLng(previousLocation.getLatitude(), previousLocation.getLongitude()).equals(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude())))) {
                distance = (int) SphericalUtil.computeDistanceBetween(new LatLng(previousLocation.getLatitude(), previousLocation.getLongitude()), new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
            }
            // Uses the fix time, but falls back to the wall clock when two fixes carry the same
            // timestamp.
            if (previousLocation.getTime() != currentLocation.getTime()) {
                lastTime = location.getTime();
            } else {
                lastTime = System.currentTimeMillis();
            }
        }
        if (previousLocation != null && currentLocation != null) {
            if (prefs.getBoolean("isDeviceActive")) {
                if (prefs.getBoolean("isTracking")) {
                    String status;
                    // "Moved" requires both latitude and longitude to change. Movement along a
                    // single axis takes the stationary branch.
                    if (previousLocation.getLatitude() != location.getLatitude() && previousLocation.getLongitude() != location.getLongitude()) {
                        // A fix under 60 m is saved as on and broadcast. A poorer one is saved as
                        // off with no broadcast.
                        if (location.getAccuracy() < 60) {
                            status = AppConstants.onStatus;
                            saveLocation(location, resolveSpeed(speed, location), lastTime, status);
                            Intent intent = new Intent(AppConstants.locationReceiverAction);
                            sendBroadcast(intent);
                        } else {
                            status = AppConstants.offStatus;
                            saveLocation(location, resolveSpeed(speed, location), lastTime, status);
                        }
                        return;
                    } else {
                        // A stationary fix passes only with a speed of exactly "0.0". It is saved
                        // as on below 11 m accuracy, and as off otherwise.
                        if (speed.equalsIgnoreCase("0.0") && zeroSpeedCount == 0) {
                            zeroSpeedCount++;
                            if (location.getAccuracy() < 11) {
                                status = AppConstants.onStatus;
                                saveLocation(location, resolveSpeed(speed, location), lastTime, status);
                                Intent intent = new Intent(AppConstants.locationReceiverAction);
                                sendBroadcast(intent);
                            } else {
                                status = AppConstants.offStatus;
                                saveLocation(location, resolveSpeed(speed, location), lastTime, status);
                            }
                        } else {
                            // A nonzero speed without a position change is dropped.
                            return;
                        }
                    }
                    zeroSpeedCount = 0;
                } else {
                    if (previousLocation.getLatitude() != location.getLatitude() && previousLocation.getLongitude() != location.getLongitude()) {
                        if (location.getAccuracy() < 60) {
                            Intent intent = new Intent(AppConstants.locationReceiverAction);
                            sendBroadcast(intent);
                        }
                        return;
                    } else {
                        if (speed.equalsIgnoreCase("0.0") && zeroSpeedCount == 0) {
                            zeroSpeedCount++;
                            if (location.getAccuracy() < 11) {
                                Intent intent = new Intent(AppConstants.locationReceiverAction);
                                sendBroadcast(intent);
                            }
                        } else {
                            return;
                        }
                    }
                    zeroSpeedCount = 0;
                }
            }
        }

    }

    public void saveLocation(final Location location, String speed, long lastTime, String status) {
        int statusCode = getStatusCode();
        String bgData;
        String source = deviceUtils.getConnectionType();

        // Builds two messages: a low-level one tagged with the connection type and a high-level
        // one tagged "#status".
        bgData = dataBuilder.buildMessage(AppConstants.lowLevel, location, speed, status, tripId, statusCode, distance, "1", source, lastTime, "1");
        String filteredData = dataBuilder.buildMessage(AppConstants.highLevel, location, speed, status, tripId, statusCode, distance, "0", "#status", lastTime, "1");
        // Rechecked here, so a direct call while not tracking builds both messages but sends
        // neither.
        if (prefs.getBoolean("isTracking")) {
            uploader.upload(bgData, filteredData);
        }
    }

    /**
     * Each call replaces the static client with a newly connected one. onConnected then starts
     * updates.
     */
    protected synchronized void buildApiClient() {
        if (apiClient != null) apiClient.disconnect();
        apiClient = new GoogleApiClient.Builder(LocationService.this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
        apiClient.connect();
    }

    protected void startLocationUpdates() {
        // Each connected client calls this; the previous callback is dropped so each fix is processed once.
        if (locationCallback != null) removeUpdates();
        locationCallback = new LocationResultCallback();
        locationRequest = LocationRequest.create();
        // Requests high-accuracy fixes every 5 s, never faster than 2 s, and only after at least 5
        // m of movement.
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(2000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setSmallestDisplacement(5f);
        requestUpdates();
        startTimer();
    }


    public void updateFix(Location location) {
        previousFix = currentFix;
        currentFix = location;
        lastSegmentDistance = segmentDistance;
        if (previousFix != null && currentFix != null && new LatLng(previousFix.getLatitude(), previousFix.getLongitude()) != new LatLng(currentFix.getLatitude(), currentFix.getLongitude())) {
            segmentDistance = (int) SphericalUtil.computeDistanceBetween(new LatLng(previousFix.getLatitude(), previousFix.getLongitude()), new LatLng(currentFix.getLatitude(), currentFix.getLongitude()));
        }
        // Processes a fix only when the segment length changes by 10 m or more. For example, 20
        // then 25 m is skipped, but 20 then 35 m is processed.
        if (absoluteDifference(lastSegmentDistance, segmentDistance) >= 10) {
            processLocation(location);
        }
    }

    public void requestUpdates() {
        // Without fine or coarse permission, no updates are requested.
        if (!(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }


    public void removeUpdates() {
        fusedClient.removeLocationUpdates(locationCallback);
    }

    public int getStatusCode() {
        return 0;
    }

    public void toggleService() {
        if (prefs.getBoolean(PreferenceKeys.PREF_IS_LOGIN)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, LocationService.class));
            } else {
                startService(new Intent(this, LocationService.class));
            }

        } else {
            stopUpdates();
            stopTimer();
        }
    }

    public void stopUpdates() {
        if (fusedClient != null)
            fusedClient.removeLocationUpdates(locationCallback);
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    public String getAverageSpeed() {
        double speed = 0;
        String data = "";
        if (previousLocation != null && currentLocation != null) {
            // Converts m/s to km/h by 18/5, e.g. 50 m in 5 s gives 36 km/h. Equal timestamps give
            // "0.0".
            double distance = distanceMeters(new double[]{previousLocation.getLatitude(), previousLocation.getLongitude()}, new double[]{currentLocation.getLatitude(), currentLocation.getLongitude()});
            double time = (currentLocation.getTime() - previousLocation.getTime()) / 1000.0;
            if (time != 0.0) {
                speed = distance / time;
                speed = speed * 18.0 / 5.0;
                speed = Math.abs(speed);
            }
        }
        data += String.valueOf(roundTo(speed, 2));
        return data;
    }

    public Notification createNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            assert notificationManager != null;
            // Channel "100" is created only once, with no importance, so the notification stays
            // unobtrusive.
            if (notificationManager.getNotificationChannel("100") == null) {
                NotificationChannel notificationChannel = new NotificationChannel("100", "btrackDriver", NotificationManager.IMPORTANCE_NONE);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationBuilder = new NotificationCompat.Builder(this, "100");
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name));
        } else {
            notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher).setContentText(getString(R.string.app_name));
        }
        return notificationBuilder.build();
    }

    private class LocalBinder extends Binder {
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Clears the shared active flag, then restarts the service only if logged in.
        AppConstants.active = false;

        toggleService();
    }

    public class LocationResultCallback extends LocationCallback {
        @Override
        public void onLocationResult(LocationResult result) {
            Log.e("insert data", "insert data");
            if (result.getLastLocation() != null) {
                for (Location l : result.getLocations()) {
                    // Fixes under 60 m are accepted. For the first two poor fixes, the request is
                    // registered again, and the third is accepted anyway.
                    if (l.getAccuracy() < 60) {
                        lastLocation = l;
                    } else {
                        outOfRangeCount++;
                        if (outOfRangeCount < 3) {
                            removeUpdates();
                            requestUpdates();
                        }
                        if (outOfRangeCount == 3) {
                            outOfRangeCount = 0;
                            lastLocation = l;
                        }
                    }
                }
                // If the whole batch is poor, the static lastLocation may still hold an older fix,
                // which is passed on again.
                if (lastLocation != null)
                    updateFix(lastLocation);
            }
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            super.onLocationAvailability(locationAvailability);
        }
    }

    // Every 30 seconds re-processes the last location and sends pending data.
    private class LocationTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer's own thread, not the main looper.
            Log.e(UserDataService.TAG, "Timer Resume Every 30 Sec for Location Data");
            if (lastLocation != null) {
                try {
                    processLocation(lastLocation);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("e", "e", e);
                }
                // Pending data is sent only once some location has been seen.
                new LocationUploader(LocationService.this).sendPending();
            }
        }
    }

}
