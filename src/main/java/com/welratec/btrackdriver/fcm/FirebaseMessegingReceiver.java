/*
 * Handles push messages for the driver. A message with is_attendance opens the attendance screen
 * and posts a notification. Any other message posts a notification, then either refreshes the
 * stored IMEI and vehicle id or logs the driver out, depending on is_active. Server calls use
 * Retrofit with RxJava, running on the io scheduler and handling results on the main thread. The
 * preferences wrapper is created in onCreate, which runs before any message arrives, and is shared
 * by every handler.
 */
package com.welratec.btrackdriver.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welratec.btrackdriver.network.ApiClient;
import com.welratec.btrackdriver.network.ApiResponse;
import com.welratec.btrackdriver.network.ApiService;
import com.welratec.btrackdriver.extra.AppConstants;
import com.welratec.btrackdriver.extra.AppPreferences;
import com.welratec.btrackdriver.extra.PreferenceKeys;
import com.welratec.btrackdriver.model.VehicleDevice;
import com.welratec.btrackdriver.service.LocationService;
import com.welratec.btrackdriver.service.UserDataService;
import com.welratec.btrackdriver.ui.activity.Login;
import com.welratec.btrackdriver.ui.activity.Main;
import com.welratec.btrackdriver.ui.activity.StudentAttendance;
import com.welratec.schoolbusdriver.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class FirebaseMessegingReceiver extends FirebaseMessagingService {

    /**
     * Id of the latest general notification, taken from the clock so each message gets a new one.
     */
    public static int notificationId = 0;
    private AppPreferences preferences;

    /**
     * Sends the logout request with the stored driver id, phone, IMEI, password and FCM key plus
     * fixed client values. Only SUCCESS clears login state, resets the language to "en", tears
     * down the session and broadcasts. FAIL shows a toast; any other result does nothing.
     */
    private void logoutDriver() {
        try {
        // The outer try only covers building and subscribing to the request; failures of the
        // request itself arrive in onError.
        ApiClient.getRetrofit(FirebaseMessegingReceiver.this).create(ApiService.class)
                .logoutDriver("doDriverLogin",
                        preferences.getInt("driverid"),
                        preferences.getString("mobileno"),
                        preferences.getString(PreferenceKeys.PREF_IMEI_NO),
                        preferences.getString("password"),
                        null,
                        preferences.getString(PreferenceKeys.PREF_FCM_KEY),
                        "android",
                        AppConstants.driverLabel,
                        "com.welratec.schoolbusdriver",
                        "40",
                        "1.6",
                        true)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        handleResponse(response);
                    }

                    // Network and server errors leave stored login state unchanged.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    void handleResponse(ApiResponse response) {
                        if (response != null) {
                            try {

                                // A null result makes the String switch throw
                                // NullPointerException, which the catch below prints.
                                switch (response.getResult()) {
                                    case "SUCCESS":
                                        preferences.putBoolean(PreferenceKeys.PREF_IS_LOGIN, false);
                                        preferences.putBoolean(PreferenceKeys.PREF_LOGIN_VISITED, false);
                                        preferences.putBoolean("isTracking", false);
                                        preferences.putString("mobileno", "");
                                        preferences.putString("password", "");
                                        preferences.putString("userLanguage", "en");
                                        clearSession();
                                        // Tells registered receivers that the driver has been
                                        // logged out.
                                        sendBroadcast(new Intent(AppConstants.notificationReceiverAction));
                                        break;
                                    case "FAIL":
                                        Toast.makeText(FirebaseMessegingReceiver.this, getString(R.string.oops_something_wrong_server), Toast.LENGTH_SHORT).show();
                                        break;
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Requests the IMEI for the stored driver and vehicle. It reads the vehicleId that
     * showNotification stores just before calling it. On SUCCESS with data, it saves the returned
     * IMEI under deviceImeiNo and replaces vehicleId.
     */
    private void fetchNewImei() {
        try {
        ApiClient.getRetrofit(FirebaseMessegingReceiver.this).create(ApiService.class)
                .getDriverVehicle("getNewImeiNumber",
                        preferences.getInt("driverid"),
                        preferences.getString(PreferenceKeys.PREF_IMEI_NO),
                        preferences.getInt("vehicleId"),
                        preferences.getString(PreferenceKeys.PREF_FCM_KEY),
                        "android", "com.welratec.schoolbusdriver")
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ApiResponse<VehicleDevice>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(ApiResponse<VehicleDevice> response) {
                        handleVehicleResponse(response);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    void handleVehicleResponse(ApiResponse<VehicleDevice> response) {
                        // The result match here ignores case, unlike the exact cases in
                        // logoutDriver.
                        if (response != null && response.getResult().equalsIgnoreCase("SUCCESS")) {
                            if (response.getData() != null) {
                                VehicleDevice device = response.getData();
                                if (device != null) {
                                    preferences.putString("deviceImeiNo", device.getImeiNo());
                                    preferences.putInt("vehicleId", device.getVehicleId());
                                }

                            }
                        }
                    }
                });
    }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stops both tracking services and deletes the local database file by name; deleteDatabase
     * returns false rather than throwing when the file is absent.
     */
    private void clearSession() {
        stopService(new Intent(FirebaseMessegingReceiver.this, LocationService.class));
        stopService(new Intent(FirebaseMessegingReceiver.this, UserDataService.class));
        deleteDatabase("driverDB.DB");
    }

    /**
     * Only the presence of is_attendance, whatever its value, selects the attendance path. A
     * missing or non-"true" is_active parses as false and leads to logout. A missing VEHICLE_ID
     * becomes 0, while a non-numeric one throws NumberFormatException out of this method.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.e("FCM", "Call onMessageReceived\n" + remoteMessage);
        if (remoteMessage.getData().containsKey("is_attendance")) {
            showAttendanceNotification(remoteMessage);
        } else {
            showNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("body")
                    , Boolean.parseBoolean(remoteMessage.getData().get("is_active")),
                    new SimpleDateFormat("hh:mm", Locale.getDefault()).format(System.currentTimeMillis()), remoteMessage.getData().get("VEHICLE_ID") == null ? 0 : Integer.parseInt(remoteMessage.getData().get("VEHICLE_ID")));
        }
    }

    /**
     * Tapping opens Main when active, or Login with openFromNotificationBar set when not. An
     * exception anywhere in the block, including while posting, skips the server call at the end.
     */
    public void showNotification(String title, String body, boolean isActive, String time,int vehicleId) {
        try {
            Intent notificationIntent = new Intent(this, Main.class);
            Intent notificationLoginIntent = new Intent(this, Login.class);
            PendingIntent contentIntent;
            if (isActive) {
                // Both branches use request code 0 with FLAG_UPDATE_CURRENT, so the newest
                // message's intent extras replace those of earlier pending intents.
                contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                notificationLoginIntent.putExtra("openFromNotificationBar", true);
                contentIntent = PendingIntent.getActivity(this, 0, notificationLoginIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.lay_notify_view);
            expandedView.setImageViewResource(R.id.iv_appicon, R.mipmap.ic_launcher);
            expandedView.setTextViewText(R.id.tv_title, title);
            expandedView.setTextViewText(R.id.tv_time, time);
            expandedView.setTextViewText(R.id.tv_msg, body);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "channelId_01")
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setTicker("" + getApplicationContext().getString(R.string.app_name))
                            .setWhen(System.currentTimeMillis())
                            .setSound(soundUri)
                            .setContentText(body)
                            .setContentTitle(getString(R.string.app_name))
                            .setAutoCancel(true)
                            .setContentIntent(contentIntent)
                            .setContent(expandedView)
                            .setGroupSummary(true)
                            .setGroup("gcm_group");

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            }
            // The int cast keeps the low 32 bits of the clock, which gives a fresh id for messages
            // a millisecond apart, so notifications do not replace each other.
            notificationId = (int) System.currentTimeMillis();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // From Android O the channel must exist before notify; creating an existing channel
            // again does not duplicate it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && notificationManager != null) {
                NotificationChannel channel = new NotificationChannel("channelId_01", "channel_01", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }

            if (notificationManager != null) {
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
            // The vehicle id is stored before fetchNewImei, which sends it in its request.
            if (isActive) {
                preferences.putInt("vehicleId", vehicleId);
                fetchNewImei();
            } else {
                logoutDriver();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Acts only after PREF_LOGIN_VISITED is set. The notification uses fixed id 0, so each
     * attendance notice replaces the last. A missing or non-numeric point_id or actual_trip_id
     * throws in Integer.valueOf and is printed, so neither the screen nor the notification
     * appears.
     */
    public void showAttendanceNotification(RemoteMessage remoteMessage) {
        try {
            String title = remoteMessage.getData().get("title");
            String body = remoteMessage.getData().get("body");
            String actualTripId = remoteMessage.getData().get("actual_trip_id");
            String point_id = remoteMessage.getData().get("point_id");
            String tripType = remoteMessage.getData().get("trip_type");
            if (preferences.getBoolean(PreferenceKeys.PREF_LOGIN_VISITED)) {
                // NEW_TASK is needed to start an activity from a service; CLEAR_TOP removes
                // activities above an existing StudentAttendance.
                startActivity(new Intent(FirebaseMessegingReceiver.this, StudentAttendance.class)
                        .putExtra("point_id", Integer.valueOf(point_id))
                        .putExtra("tripId", Integer.valueOf(actualTripId))
                        .putExtra("pointName", title)
                        .putExtra("tripType", tripType)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.lay_notify_view);
                expandedView.setImageViewResource(R.id.iv_appicon, R.mipmap.ic_launcher);
                expandedView.setTextViewText(R.id.tv_title, title);
                expandedView.setTextViewText(R.id.tv_msg, body);
                // No content intent is set, so a tap only dismisses this notification through
                // auto-cancel.
                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(getApplicationContext(), "channelId_01")
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setTicker("" + getApplicationContext().getString(R.string.app_name))
                                .setWhen(System.currentTimeMillis())
                                .setSound(soundUri)
                                .setContentText(body)
                                .setContentTitle(getString(R.string.app_name))
                                .setAutoCancel(true)
                                .setContent(expandedView)
                                .setGroupSummary(true)
                                .setGroup("gcm_group");

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                }

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && notificationManager != null) {
                    NotificationChannel channel = new NotificationChannel("channelId_01", "channel_01", NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(channel);
                }

                if (notificationManager != null) {
                    notificationManager.notify(0, notificationBuilder.build());
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        preferences=new AppPreferences(this);
    }
}
