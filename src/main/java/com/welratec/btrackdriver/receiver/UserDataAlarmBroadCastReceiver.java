package com.welratec.btrackdriver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welratec.btrackdriver.network.ApiClient;
import com.welratec.btrackdriver.network.ApiResponse;
import com.welratec.btrackdriver.network.ApiService;
import com.welratec.btrackdriver.extra.AppConstants;
import com.welratec.btrackdriver.extra.AppPreferences;
import com.welratec.btrackdriver.extra.PreferenceKeys;
import com.welratec.btrackdriver.extra.util.DeviceUtils;
import com.welratec.btrackdriver.extra.util.NetworkHelper;
import com.welratec.btrackdriver.model.TripInfo;
import com.welratec.btrackdriver.service.LocationService;
import com.welratec.btrackdriver.service.UserDataService;

import java.util.ArrayList;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Each alarm runs two independent requests: fetching trips and logging in again. Their results can
 * arrive in either order.
 */
public class UserDataAlarmBroadCastReceiver extends BroadcastReceiver {
    private Context context;
    private DeviceUtils tripStore;
    private AppPreferences prefs;

    private void fetchNextTrip() {
        // With no network nothing is sent. Errors and completion are ignored, so a failed fetch
        // leaves stored trips as they were.
        if (NetworkHelper.isNetworkAvailable(context)) {
            ApiClient.getRetrofit(context).create(ApiService.class)
                    .getTripInfo("getDriverNextTrip", prefs.getInt("driverid"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<ApiResponse<TripInfo>>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(ApiResponse<TripInfo> body) {
                            if (body != null) {
                                if (body.getData() != null) {
                                    // Trips are saved only on a success result with a non-empty
                                    // list. An empty or missing list keeps the previously saved
                                    // trips.
                                    if (AppConstants.successStatus.equalsIgnoreCase(body.getResult())) {
                                        ArrayList<TripInfo.TripDetail> todayTrips = body.getData().getTodayTrips();
                                        if (todayTrips != null && todayTrips.size() > 0) {
                                            tripStore.saveTrips(todayTrips);
                                        }
                                    }
                                }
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
    }

    private void loginDriver() {
        // Logs in again with the stored credentials and device details. The outcome sets
        // isDeviceActive, which LocationService reads before saving or broadcasting any fix.
        if (NetworkHelper.isNetworkAvailable(context)) {
            ApiClient.getRetrofit(context).create(ApiService.class)
                    .loginDriver("doDriverLogin", prefs.getInt("driverid"),
                            prefs.getString("mobileno"),
                            prefs.getString(PreferenceKeys.PREF_IMEI_NO),
                            prefs.getString("password"), null, null, "android", "40", "com.welratec.schoolbusdriver", "1.6", AppConstants.driverLabel,
                            DeviceUtils.getManufacturer(), DeviceUtils.getModel(), DeviceUtils.getOsVersion(), DeviceUtils.getAppVersion(), prefs.getInt("vehicleId"), true, prefs.getInt("schoolId"), false)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<ApiResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(ApiResponse body) {
                            if (body != null) {
                                try {
                                    // A null result throws here and is caught below, leaving
                                    // isDeviceActive unchanged. Any non-success result marks the
                                    // device inactive.
                                    if (body.getResult().equalsIgnoreCase(AppConstants.successStatus)) {
                                        prefs.putBoolean("isDeviceActive", true);
                                        Intent serviceIntent = new Intent(context, LocationService.class);
                                        context.startService(serviceIntent);
                                        context.startService(new Intent(context, UserDataService.class));
                                    } else {
                                        prefs.putBoolean("isDeviceActive", false);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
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
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // These fields are replaced on every broadcast, and the asynchronous callbacks read them
        // later.
        this.context = context;
        tripStore = new DeviceUtils(context);
        this.prefs = new AppPreferences(context);
        fetchNextTrip();
        loginDriver();
    }
}
