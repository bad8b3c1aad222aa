/*
 * Keeps a background service running while the driver is logged in and, every five seconds,
 * decides from the stored trip list whether location tracking should be on, recording the decision
 * in the "isTracking" preference. onCreate builds the preferences wrapper, schedules a repeating
 * 30-minute alarm broadcast and starts the RxJava interval timer. onStartCommand makes the service
 * a foreground service on Android O and later and reloads the saved trip end time into
 * tripEndTime. Each tick runs updateTrackingState only while the login flag is set. When the
 * service is destroyed, its task is removed or memory runs low, restartOrStop either starts it
 * again or, once the login flag is false, cancels the timer and alarm and stops.
 */
package com.welratec.btrackdriver.service;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.welratec.btrackdriver.database.DriverDatabaseHelper;
import com.welratec.btrackdriver.extra.AppPreferences;
import com.welratec.btrackdriver.extra.LocationUploader;
import com.welratec.btrackdriver.extra.PreferenceKeys;
import com.welratec.btrackdriver.model.TripInfo;
import com.welratec.btrackdriver.receiver.UserDataAlarmBroadCastReceiver;
import com.welratec.schoolbusdriver.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class UserDataService extends Service {

    /**
     * Handle of the interval subscription, captured in onSubscribe; disposeTimer uses it to stop
     * the ticks. Only the latest one is held, so each startTimer call replaces the reference.
     */
    private Disposable timerSubscription;
    private AppPreferences prefs;
    private LocationUploader uploader;
    /**
     * Epoch-millis end of the trip being tracked. updateTrackingState sets it when it picks a
     * trip, and onStartCommand reloads it from "currentTripEndTime". Tracking is switched off two
     * hours after this value.
     */
    private long tripEndTime;
    public static final String TAG = UserDataService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding is refused.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new AppPreferences(this);
        uploader = new LocationUploader(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        Log.e(TAG, "Start User Service");
        startAlarm();
        startTimer();
    }


    private void startAlarm(){
        Log.e(TAG, "Alarm Service Started");
        Intent intent = new Intent(this, UserDataAlarmBroadCastReceiver.class);
        // Request code 0 and an intent for the same receiver class let stopAlarm build a matching
        // PendingIntent to cancel; the flags take no part in that match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarm != null) {
            // First delivery is now, then about every 30*60*1000 = 1,800,000 ms (30 minutes). The
            // system may shift inexact alarms, and RTC_WAKEUP wakes the device to deliver them.
            alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis(),30*60*1000,pendingIntent);
        }
    }

    private void stopAlarm(){
        Log.e(TAG, "Alarm Service Destroyed");
        Intent intent = new Intent(this, UserDataAlarmBroadCastReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarm!= null) {
            alarm.cancel(sender);
        }
    }


    /**
     * Zeroes the hour, minute and second of the current time in the default time zone and returns
     * the result as epoch millis.
     */
    private long getTodayStartMillis() {
        Calendar todayCal = Calendar.getInstance();
        todayCal.set(Calendar.HOUR_OF_DAY, 0);
        todayCal.set(Calendar.MINUTE, 0);
        todayCal.set(Calendar.SECOND, 0);
        return todayCal.getTimeInMillis();
    }

    private void startTimer(){
        // Emits after a first 5000 ms delay and then every 5000 ms; results are observed on the
        // main thread, so the preference and database work in onNext runs there.
        Observable.interval(5000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        timerSubscription = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        Log.e(TAG, "RXTimer Resume Every 30 Sec for Location Data");
                        // While logged out, ticks are skipped but the timer keeps running until
                        // disposeTimer.
                        if (prefs.getBoolean(PreferenceKeys.PREF_IS_LOGIN)) {
                            updateTrackingState();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }


    /**
     * Runs only while both "isDeviceActive" and "isLicence" are true. When not tracking, it takes
     * the first trip in list order that starts within 30 minutes of now, before or after, and
     * stores its end time. If another trip follows in the list and starts within two hours of that
     * end, either way, it chains to that trip's end instead. When already tracking, it turns
     * tracking off once now is two hours or more past tripEndTime.
     */
    private void updateTrackingState() {
        DriverDatabaseHelper helper = DriverDatabaseHelper.getInstance(UserDataService.this);
        ArrayList<TripInfo.TripDetail> tripDetailList = helper.getAllTrips();
        if (prefs.getBoolean("isDeviceActive") && prefs.getBoolean("isLicence")) {
            boolean isTracking = prefs.getBoolean("isTracking");
            if (!isTracking) {
                // Example: trips A 08:00-09:00 and B 10:30-11:30, tick at 07:45. A differs by 15
                // min, which is within 30. B starts 90 min after 09:00, which is within 120.
                // tripEndTime becomes 11:30, and tracking ends at the first tick from 13:30.
                for (int i = 0; i < tripDetailList.size(); i++) {
                    long difference = Math.abs(tripDetailList.get(i).getTripStartTime() - System.currentTimeMillis());
                    if (difference <= 30 * 60 * 1000) {//>=0 && <=30
                        // The last trip has no successor to chain, so index i + 1 is read only in
                        // this branch.
                        if (i != tripDetailList.size() - 1) {
                            prefs.putLong("currentTripEndTime", tripDetailList.get(i).getTripEndTime());
                            tripEndTime = tripDetailList.get(i).getTripEndTime();
                            difference = Math.abs(tripDetailList.get(i + 1).getTripStartTime() - tripEndTime);
                            if (difference <= 120 * 60 * 1000) {//<=120(2hr)
                                prefs.putLong("currentTripEndTime", tripDetailList.get(i + 1).getTripEndTime());
                                tripEndTime = tripDetailList.get(i + 1).getTripEndTime();
                            }
                        } else {
                            prefs.putLong("currentTripEndTime", tripDetailList.get(i).getTripEndTime());
                            tripEndTime = tripDetailList.get(i).getTripEndTime();
                        }
                        prefs.putBoolean("isTracking", true);
                        // Only the first matching trip is used; later trips are not examined on
                        // this tick.
                        break;
                    }
                }
            } else if (System.currentTimeMillis() - tripEndTime >= 2 * 60 * 60 * 1000) {
                prefs.putBoolean("isTracking", false);
            }
        }
    }

    private void disposeTimer() {
        if (timerSubscription != null) {
            timerSubscription.dispose();
        }
    }


    /**
     * For a logged-in driver it starts the service again, as a foreground start on O and later,
     * and starts a new timer. Otherwise it disposes the timer, cancels the alarm and stops the
     * service.
     */
    private void restartOrStop(){
        if (prefs.getBoolean(PreferenceKeys.PREF_IS_LOGIN)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(UserDataService.this, UserDataService.class));
            } else {
                startService(new Intent(UserDataService.this, UserDataService.class));
            }
            startTimer();
            Log.e(TAG, "Service Again Start");
        } else {
            disposeTimer();
            stopAlarm();
            this.stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "Service Destroy");
        disposeTimer();
        restartOrStop();
        // A new instance runs its own timer, so the one restartOrStop started here goes too.
        disposeTimer();
    }

    /**
     * Channel "100" is created only when it does not yet exist. Its IMPORTANCE_NONE keeps the
     * notification out of the shade. Builders before O take no channel.
     */
    public Notification buildNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Assertions are normally off on Android, so a null manager would fail on the next
            // line instead.
            assert notificationManager != null;
            if (notificationManager.getNotificationChannel("100") == null) {
                NotificationChannel mChannel = new NotificationChannel
                        ("100", "btrackDriver", NotificationManager.IMPORTANCE_NONE);
                notificationManager.createNotificationChannel(mChannel);
            }
            builder = new NotificationCompat.Builder(this, "100");
            builder.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(getString(R.string.app_name));
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
        }else {
            builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(getString(R.string.app_name));
        }
        return builder.build();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.e(TAG, "Service Destroy");
        disposeTimer();
        restartOrStop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = buildNotification();
            // A service started with startForegroundService must call startForeground soon after
            // or the system raises an error; 1 is the notification id.
            startForeground(1, notification);
        }
        // Restores the end time saved by updateTrackingState, so the two-hour cutoff still applies
        // after the service restarts.
        tripEndTime = prefs.getLong("currentTripEndTime");
        long millis = System.currentTimeMillis();
        // isTracking is reset here only when the clock reading equals the exact value
        // getTodayStartMillis returns.
        if (millis == getTodayStartMillis()) {
            prefs.putBoolean("isTracking", false);
        }
        // START_STICKY asks the system to recreate the service after killing it and call
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }


    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
        Log.e(TAG, "Service Destroy");
        // Swiping the app away takes the same recovery path as onDestroy and onLowMemory.
        disposeTimer();
        restartOrStop();
    }
}
