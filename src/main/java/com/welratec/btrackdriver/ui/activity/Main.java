/*
 * Runs the driver's home screen, which shows the next scheduled trip, draws its pick-up/drop
 * points on a map and explains when the trip starts or how late it is. onResume resets the trip
 * ids and starts two interval timers. The one-minute timer checks the licence and device-active
 * flags and calls fetchNextTrip while actualTripId is 0. The ten-second timer calls
 * fetchRunningTripInfo once actualTripId is non-zero. fetchNextTrip fills the trip panel and calls
 * fetchTripStudentPoints when the trip definition changes, and that call stores and draws
 * tripPoints; fetchRunningTripInfo marks visited points and goes back to fetchNextTrip when the
 * server reports the run has ended. The map arrives later through onMapReady, so drawing is
 * skipped while map is null and is redone there; onPause stops the timers, and menus and dialogs
 * cover language, school change, logout and the navigation screens.
 */
package com.welratec.btrackdriver.ui.activity;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.welratec.btrackdriver.network.ApiResponse;
import com.welratec.btrackdriver.extra.AppConstants;
import com.welratec.btrackdriver.extra.LanguageChanger;
import com.welratec.btrackdriver.extra.MapMarkerUtils;
import com.welratec.btrackdriver.extra.PreferenceKeys;
import com.welratec.btrackdriver.extra.util.DateFormatter;
import com.welratec.btrackdriver.extra.util.DeviceUtils;
import com.welratec.btrackdriver.model.PointList;
import com.welratec.btrackdriver.model.TripInfo;
import com.welratec.btrackdriver.model.TripStatus;
import com.welratec.btrackdriver.service.LocationService;
import com.welratec.btrackdriver.service.UserDataService;
import com.welratec.btrackdriver.widget.BaseActivity;
import com.welratec.schoolbusdriver.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Main extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {
    /**
     * The first back press sets this, and a Handler clears it 2000 ms later; a second press inside
     * that window exits through super.onBackPressed.
     */
    private boolean backPressedOnce;
    /**
     * Points of the shown trip in server order, with the "start" and "end" entries included.
     * onCreate makes it an empty list so onMapReady can pass it to drawTripPoints before any
     * fetch; fetchRunningTripInfo sets isVisited on its entries in place.
     */
    private ArrayList<PointList.PointDetail> tripPoints;
    /**
     * "lat,lng" text built from LocationService's last fix just before each running-trip request,
     * which sends it.
     */
    private String currentLocation;
    /**
     * "lat,lng" of the last entry in tripPoints, set when the points load and sent with every
     * running-trip request.
     */
    private String lastPointCoords;
    /**
     * Start time of the next trip, copied from fetchNextTrip's response and sent with the
     * running-trip request.
     */
    private long tripStartTime;
    /**
     * Last running flag the server returned; it is false when a running-trip response ends the
     * current run.
     */
    private boolean isRunningTrip;
    /**
     * Decides whether the create-trip button opens NewTrip. onCreate sets it to true and
     * updateTripStatusMessage recomputes it, so it is true only while the next trip is more than
     * 30 whole minutes away.
     */
    private boolean tripCreationAllowed;

    @BindView(R.id.fab_create_trip)
    FloatingActionButton fabCreateTrip;

    /**
     * The button's enabled state is passed to TripPointNavigation as the "tripNavigation" extra.
     */
    @BindView(R.id.fab_start_trip)
    FloatingActionButton fabStartTrip;

    @BindView(R.id.fab_time_table)
    FloatingActionButton fabTimeTable;

    @BindView(R.id.ic_menu)
    ImageButton icMenu;

    /**
     * Tapping this opens TripPointNavigation when the network is up.
     */
    @BindView(R.id.iv_trip_preview)
    ImageView ivTripPreview;

    /**
     * Shows a "P" or "D" letter icon picked from tripType in fetchNextTrip.
     */
    @BindView(R.id.iv_trip_type)
    ImageView ivTripType;

    /**
     * Returned by ButterKnife.bind in onCreate and released in onDestroy.
     */
    private Unbinder unbinder;

    /**
     * fetchNextTrip shows either this pane or panelTripDetail, and never both.
     */
    @BindView(R.id.pane_no_data)
    ViewGroup paneNoData;
    @BindView(R.id.panel_trip_detail)
    ViewGroup panelTripDetail;


    /**
     * onPause disposes the two timer handles, and onDestroy disposes the request handle.
     * Both fetches write tripRequestSubscription, so it holds only the latest one.
     */
    private Disposable tripRequestSubscription, minuteTimerSubscription, tenSecondTimerSubscription;

    /**
     * A pull gesture calls onRefresh, which hides the spinner at once and refetches the next trip.
     */
    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout swipeRefresh;

    // map
    private GoogleMap map;

    /**
     * Created in onCreate and used only to store today's trip list from fetchNextTrip.
     */
    private DeviceUtils tripStore;

    @BindView(R.id.tv_arrival)
    TextView tvArrival;

    @BindView(R.id.tv_bus_no)
    TextView tvBusNo;

    @BindView(R.id.tv_current_date)
    TextView tvCurrentDate;

    @BindView(R.id.tv_departure)
    TextView tvDeparture;

    @BindView(R.id.tv_duration)
    TextView tvDuration;

    /**
     * fetchNextTrip sets the label to act_start while a run is active and to start otherwise.
     */
    @BindView(R.id.tv_est_start_trip)
    TextView tvEstStartTrip;

    /**
     * Visible only while actualTripId is non-zero.
     */
    @BindView(R.id.tv_running)
    TextView tvRunning;

    @BindView(R.id.tv_total_students)
    TextView tvTotalStudents;

    @BindView(R.id.tv_trip_name)
    TextView tvTripName;

    /**
     * updateTripStatusMessage writes every message shown here.
     */
    @BindView(R.id.tv_trip_stats_message)
    TextView tvTripStatsMessage;

    /**
     * tripId is the trip definition whose points are loaded, and fetchNextTrip compares it to
     * decide on a reload. A non-zero actualTripId means the server reports a run in progress.
     * onResume and the end of a run reset both to 0.
     */
    private int tripId, actualTripId;

    /**
     * Next trip details, null until the first successful fetch; updateTripStatusMessage does
     * nothing while this is null and no run is active.
     */
    private TripInfo.TripDetail tripData;
    /**
     * Trip type label from the next trip, matched against AppConstants' pickup and drop labels and
     * sent with the point-list request and the navigation intent.
     */
    private String tripType;
    /**
     * True from onCreate until the first fetchNextTrip response. Only the first load shows a
     * progress indicator, and later timer or swipe fetches run without one.
     */
    private boolean showProgress;

    private void startOneMinuteTimer() {
        // Initial delay 0 means the first tick runs at once on each resume, then every 60 000 ms;
        // observeOn delivers the ticks on the main thread, so views can be touched in onNext.
        Observable.interval(0L, DateUtils.MINUTE_IN_MILLIS, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so onPause can stop this timer; onResume creates a new one each
                        // time.
                        minuteTimerSubscription = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        Log.e("Main", "Main Timer Start 1 Min");
                        // The licence and device checks run on every tick, before the next-trip
                        // poll.
                        checkLicence();
                        checkDeviceActive();
                        // The next trip is polled only while no run is active; during a run the
                        // ten-second timer does the polling instead.
                        if (actualTripId == 0) {
                            fetchNextTrip();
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
     * The period passed is DateUtils.SECOND_IN_MILLIS * 10, which is 10 000 ms. Ticks do
     * nothing until actualTripId is non-zero.
     */
    private void startTenSecondTimer() {
        Observable.interval(0L, DateUtils.SECOND_IN_MILLIS * 10, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        tenSecondTimerSubscription = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        Log.e("Main", "Main Timer Start 30 Seconds");
                        // Until fetchNextTrip or onResume supplies a run id, the tick does
                        // nothing.
                        if (actualTripId != 0) {
                            fetchRunningTripInfo();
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
     * Works from the gap between the next trip's start and now. With a run active it shows "trip
     * started" and blocks creation; otherwise a positive gap gives the start message and a
     * non-positive one gives the delay message.
     */
    private void updateTripStatusMessage() {
        if (actualTripId == 0) {
            if (tripData == null) {
                return;
            }

            long timeStamp = System.currentTimeMillis();
            // Positive when the trip is still ahead. Example: a start 45 minutes away gives 2 700
            // 000 ms.
            long diff = (tripData.getTripStartTime() - timeStamp);

            if (diff > 0) {
                tvTripStatsMessage.setText(String.format(getString(R.string.trip_start_message), formatDuration(diff)));
                // The gap is rounded up to whole minutes. 2 700 000 ms gives 45, which is above
                // 30, so creation is allowed; 29 min 30 s rounds up to 30, which is not above 30,
                // so it is blocked; 30 min 1 s rounds up to 31 and is allowed.
                tripCreationAllowed = Math.ceil((double) diff / DateUtils.MINUTE_IN_MILLIS) > 30;
            } else {
                // For the first minute after the start time, formatDuration gives "0 min" (for
                // example 40 000 ms late gives min 0). The return below then keeps the previous
                // message and flag.
                String formatDuration = formatDuration(Math.abs(diff));
                if (formatDuration.equalsIgnoreCase("0 min")) {
                    return;
                }
                tvTripStatsMessage.setText(String.format(getString(R.string.trip_delay_message), formatDuration));
                tripCreationAllowed = false;
            }
        } else {
            // Once a run has begun, new trips can't be created until fetchRunningTripInfo reports
            // it ended.
            tvTripStatsMessage.setText(getString(R.string.trip_started));
            tripCreationAllowed = false;
        }
    }

    private void showTripCreationNotAllowedDialog() {
        // The dialog can't be cancelled, so the close button is the only way out, and it just
        // dismisses.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setMessage(getString(R.string.trip_creation_not_allowed_message))
                .setCancelable(false)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.setTitle(getString(R.string.trip_creation_not_allowed));
        alert.show();
    }

    private void showLicenceExpiredDialog() {
        // Also can't be cancelled, and closing it finishes this activity, so an expired licence
        // ends the screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setMessage(getString(R.string.licence_message))
                .setCancelable(false)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Main.this.finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.setTitle(getString(R.string.licence_expired));
        alert.show();
    }

    /**
     * Reads the "isDeviceActive" preference. When it is false, both tracking services stop and the
     * session is cleared, which finishes this screen.
     */
    private void checkDeviceActive() {
        if (!getPreferences().getBoolean("isDeviceActive")) {
            stopLocationServices();
            handleDeviceNotRegistered();
        }
    }

    private void stopLocationServices() {
        // Stops the same two services that startBackgroundServices starts.
        stopService(new Intent(this, LocationService.class));
        stopService(new Intent(this, UserDataService.class));
    }

    private void checkLicence(){
        // When the "isLicence" flag is false, tracking is switched off in preferences before the
        // dialog shows. The check runs on every one-minute tick while this screen is resumed.
        if(!getPreferences().getBoolean("isLicence")){
            getPreferences().putBoolean("isTracking",false);
            showLicenceExpiredDialog();
        }
    }

    private void handleDeviceNotRegistered() {
        // Clear session for device not registered
        getPreferences().putBoolean(PreferenceKeys.PREF_IS_LOGIN, false);
        // Along with the login flags, the saved credentials are blanked and the language goes back
        // to "en", so the next login starts fresh.
        getPreferences().putBoolean(PreferenceKeys.PREF_LOGIN_VISITED, false);
        getPreferences().putBoolean("isTracking", false);
        getPreferences().putString("mobileno", "");
        getPreferences().putString("password", "");
        getPreferences().putString("userLanguage", "en");
        showToast(getString(R.string.device_not_registered));
        this.finish();
        navigateTo(Login.class);
    }

    private void openTripPointNavigation() {
        // Hands the current trip state to the navigation screen. TripDetail is put in as an extra,
        // so it must be Parcelable or Serializable for this call to compile.
        Intent intent = new Intent(this, TripPointNavigation.class);
        intent.putExtra("tripId", tripId);
        intent.putExtra("tripNavigation", fabStartTrip.isEnabled());
        intent.putExtra("actualTripId", actualTripId);
        intent.putExtra("tripType", tripType);
        intent.putExtra("tripData", tripData);
        startActivity(intent);
    }

    /*
     * Fetches the pick-up/drop points of a trip and draws them on the map.
     * @request: [tripId, actualTripId, tripType]
     */
    private void fetchTripStudentPoints(int tripId, int actualTripId) {
        // The parameters shadow the fields with the same names, and the request uses them together
        // with the tripType field, which fetchNextTrip sets before it calls here. Offline, only a
        // toast is shown and the map keeps what it had.
        if (isNetworkAvailable()) {
            // Because showProgress is cleared by the fetchNextTrip response that triggers this
            // call, the indicator normally stays hidden here.
            if (showProgress) {
                showProgress(true);
            }
            getApiService().getPointList("getTripStudentPointDetailDriver", tripId, actualTripId, tripType)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<ApiResponse<PointList>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            tripRequestSubscription = d;
                        }

                        @Override
                        public void onNext(ApiResponse<PointList> result) {
                            // Called on every response, even when no indicator was shown.
                            showProgress(false);

                            if (result != null && result.getResult().equalsIgnoreCase("SUCCESS")) {
                                if (result.getData() != null) {
                                    // This local list shadows the field until it is copied into it
                                    // below, so an empty or missing list leaves the old points in
                                    // place.
                                    final ArrayList<PointList.PointDetail> tripPoints = result.getData().getPointDetails();

                                    if (tripPoints != null && tripPoints.size() > 0) {
                                        // Refreshes the start/delay message and
                                        // tripCreationAllowed with the current time.
                                        updateTripStatusMessage();

                                        // Stored so the running-trip updates and onMapReady can
                                        // redraw the same list.
                                        Main.this.tripPoints = tripPoints;

                                        // The last point is taken as the trip's end. Example:
                                        // latitude 23.0 and longitude 72.5 give "23.0,72.5".
                                        lastPointCoords = tripPoints.get(tripPoints.size() - 1).getLatitude() + "," + tripPoints.get(tripPoints.size() - 1).getLongitude();
                                        drawTripPoints(tripPoints);
                                        // Asks for running status at once so visited flags appear
                                        // without waiting for the next ten-second tick; this
                                        // request does not check actualTripId.
                                        fetchRunningTripInfo();
                                    } else {
                                        showToast(getString(R.string.no_pickup_drop_point_found));
                                    }
                                } else {
                                    showToast(getString(R.string.no_pickup_drop_point_found));
                                }
                            } else {
                                showToast(getString(R.string.oops_something_wrong_server));
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            showProgress(false);
                            showToast(getString(R.string.oops_something_wrong_server));
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        } else {
            showToast(getString(R.string.no_internet));
        }
    }


    private void selectLanguageRadio(RadioButton rbEnglish, RadioButton rbHindi, RadioButton rbGujarati) {
        // Ticks the radio button for the saved language code, and any code other than "hi" or "gu"
        // ticks English.
        switch (getPreferences().getString("userLanguage")) {
            case "en":
                rbEnglish.setChecked(true);
                break;
            case "hi":
                rbHindi.setChecked(true);
                break;
            case "gu":
                rbGujarati.setChecked(true);
                break;
            default:
                rbEnglish.setChecked(true);
                break;
        }
    }

    private void drawTripPoints(ArrayList<PointList.PointDetail> tripPoints) {
        // Counts only the points between "start" and "end", so the numbered markers begin at 1.
        // Example: [start, A, B, end] labels A as 1 and B as 2.
        int indexCounter = 0;

        final LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // With no map yet nothing is drawn; onMapReady calls this again with the stored points.
        // The size check also makes sure the bounds builder gets at least one point before
        // build().
        if (map != null && tripPoints.size() > 0) {
            // Removes every earlier marker, so each call redraws the full set with the current
            // visited flags.
            map.clear();

            for (int i = 0; i < tripPoints.size(); i++) {
                LatLng position;
                // Names are compared ignoring case, so "Start" and "END" also count as the
                // endpoints.
                if (!tripPoints.get(i).getPointName().equalsIgnoreCase("start") && !tripPoints.get(i).getPointName().equalsIgnoreCase("end")) {
                    indexCounter++;

                    // Visited points get the visited flag icon and the rest get the upcoming icon,
                    // both carrying the running index. Each marker is tagged with its student
                    // point id.
                    if (tripPoints.get(i).isVisited()) {
                        position = new LatLng(tripPoints.get(i).getLatitude(), tripPoints.get(i).getLongitude());
                        map.addMarker(new MarkerOptions()
                                .position(position)
                                .icon(BitmapDescriptorFactory.fromBitmap((MapMarkerUtils.createIndexedMarker(this, R.drawable.ic_visited_flag, indexCounter))))).setTag(tripPoints.get(i).getStudentPointId());
                    } else {
                        position = new LatLng(tripPoints.get(i).getLatitude(), tripPoints.get(i).getLongitude());
                        map.addMarker(new MarkerOptions()
                                .position(position)
                                .icon(BitmapDescriptorFactory.fromBitmap((MapMarkerUtils.createIndexedMarker(this, R.drawable.ic_upcoming_flag, indexCounter))))).setTag(tripPoints.get(i).getStudentPointId());
                    }
                } else if (tripPoints.get(i).getPointName().equalsIgnoreCase("start")) {
                    // The start marker gets no tag, unlike the intermediate and end markers.
                    position = new LatLng(tripPoints.get(i).getLatitude(), tripPoints.get(i).getLongitude());
                    map.addMarker(new MarkerOptions()
                            .position(position)
                            .icon(BitmapDescriptorFactory.fromBitmap((MapMarkerUtils.createMarkerIcon(this, R.drawable.ic_start_flag_small)))));
                } else {
                    position = new LatLng(tripPoints.get(i).getLatitude(), tripPoints.get(i).getLongitude());
                    map.addMarker(new MarkerOptions()
                            .position(position)
                            .icon(BitmapDescriptorFactory.fromBitmap((MapMarkerUtils.createMarkerIcon(this, R.drawable.ic_end_flag_small))))).setTag(tripPoints.get(i).getStudentPointId());
                }
                // Every point, endpoints included, widens the bounds used for the camera.
                builder.include(position);
            }
            // Keeps 50 px at the top of the map clear of content.
            this.map.setPadding(0, 50, 0, 0);
            // First fits all points with 100 px padding. The next step recentres on the bounds'
            // centre and zooms out by 0.7 from that fitted zoom, so markers near the edge keep
            // some room.
            this.map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
            this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(builder.build().getCenter(), map.getCameraPosition().zoom - 0.7f));
        }
    }

    /*
     * Fetches the driver's next trip and updates the trip panel.
     * @request: [driverId]
     */
    private void fetchNextTrip() {
        if (isNetworkAvailable()) {
            if (showProgress) {
                showProgress(true);
            }
            // The driver id comes from the "driverid" preference saved elsewhere.
            getApiService().getTripInfo("getDriverNextTrip", getPreferences().getInt("driverid"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<ApiResponse<TripInfo>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            tripRequestSubscription = d;
                        }

                        @Override
                        public void onNext(ApiResponse<TripInfo> result) {
                            showProgress(false);
                            // From here on, fetches from the timer, swipe or trip end run without
                            // the progress indicator.
                            showProgress = false;

                            // Runs on every response before the result is checked, so the tracking
                            // services are started even when the server reports a failure.
                            startBackgroundServices();

                            if (result != null && result.getResult().equalsIgnoreCase("SUCCESS")) {
                                if (result.getData() != null) {
                                    TripInfo tripResponse = result.getData();

                                    ArrayList<TripInfo.TripDetail> tripList = tripResponse.getTodayTrips();

                                    if (tripList != null && tripList.size() > 0) {
                                        // An empty list leaves the trips saved earlier in
                                        // tripStore.
                                        tripStore.saveTrips(tripList);
                                    }

                                    // This value switches which timer polls: 0 keeps the minute
                                    // timer fetching next trips, and non-zero lets the ten-second
                                    // timer fetch running status.
                                    actualTripId = tripResponse.getActualTripId();

                                    if (actualTripId != 0) {
                                        tvEstStartTrip.setText(getString(R.string.act_start));
                                        tvRunning.setVisibility(View.VISIBLE);
                                    } else {
                                        tvEstStartTrip.setText(getString(R.string.start));
                                        tvRunning.setVisibility(View.GONE);
                                    }

                                    TripInfo.TripDetail tripInfo = tripResponse.getNextTripInfo();

                                    if (tripInfo != null) {
                                        // Assigned before updateTripStatusMessage because that
                                        // method reads the start time from tripData.
                                        tripData = tripInfo;

                                        updateTripStatusMessage();

                                        tripType = tripInfo.getTripType();
                                        // Types other than the pickup and drop labels leave the
                                        // previous icon in place.
                                        if (tripType.equalsIgnoreCase(AppConstants.pickupLabel)) {
                                            ivTripType.setImageDrawable(DeviceUtils.buildTextIcon("P", Main.this, R.color.colorPickup));
                                        } else if (tripType.equalsIgnoreCase(AppConstants.dropLabel)) {
                                            ivTripType.setImageDrawable(DeviceUtils.buildTextIcon("D", Main.this, R.color.colorDrop));
                                        }

                                        tripStartTime = tripInfo.getTripStartTime();

                                        tvBusNo.setText(tripData.getVehicleNo());

                                        // Verify schedule day for trip
                                        ArrayList<Integer> scheduleDays = tripInfo.getScheduleDays();
                                        // Starts as a holiday, so a missing or empty schedule
                                        // shows the no-data pane.
                                        boolean isHoliday = true;

                                        if (scheduleDays != null && scheduleDays.size() > 0) {
                                            for (int i = 0; i < scheduleDays.size(); i++) {
                                                // Calendar.DAY_OF_WEEK runs from Sunday = 1 to
                                                // Saturday = 7, so scheduleDays must use the same
                                                // numbering; on a Monday the value 2 matches.
                                                int tripStartDayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

                                                if (scheduleDays.get(i) == tripStartDayOfWeek) {
                                                    isHoliday = false;
                                                    break;
                                                }
                                            }

                                            if (!isHoliday) {
                                                paneNoData.setVisibility(View.GONE);
                                                panelTripDetail.setVisibility(View.VISIBLE);

                                                tvTripName.setText(tripInfo.getTripName());
                                                tvDeparture.setText(DeviceUtils.formatTime(tripInfo.getTripStartTime()));
                                                tvArrival.setText(DeviceUtils.formatTime(tripInfo.getTripEndTime()));
                                                tvDuration.setText(tripInfo.getTripDuration());
                                                tvTotalStudents.setText(String.valueOf(tripInfo.getNoOfStudents()));

                                                // reload the trip points when the trip has changed
                                                if (tripId != tripInfo.getTripDefinitionId()) {
                                                    // The check above compares the new definition id
                                                    // with the old tripId, which is only updated after
                                                    // this block. After onResume sets tripId to 0, the
                                                    // first fetch reloads the points unless the
                                                    // definition id is itself 0.
                                                    fetchTripStudentPoints(tripInfo.getTripDefinitionId(), actualTripId);
                                                }
                                            } else {
                                                panelTripDetail.setVisibility(View.GONE);
                                                paneNoData.setVisibility(View.VISIBLE);
                                            }
                                        } else {
                                            panelTripDetail.setVisibility(View.GONE);
                                            paneNoData.setVisibility(View.VISIBLE);
                                        }
                                        // Updated on holidays as well. A later response for the
                                        // same trip then skips the point reload until onResume or
                                        // the end of a run resets it.
                                        tripId = tripInfo.getTripDefinitionId();
                                    } else {
                                        // Having no next trip, like having no data, shows the
                                        // no-data pane.
                                        panelTripDetail.setVisibility(View.GONE);
                                        paneNoData.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    panelTripDetail.setVisibility(View.GONE);
                                    paneNoData.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // On a failed result only a toast is shown, and both panels keep
                                // their current state.
                                showToast(getString(R.string.oops_something_wrong_server));
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            showProgress(false);
                            showToast(getString(R.string.oops_something_wrong_server));
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        } else {
            showToast(getString(R.string.no_internet));
        }
    }

    /*
     * Fetches the running trip status and marks the visited points on the map.
     * @request: [actualTripId, currentLocation, lastPointCoords, tripStartTime]
     */
    private void fetchRunningTripInfo() {
        try {
            // Without a location fix, no request is sent and nothing is shown to the user.
            Location lastLocation = LocationService.getLastLocation();
            if (lastLocation != null) {

                currentLocation = lastLocation.getLatitude() + "," + lastLocation.getLongitude();

                if (isNetworkAvailable()) {
                    // The request carries the run id, the driver's position, the last point's
                    // coordinates and the trip start time.
                    getApiService().updateTripStatus("getRunningTripInfoDriver", actualTripId, currentLocation, lastPointCoords, tripStartTime)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<ApiResponse<TripStatus>>() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                }

                                @Override
                                public void onNext(ApiResponse<TripStatus> result) {
                                    if (result == null || !result.getResult().equalsIgnoreCase("SUCCESS")) {
                                        showToast(getString(R.string.oops_something_wrong_server));
                                    } else {
                                        if (result.getData() != null) {
                                            TripStatus tripStatus = result.getData();
                                            if (tripStatus != null) {

                                                isRunningTrip = tripStatus.isTripRunning();

                                                // The server reports the run finished. Resetting
                                                // both ids makes the minute timer poll again and
                                                // makes fetchNextTrip reload points, since tripId no
                                                // longer matches any definition.
                                                if (actualTripId != 0 && !isRunningTrip) {
                                                    actualTripId = 0;
                                                    tripId = 0;
                                                    fetchNextTrip();
                                                }

                                                ArrayList<Integer> visitedPoints = tripStatus.getVisitedPoints();

                                                // Each reported visited id is matched against every
                                                // point's student point id. Matches are set to
                                                // visited and never cleared here, so the flags only
                                                // build up until the points reload.
                                                if (visitedPoints != null && tripPoints != null && visitedPoints.size() > 0 && tripPoints.size() > 0) {
                                                    for (int i = 0; i < visitedPoints.size(); i++) {
                                                        for (int j = 0; j < tripPoints.size(); j++) {
                                                            if (visitedPoints.get(i) == (tripPoints.get(j).getStudentPointId())) {
                                                                PointList.PointDetail point = tripPoints.get(j);
                                                                point.setVisited(true);
                                                                tripPoints.set(j, point);
                                                            }
                                                        }
                                                    }
                                                }
                                                if (tripPoints != null && tripPoints.size() > 0) {
                                                    // Redraws with the updated flags even when no
                                                    // visited ids came back.
                                                    drawTripPoints(tripPoints);
                                                }
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    showToast(getString(R.string.oops_something_wrong_server));
                                }

                                @Override
                                public void onComplete() {
                                }
                            });
                } else {
                    showToast(getString(R.string.no_internet));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initMap() {
        // map is null only until onMapReady first runs, so the async request is made once per
        // activity instance.
        if (map == null) {
            // Obtain the SupportMapFragment and get notified when the map is ready to be used.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map_container);
            mapFragment.getMapAsync(this);
        }
    }

    private void startBackgroundServices() {
        // From Android O on, a service started from here must go through startForegroundService,
        // and the service then has to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, UserDataService.class));
            startForegroundService(new Intent(this, LocationService.class));
        } else {
            startService(new Intent(this, UserDataService.class));
            startService(new Intent(this, LocationService.class));
        }
    }

    private void showChangeLanguageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        View dialogChangeLanguage = LayoutInflater.from(this).inflate(R.layout.lay_change_language, null);

        final RadioGroup rgChangeLanguage = dialogChangeLanguage.findViewById(R.id.rg_change_language);
        final RadioButton rbEnglish = dialogChangeLanguage.findViewById(R.id.rb_english);
        final RadioButton rbHindi = dialogChangeLanguage.findViewById(R.id.rb_hindi);
        final RadioButton rbGujarati = dialogChangeLanguage.findViewById(R.id.rb_gujarati);

        // Pre-selects the saved language so OK without a change reapplies the same one.
        selectLanguageRadio(rbEnglish, rbHindi, rbGujarati);


        builder.setView(dialogChangeLanguage)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The saved code and the locale change are applied together so the
                        // preference matches the active locale.
                        switch (rgChangeLanguage.getCheckedRadioButtonId()) {
                            case R.id.rb_english:
                                getPreferences().putString("userLanguage", "en");
                                new LanguageChanger().setLanguage(Main.this, "en");
                                break;
                            case R.id.rb_hindi:
                                getPreferences().putString("userLanguage", "hi");
                                new LanguageChanger().setLanguage(Main.this, "hi");
                                break;
                            case R.id.rb_gujarati:
                                getPreferences().putString("userLanguage", "gu");
                                new LanguageChanger().setLanguage(Main.this, "gu");
                                break;
                        }
                        // Finishing and reopening Main rebuilds the screen so the layouts pick up
                        // the new locale.
                        Main.this.finish();
                        dialog.dismiss();
                        navigateTo(Main.class);
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, id) -> {
                    dialog.dismiss();
                });
        AlertDialog alert = builder.create();
        alert.setTitle(getString(R.string.change_language));
        alert.show();
    }

    private void showChangeSchoolDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        // The message names the current server from the PREF_SERVER_NAME preference.
        builder.setMessage(String.format(getResources().getString(R.string.are_you_sure_change_school), getPreferences().getString(PreferenceKeys.PREF_SERVER_NAME)))
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (isNetworkAvailable()) {
                            // This dialog passes false to logoutDriver, and the logout dialog
                            // passes true; offline, only the no-internet dialog appears.
                            logoutDriver(false);
                        } else {
                            showNoInternetDialog();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.no, (dialog, id) -> {
                    dialog.dismiss();
                });
        AlertDialog alert = builder.create();
        alert.setTitle(getString(R.string.change_school));
        alert.show();
    }

    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setMessage(getResources().getString(R.string.are_you_sure_you_want_to_logout))
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (isNetworkAvailable()) {
                            logoutDriver(true);
                        } else {
                            showNoInternetDialog();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.no, (dialog, id) -> {
                    dialog.dismiss();
                });
        AlertDialog alert = builder.create();
        alert.setTitle(getString(R.string.logout));
        alert.show();
    }

    @SuppressLint("DefaultLocale")
    public String formatDuration(long duration) {
        String eta = "";
        if (duration != 0) {
            long seconds = duration / 1000 % 60;
            int min = (int) (duration / (1000 * 60) % 60);
            int hour = (int) (duration / (1000 * 60 * 60) % 24);
            int day = (int) (duration / (1000 * 60 * 60 * 24));
            if (day == 0) {
                if (hour == 0) {
                    eta = String.format("%1d min", min);
                } else {
                    eta = String.format("%1d hr %1d min", hour, min);
                }
            } else {
                eta = String.format("%d day %1d hr %1d min", day, hour, min);
            }
        }
        return eta;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Runs once on the main thread after the getMapAsync call in initMap.
        this.map = googleMap;

        this.map.getUiSettings().setMapToolbarEnabled(false);

        // Called here as well so the status message is refreshed when the map appears.
        updateTripStatusMessage();

        if (this.map != null) {
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.custom_map_style));
            this.map.getUiSettings().setMapToolbarEnabled(false);
            this.map.setOnMapClickListener(this);
            this.map.setOnMarkerClickListener(this);
            // Points that arrived before the map are drawn now.
            drawTripPoints(tripPoints);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (isNetworkAvailable()) {
            openTripPointNavigation();
        } else {
            showNoInternetDialog();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default marker handling of centring and the info window,
        // after the navigation screen has been opened.
        onMapClick(marker.getPosition());
        return false;
    }

    @Override
    public void onRefresh() {
        // The spinner is hidden at once, and the fetch shows its own indicator only on the first
        // load.
        swipeRefresh.setRefreshing(false);
        fetchNextTrip();
    }

    @Override
    public void onBackPressed() {
        if (backPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.backPressedOnce = true;
        showToast(getString(R.string.back_again_exit));

        // A Handler with no arguments posts to the current, main, thread, which clears the flag
        // after 2000 ms.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 2000);
    }

    @OnClick({R.id.ic_menu, R.id.fab_create_trip, R.id.fab_time_table, R.id.iv_trip_preview})
    public void onClick(View view) {
        Intent intent;
        // Each case returns after it acts. The network-dependent cases fall through to the break
        // when offline and reach the shared no-internet dialog at the end.
        switch (view.getId()) {
            case R.id.fab_create_trip:
                // Recomputed first so the decision uses the current time, not the last minute
                // tick.
                updateTripStatusMessage();
                if (isNetworkAvailable()) {
                    if (tripCreationAllowed) {
                        intent = new Intent(this, NewTrip.class);
                        startActivity(intent);
                    } else {
                        showTripCreationNotAllowedDialog();
                    }
                    return;
                }
                break;
            case R.id.fab_time_table:
                if (isNetworkAvailable()) {
                    intent = new Intent(this, TripTimetable.class);
                    startActivity(intent);
                    return;
                }
                break;
            case R.id.ic_menu:

                // The menu opens without a network check; only the language item needs a
                // connection.
                PopupMenu popup = new PopupMenu(this, view, Gravity.CENTER);
                popup.getMenuInflater().inflate(R.menu.setting_menu, popup.getMenu());

                String currentVersion = "1.6";
                popup.getMenu().findItem(R.id.version).setTitle(getString(R.string.version).concat(" ").concat(currentVersion));
                popup.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.change_server:
                            showChangeSchoolDialog();
                            break;
                        case R.id.change_language:
                            if (isNetworkAvailable()) {
                                showChangeLanguageDialog();
                            } else {
                                showNoInternetDialog();
                            }
                            break;
                        case R.id.logout:
                            showLogoutDialog();
                            break;
                        default:
                            break;
                    }
                    return true;
                });
                popup.show();
                return;
            case R.id.iv_trip_preview:
                if (isNetworkAvailable()) {
                    openTripPointNavigation();
                    return;
                }
                break;
            default:
                return;
        }
        showNoInternetDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Views must be bound before the listener and text setters below use them.
        unbinder = ButterKnife.bind(this);

        tripStore = new DeviceUtils(this);

        showProgress = true;
        // Allows creation until the first status update has a trip time to judge by.
        tripCreationAllowed = true;
        tripPoints = new ArrayList<>();
        swipeRefresh.setOnRefreshListener(this);

        // Called after setContentView so the map fragment can be found in the layout.
        initMap();

        // Today's date is formatted in the saved language's locale.
        tvCurrentDate.setText(DateFormatter.formatDate("MMM dd, yyyy",
                Calendar.getInstance().getTimeInMillis(),
                new Locale(getPreferences().getString("userLanguage"))));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the latest fetch handle in tripRequestSubscription is disposed here; the timers
        // were already stopped in onPause.
        unbinder.unbind();
        if (tripRequestSubscription != null) {
            tripRequestSubscription.dispose();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("Main", "1 Min Timer Stop");
        Log.e("Main", "30 Sec Timer Stop");
        // Stops both polling timers while the screen is hidden; onResume starts fresh ones.
        if (minuteTimerSubscription != null) {
            minuteTimerSubscription.dispose();
        }
        if (tenSecondTimerSubscription != null) {
            tenSecondTimerSubscription.dispose();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting the ids makes the immediate first minute tick fetch the next trip and reload
        // its points.
        actualTripId = 0;
        tripId = 0;
        startOneMinuteTimer();
        startTenSecondTimer();
        // The style is applied again on resume, once the map exists.
        if (map != null) {
            // Customise the styling of the base map using a JSON object defined in a raw resource file.
            this.map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.custom_map_style));
        }
    }
}
