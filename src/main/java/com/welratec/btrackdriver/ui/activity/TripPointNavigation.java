/*
 * Shows one driver trip's pickup and drop points on a Google Map with a bottom sheet listing them,
 * and lets the driver step through the points, see each point's students and hand the route to the
 * Google Maps app. onCreate reads the trip passed in the intent, builds the views and dialogs,
 * checks the location permission and loads the map. onResume registers a broadcast receiver and
 * starts two timers: the one-minute timer asks for the driver's next trip while tripId is 0, which
 * sets tripId and loads the points through loadPointDetails. The ten-second timer then polls the
 * running trip to mark visited points and redraw the route, and refreshes attendance while the
 * sheet is open. tripPoints, markers, circles and routePoints are shared state rebuilt together by
 * clearMapMarkers and drawTripRoute, and markers holds one marker per trip point at the same
 * index. onPause stops the receiver and timers, and onDestroy disposes every pending request.
 */
package com.welratec.btrackdriver.ui.activity;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.welratec.btrackdriver.adapter.StudentAttendanceAdapter;
import com.welratec.btrackdriver.adapter.TripPointAdapter;
import com.welratec.btrackdriver.extra.AppConstants;
import com.welratec.btrackdriver.extra.MapMarkerUtils;
import com.welratec.btrackdriver.extra.util.DeviceUtils;
import com.welratec.btrackdriver.model.PointList;
import com.welratec.btrackdriver.model.StopInfo;
import com.welratec.btrackdriver.model.TripInfo;
import com.welratec.btrackdriver.model.TripStatus;
import com.welratec.btrackdriver.model.TripStudents;
import com.welratec.btrackdriver.network.ApiResponse;
import com.welratec.btrackdriver.service.LocationService;
import com.welratec.btrackdriver.widget.BaseActivity;
import com.welratec.schoolbusdriver.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Receives map camera, marker and map-ready callbacks and point-list clicks directly, so those
 * events arrive at the overriding methods below.
 */
public class TripPointNavigation extends BaseActivity implements GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback,
        TripPointAdapter.OnPointClickListener {

    /**
     * When true, drawTripRoute leaves the camera where it is. Being static, the flag is shared by
     * all instances of this activity, and onCreate, resetToTripView and the reset button set it
     * back to false.
     */
    public static boolean navigationActive;
    /**
     * Trip passed in by the launching intent. setupViews reads its duration, and the attendance
     * and student requests send its trip definition id.
     */
    private TripInfo.TripDetail tripData;
    private GoogleMap googleMap;
    /**
     * Rebuilt on each drawTripRoute call from every drawn point; the reset button fits the camera
     * to it again.
     */
    private LatLngBounds.Builder routeBounds;
    private Unbinder unbinder;
    /**
     * Points handed to the Google Maps app: the first and last trip points plus every point not
     * yet visited, in trip order.
     */
    private ArrayList<LatLng> routePoints;
    private boolean isActive;
    private LocationManager locationManager;
    /**
     * Becomes true once fetchNextTrip gets a nonzero actual trip id; it decides whether the two
     * navigation buttons are enabled.
     */
    private boolean tripStarted;
    /**
     * Handle of the one-minute polling timer, kept so onPause can stop it.
     */
    private Disposable minuteTimer;
    /**
     * Handle of the ten-second polling timer, kept so onPause can stop it.
     */
    private Disposable secondsTimer;
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * Combined height of the two summary panels at the foot of the sheet, measured after layout.
     * It is used both as the sheet's peek height and as the map's bottom padding.
     */
    private int sheetPeekHeight;
    private TripPointAdapter pointAdapter;
    /**
     * True until the first next-trip response arrives. While true, requests show a progress
     * dialog, and onResume clears tripId and lastStatusKey instead of polling.
     */
    private boolean isLoading;
    /**
     * Actual trip id from the server; 0 means no trip is known yet. The minute timer looks for a
     * trip only while it is 0, and the ten-second timer polls only while it is nonzero.
     */
    private int tripId;
    /**
     * Collects the disposable of each network request so onDestroy can cancel all of them
     * together.
     */
    private CompositeDisposable tripDisposable = new CompositeDisposable();
    private ProgressDialog progressDialog;
    /**
     * Latitude and longitude of the final trip point as "lat,lng", sent with each running-trip
     * poll.
     */
    private String lastPointLocation;
    /**
     * Device location as "lat,lng" at the last poll, sent with that poll.
     */
    private String currentLocation;
    /**
     * Trip start time from the next-trip response, sent with each running-trip poll.
     */
    private long lastUpdateTime;
    /**
     * Trip definition id whose points are already loaded. fetchNextTrip reloads points only when
     * the server reports a different id.
     */
    private int lastStatusKey;
    private boolean tripRunning;
    /**
     * Title of the marker last brought to the front. drawTripRoute raises the new marker whose
     * point name matches it, and resetToTripView clears it.
     */
    private String lastPointType = "";
    /**
     * Set once the driver picks a point. While it is true, redraws keep the camera where it is and
     * map gestures do not reveal the reset button.
     */
    private boolean mapUserMoved;
    /**
     * Trip points in route order, as the server sent them. Indices here match indices in markers
     * and in the point adapter's list.
     */
    private ArrayList<PointList.PointDetail> tripPoints;
    /**
     * Created at the first known location and afterwards only moved and rotated. It is never
     * stored in markers, so clearMapMarkers leaves it on the map.
     */
    private Marker busMarker;
    //Google map marker arrays
    private ArrayList<Marker> markers;
    //Google map circle arrays
    private ArrayList<Circle> circles;
    /**
     * Built once in onCreate; the receiver shows or hides it as connectivity changes.
     */
    private AlertDialog no_internet;
    /**
     * Counter that only grows until resetToTripView sets it to 0; each marker brought forward gets
     * the next value, so it draws above all earlier ones.
     */
    private int markerZIndex;
    /**
     * Registered in onResume and unregistered in onPause. Actions outside the first two come
     * from the connectivity filter entry. They hide the no-internet dialog when isNetworkAvailable() is
     * true and show it otherwise.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                // Location broadcasts come from the location service, or from onActivityResult
                // after the driver turns location on.
                if (intent.getAction().matches(AppConstants.locationReceiverAction)) {
                    updateBusMarker(context);
                } else if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                    // Only a switch to GPS off reacts here; turning GPS back on shows nothing.
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        showGpsOffDialog();
                    }
                } else if (isNetworkAvailable()) {
                    // Any remaining action is the connectivity change registered in onResume.
                    if (no_internet != null && no_internet.isShowing()) {
                        no_internet.dismiss();
                    }
                } else {
                    if (no_internet != null && !no_internet.isShowing()) {
                        no_internet.show();
                    }
                }
            }
        }
    };
    /**
     * Total-student label inside the bottom sheet, looked up by id under bottomSheet rather than
     * bound.
     */
    private TextView totalStudentsView;
    private StudentAttendanceAdapter attendanceAdapter;
    /**
     * Views of the student dialog, bound once in setupStudentSheet.
     */
    private ViewHolder studentSheetHolder;
    /**
     * Created once in setupStudentSheet and reused for every point; loadStudentsForPoint shows it,
     * and its isShowing state tells other code whether a point's students are open.
     */
    private AlertDialog studentDialog;
    /**
     * Maps point id to that point's latest status. fetchActualTripStatus clears and refills it;
     * when two stops share a point id, the later one wins.
     */
    private Hashtable<Integer, StopInfo> attendanceMap;
    /**
     * Student point id of the point whose dialog was opened; set back to 0 by a status refresh
     * that finds the dialog closed.
     */
    private int selectedPointId;
    /**
     * Point last clicked in the list. The edit icon and onResume read it, so both depend on a list
     * click having happened first.
     */
    private PointList.PointDetail selectedPoint;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.ib_reset)
    AppCompatImageButton ibReset;
    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.iv_left)
    ImageView ivLeft;
    @BindView(R.id.iv_right)
    ImageView ivRight;
    @BindView(R.id.tv_point_navigation)
    TextView tvPointNavigation;
    @BindView(R.id.tv_map_navigation)
    TextView tvMapNavigation;
    @BindView(R.id.panel_toolbar)
    ViewGroup panelToolbar;
    @BindView(R.id.bottom_sheet)
    ViewGroup bottomSheet;
    @BindView(R.id.panel_trip_points)
    ViewGroup panelTripPoints;
    @BindView(R.id.panel_main_trip_points)
    ViewGroup panelMainTripPoints;
    @BindView(R.id.panel_trip_shadow)
    ViewGroup panelTripShadow;
    @BindView(R.id.tv_point_no)
    TextView tvPointNo;
    @BindView(R.id.tv_point_name)
    TextView tvPointName;
    @BindView(R.id.tv_total_students)
    TextView tvTotalStudent;
    @BindView(R.id.panel_trip_detail)
    CardView panelTripDetail;
    private RecyclerView pointList;
    /**
     * Index into tripPoints and markers of the point in the detail card; -1 until a point is
     * selected.
     */
    private int currentPointIndex;

    /**
     * Startup order matters: views are bound before setupViews uses them, the dialogs exist before
     * anything can show them, and the map is requested last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_point_navigation);
        // Binding has to come before setupViews, which touches the bound panels and the bottom
        // sheet.
        unbinder = ButterKnife.bind(this);
        isLoading = true;
        isActive = true;
        tripStarted = false;
        // Reset here because the static field may still hold a value from an earlier instance.
        navigationActive = false;
        // Built before the receiver is registered in onResume, since the receiver shows and hides
        // this dialog.
        buildNoInternetDialog();
        if (getIntent() != null) {
            // setupViews reads this trip's duration right away, so the launching intent has to
            // carry the trip under "tripData".
            tripData = (TripInfo.TripDetail) getIntent().getSerializableExtra("tripData");
        }

        setupViews();

        // Asks for fine location first; once it is granted, the location-settings check follows.
        checkLocationPermission();

        // The map loads only with a network connection and working Play services. Otherwise
        // googleMap stays null and nothing is drawn.
        if (isNetworkAvailable()) {
            if (DeviceUtils.checkPlayServices(this)) {
                initMap();
            }
        } else {
            showNoInternetDialog();
        }
        // No earlier step in onCreate reads this map, so it can be created last.
        attendanceMap = new Hashtable<>();
    }

    /**
     * Checks whether the device's location settings meet the location service's request. When the
     * system can fix them, its resolution dialog opens with request code 1, answered in
     * onActivityResult. Nothing happens while the location service has no instance, and failure
     * codes other than RESOLUTION_REQUIRED are ignored.
     */
    private void checkLocationSettings() {
        if (LocationService.instance != null) {
            LocationRequest locationRequest = LocationService.getLocationRequest();
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);
            // Asks the Play services settings check to always offer the resolution dialog when
            // settings need changing.
            builder.setAlwaysShow(true);

            LocationServices.getSettingsClient(this).checkLocationSettings(builder.build())
                    .addOnCompleteListener((OnCompleteListener<LocationSettingsResponse>) task -> {
                        try {
                            // getResult throws ApiException when the settings are not met;
                            // reaching the next line means they are met.
                            task.getResult(ApiException.class);
                            // All location settings are satisfied.
                        } catch (ApiException exception) {
                            switch (exception.getStatusCode()) {
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                    // Location settings are not satisfied. But could be fixed by showing the user
                                    // a dialog.
                                    try {
                                        // Cast to a resolvable exception.
                                        ResolvableApiException resolvable = (ResolvableApiException) exception;
                                        // Show the dialog and check the result in onActivityResult().
                                        resolvable.startResolutionForResult(TripPointNavigation.this,
                                                1);
                                    } catch (IntentSender.SendIntentException | ClassCastException ignored) {
                                        // Ignore the error
                                    }
                                    break;
                            }
                        }
                    });
        }
    }

    //Check location permission
    private void checkLocationPermission() {
        // Requests fine location with request code 0 when it is missing; the answer comes to
        // onRequestPermissionsResult. When it is already granted, the settings check runs at once.
        int result = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (result != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 0);
                return;
            }
        } else {
            checkLocationSettings();
        }
    }

    private void fetchRunningTripInfo() {
        Location loc = LocationService.getLastLocation();
        //Get current location
        if (loc != null) {
            // Doubles are joined by string concatenation, for example 12.5 and 77.25 become
            // "12.5,77.25".
            currentLocation = loc.getLatitude() + "," + loc.getLongitude();

            if (isNetworkAvailable()) {
                // Sends the current position, the final point's position and the trip start time,
                // and gets back whether the trip is still running and which points were passed.
                // Without a last location or a network, the poll is skipped.
                getApiService().updateTripStatus("getRunningTripInfoDriver", tripId, currentLocation, lastPointLocation, lastUpdateTime)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<ApiResponse<TripStatus>>() {
                            @Override
                            public void onError(Throwable e) {
                                showToast(getString(R.string.oops_something_wrong_server));
                            }

                            @Override
                            public void onSubscribe(Disposable d) {
                                // Every request joins tripDisposable, which onDestroy disposes.
                                tripDisposable.add(d);
                            }

                            @Override
                            public void onNext(ApiResponse<TripStatus> statusApiResponse) {
                                if (statusApiResponse != null && statusApiResponse.getResult().equalsIgnoreCase("SUCCESS")) {
                                    TripStatus statusInfo = statusApiResponse.getData();
                                    if (statusInfo != null) {
                                        // Once a known trip is reported as stopped, the activity
                                        // clears its trip state, shows a toast and closes.
                                        tripRunning = statusInfo.isTripRunning();
                                        if (tripId != 0 && !tripRunning) {
                                            //Reset Values
                                            tripId = 0;
                                            lastStatusKey = 0;
                                            tripStarted = false;
                                            showToast(getString(R.string.trip_over_message));
                                            finish();
                                        }

                                        // Marks each trip point whose id appears in the visited
                                        // list, for example visited ids 7 and 9 mark the points
                                        // with ids 7 and 9 and leave id 5 alone. Points missing
                                        // from the list keep whatever flag they already had.
                                        ArrayList<Integer> passPointIds = statusInfo.getVisitedPoints();
                                        if (passPointIds != null && tripPoints != null) {
                                            if (passPointIds.size() > 0 && tripPoints.size() > 0) {
                                                //Check Pass Point Ids in trip points' list
                                                for (int i = 0; i < passPointIds.size(); i++) {
                                                    for (int j = 0; j < tripPoints.size(); j++) {
                                                        if (passPointIds.get(i) == tripPoints.get(j).getStudentPointId()) {
                                                            PointList.PointDetail point = tripPoints.get(j);
                                                            point.setVisited(true);
                                                            tripPoints.set(j, point);
                                                        }
                                                    }

                                                }
                                            }
                                        }
                                        //Refresh route markers on the map
                                        if (tripPoints != null && tripPoints.size() > 0) {
                                            // Clearing first keeps markers the same length and
                                            // order as tripPoints after the redraw.
                                            clearMapMarkers();
                                            drawTripRoute();
                                            return;
                                        }
                                    }
                                } else {
                                    showToast(getString(R.string.oops_something_wrong_server));
                                }
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            }
        }
    }

    //Clear point markers and circles from google map
    private void clearMapMarkers() {
        //Reset Map
        if (googleMap != null) {
            // Removes each marker and circle from the map and empties both lists so the next draw
            // starts with fresh indices. When the map is not ready yet, the lists are left
            // untouched.
            if (markers != null && markers.size() > 0) {

                for (int i = 0; i < markers.size(); i++) {
                    markers.get(i).remove();
                }

                markers.clear();
            }

            if (circles != null) {
                if (circles.size() > 0) {
                    for (Circle circle : circles) {
                        circle.remove();
                    }
                }
                circles.clear();
            }
        }
    }

    /**
     * Draws one marker and one 100 m circle for each trip point, adds the point to the bounds and
     * picks route points. Points named start or end (any case) get plain flag icons anchored at
     * the bottom-left. All others get numbered icons anchored near their bottom centre, green or
     * grey by visited state, counted without start and end: for start, A, B, end, A shows 1 and B
     * shows 2. Unless the driver has moved the map, the camera is then fitted to all points.
     */
    private void drawTripRoute() {
        // A new builder each time, so the bounds cover only the points drawn now.
        routeBounds = new LatLngBounds.Builder();

        int totalPoint = 0;
        if (tripPoints.size() > 0) {
            // addRoutePoint refills the list below, so previous contents are dropped first.
            if (routePoints != null) {
                routePoints.clear();
            }

            for (int i = 0; i < tripPoints.size(); i++) {
                LatLng latlng;
                Marker marker = null;
                PointList.PointDetail pointDetail = tripPoints.get(i);

                // totalPoint counts only intermediate points, so the number on each marker is its
                // stop number.
                if (!pointDetail.getPointName().equalsIgnoreCase("start") && !pointDetail.getPointName().equalsIgnoreCase("end")) {
                    totalPoint++;
                    //Create a new marker on the picked location
                    if (pointDetail.isVisited()) {
                        latlng = new LatLng(pointDetail.getLatitude(), pointDetail.getLongitude());
                        MarkerOptions markerOption = new MarkerOptions()
                                .position(latlng).anchor(0.4f, 1f).title(pointDetail.getPointName());
                        Bitmap bmp = MapMarkerUtils.createIndexedMarker(this, R.drawable.ic_visited_flag, totalPoint);
                        marker = googleMap.addMarker(markerOption.icon(BitmapDescriptorFactory.fromBitmap(bmp)));
                    } else {
                        latlng = new LatLng(pointDetail.getLatitude(), pointDetail.getLongitude());
                        MarkerOptions markerOption = new MarkerOptions()
                                .position(latlng).anchor(0.4f, 1f).title(pointDetail.getPointName());
                        Bitmap bmp = MapMarkerUtils.createIndexedMarker(this, R.drawable.ic_upcoming_flag, totalPoint);
                        marker = googleMap.addMarker(markerOption.icon(BitmapDescriptorFactory.fromBitmap(bmp)));
                    }
                } else {
                    if (pointDetail.getPointName().equalsIgnoreCase("start")) {
                        latlng = new LatLng(pointDetail.getLatitude(), pointDetail.getLongitude());
                        MarkerOptions markerOption = new MarkerOptions()
                                .position(latlng).anchor(0f, 1f).title(pointDetail.getPointName());
                        Bitmap bmp = MapMarkerUtils.createMarkerIcon(this, R.drawable.ic_start_flag);
                        marker = googleMap.addMarker(markerOption.icon(BitmapDescriptorFactory.fromBitmap(bmp)));
                    } else {
                        latlng = new LatLng(pointDetail.getLatitude(), pointDetail.getLongitude());
                        MarkerOptions markerOption = new MarkerOptions()
                                .position(latlng).anchor(0f, 1f).title(pointDetail.getPointName());
                        Bitmap bmp = MapMarkerUtils.createMarkerIcon(this, R.drawable.ic_end_flag);
                        marker = googleMap.addMarker(markerOption.icon(BitmapDescriptorFactory.fromBitmap(bmp)));
                    }
                }
                //Add a circle around the point on the map
                addAccuracyCircle(latlng);

                // Every point, including start and end, widens the bounds used to fit the camera.
                routeBounds.include(latlng);

                if (marker != null) {
                    markers.add(marker);
                }

                // Keeps the selected point on top across redraws. For example, with markerZIndex
                // at 1 after picking A, A's new marker gets z-index 2.
                if (lastPointType.equalsIgnoreCase(pointDetail.getPointName()) && marker != null) {
                    markerZIndex++;
                    marker.setZIndex(markerZIndex);
                }
                // Uses the same index i, so the route choice reads the visited flag of the point
                // just drawn.
                addRoutePoint(i);
            }
        }

        // The lambda gets this call's builder, even if a later redraw replaces routeBounds before
        // the posted task runs.
        LatLngBounds.Builder finalRouteBounds = routeBounds;
        if (!mapUserMoved && !navigationActive) {
            // Posted to the main thread's queue so it runs after the current layout pass, when the
            // toolbar height is known. The top padding keeps the route clear of the toolbar, the
            // bottom padding keeps it clear of the peeking sheet, and 150 px of margin is left
            // around the bounds.
            new Handler().post(() -> {
                googleMap.setPadding(0, panelToolbar.getHeight(), 0, sheetPeekHeight);
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(finalRouteBounds.build(), 150));
            });
        }
    }

    /**
     * googleMap stays null until the callback onMapReady(GoogleMap) below stores it. Code reached earlier must
     * cope with null.
     */
    private void initMap() {
        // Requests the map only once; onMapReady stores it, and later calls do nothing.
        if (googleMap == null) {
            ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map_container)).getMapAsync(this);
        }
    }

    /**
     * Steps back one point and shows it, colouring the right arrow black. Moving from index 1
     * greys the left arrow because index 0 has no previous point. At index 0 or below, nothing
     * changes.
     */
    private void moveToPreviousPoint() {
        if (currentPointIndex == 1) {
            ivLeft.setColorFilter(ContextCompat.getColor(this, R.color.colorTextBoxText));
        }

        if (currentPointIndex > 0) {
            ivRight.setColorFilter(ContextCompat.getColor(this, R.color.colorBlack));
            currentPointIndex--;
            showPointDetail(currentPointIndex);
        }
    }

    /**
     * Steps forward one point and shows it, colouring the left arrow black. With 5 points, moving
     * from index 3 greys the right arrow because index 4 is last. At the last index, nothing
     * changes.
     */
    private void moveToNextPoint() {
        if (currentPointIndex == tripPoints.size() - 2) {
            ivRight.setColorFilter(ContextCompat.getColor(this, R.color.colorTextBoxText));
        }

        if (currentPointIndex < tripPoints.size() - 1) {
            ivLeft.setColorFilter(ContextCompat.getColor(this, R.color.colorBlack));
            currentPointIndex++;
            showPointDetail(currentPointIndex);
        }
    }

    /**
     * Builds a Google Maps directions URL, sets the route's first entry as origin, its last as
     * destination and the ones between as waypoints, and opens it in driving navigation. The first
     * entry is replaced by the device's last location when one is known. For route points P0, P1,
     * P2, the URL has origin at the device, waypoints "P1|" and destination P2.
     */
    private void openGoogleMapsNavigation() {
        String googleUrl = "https://www.google.com/maps/dir/?";
        String startLatLng = "";
        String endLatLng = "";
        ArrayList<String> intermediatePoints = new ArrayList<>();

        for (int i = 0; i < routePoints.size(); i++) {
            // Fetched on each pass but used only for the first entry.
            Location loc = LocationService.getLastLocation();
            double latitude = 0;
            double longitude;
            if (i == 0 && loc != null) {
                latitude = loc.getLatitude();
                longitude = loc.getLongitude();
            } else {
                latitude = routePoints.get(i).latitude;
                longitude = routePoints.get(i).longitude;
            }

            if (i == 0) {
                startLatLng = String.valueOf(latitude).concat(",").concat(String.valueOf(longitude));
            } else if (i == routePoints.size() - 1) {
                endLatLng = String.valueOf(latitude).concat(",").concat(String.valueOf(longitude));
            } else {
                String tripWaypoint = String.valueOf(latitude).concat(",").concat(String.valueOf(longitude));
                intermediatePoints.add(tripWaypoint);
            }
        }

        StringBuilder googleNavigation = new StringBuilder();
        googleNavigation.append(googleUrl);
        googleNavigation.append("api=1");
        googleNavigation.append("&origin=").append(startLatLng);
        googleNavigation.append("&destination=").append(endLatLng);
        googleNavigation.append("&waypoints=");

        // Waypoints are joined with '|', and the last one is also followed by a '|'.
        for (int i = 0; i < intermediatePoints.size(); i++) {
            googleNavigation.append(intermediatePoints.get(i)).append("|");
        }
        googleNavigation.append("&travelmode=driving");
        googleNavigation.append("&dir_action=navigate");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(googleNavigation.toString()));

        // Limits the intent to the Google Maps app; if that app is missing, resolveActivity
        // returns null and the button does nothing.
        intent.setPackage("com.google.android.apps.maps");

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Builds the offline dialog once without showing it. It cannot be dismissed by tapping
     * outside: Settings opens system settings in a new task, and Cancel only dismisses.
     */
    private void buildNoInternetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setMessage(getString(R.string.no_internet)).setCancelable(false)
                .setPositiveButton(getString(R.string.settings),

                        (dialog, id) -> {
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        })
                .setNegativeButton(getString(R.string.cancel),

                        (dialog, id) -> dialog.dismiss());

        no_internet = builder.create();
        no_internet.setTitle(getString(R.string.network_connection));
    }

    /**
     * Ticks at once and then every 60 s on the main thread, looking for the driver's next trip
     * until a tripId is known. onPause disposes it and each onResume starts a new one.
     */
    private void startMinuteTimer() {
        Observable.interval(0L, 60000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        minuteTimer = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        Log.e("Main", "Main Timer Start 1 Min");
                        if (tripId == 0) {
                            fetchNextTrip();
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Ticks at once and then every 10 s on the main thread. Each tick refreshes the navigation
     * buttons, and once a trip is known it polls the running trip and, while the sheet is
     * expanded, the point attendance.
     */
    private void startSecondsTimer() {
        Observable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        secondsTimer = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        Log.e("Main", "Main Timer Start 30 Seconds");
                        refreshNavigationButtons();

                        if (tripId != 0) {
                            fetchRunningTripInfo();

                            // Attendance is refreshed only while the point list is open, which is
                            // when the result can be seen.
                            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                                fetchActualTripStatus();
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Fetch the driver's next trip
     */
    private void fetchNextTrip() {
        // Progress is shown only during the first load; later minute ticks poll without a progress
        // dialog.
        if (isNetworkAvailable()) {
            if (isLoading) {
                showProgress(true);
            }

            // Asks for the next trip of the driver id stored in preferences.
            getApiService().getTripInfo("getDriverNextTrip", getPreferences().getInt("driverid"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<ApiResponse<TripInfo>>() {
                        @Override
                        public void onError(Throwable e) {
                            showProgress(false);
                            showToast(getString(R.string.oops_something_wrong_server));
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                            tripDisposable.add(d);
                        }

                        @Override
                        public void onNext(ApiResponse<TripInfo> apiResponse) {
                            showProgress(false);
                            // After the first response, whether or not it succeeded, later loads
                            // show no progress dialog.
                            isLoading = false;
                            if (apiResponse != null && apiResponse.getResult().equalsIgnoreCase("SUCCESS") && apiResponse.getData() != null) {

                                // This local tripData hides the field of the same name; the field
                                // from the intent stays unchanged.
                                TripInfo tripData = apiResponse.getData();
                                TripInfo.TripDetail runningTripInfo = tripData.getNextTripInfo();
                                // A nonzero id means the trip has started: polling of the running
                                // trip begins and the navigation buttons become enabled.
                                tripId = tripData.getActualTripId();

                                if (tripId != 0) {
                                    tripStarted = true;
                                    refreshNavigationButtons();
                                }

                                if (runningTripInfo != null) {
                                    lastUpdateTime = runningTripInfo.getTripStartTime();
                                    // The points are reloaded only when the trip definition
                                    // changes, so repeated minute ticks for the same trip skip
                                    // that request.
                                    if (lastStatusKey != runningTripInfo.getTripDefinitionId()) {
                                        loadPointDetails(runningTripInfo.getTripDefinitionId(), tripData.getActualTripId(), runningTripInfo.getTripType());
                                    }

                                    lastStatusKey = runningTripInfo.getTripDefinitionId();
                                } else {
                                    // With no next trip, there is nothing to show, so the activity
                                    // closes.
                                    showToast(getString(R.string.trip_not_found));
                                    finish();
                                }
                            }
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    /**
     * Keeps the buttons in line with tripStarted; both the ten-second timer and onResume call it.
     */
    private void refreshNavigationButtons() {
        setNavigationButtonsEnabled(tripStarted);
    }

    /**
     * Gets the status of each point in the actual trip and rebuilds attendanceMap from it. The
     * point adapter gets the new map, and an open student dialog gets the status of its own point.
     * An empty or missing list only clears the map.
     */
    private void fetchActualTripStatus() {
        if (isNetworkAvailable()) {
            getApiService().getPointStops("getActualTripPointStatus", tripData.getTripDefinitionId(), tripId)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<ApiResponse<ArrayList<StopInfo>>>() {
                        @Override
                        public void onSuccess(ApiResponse<ArrayList<StopInfo>> stopResponse) {
                            showProgress(false);
                            if (stopResponse != null && stopResponse.getResult().equalsIgnoreCase("SUCCESS")) {
                                ArrayList<StopInfo> stops = stopResponse.getData();
                                // Cleared before refilling, so points absent from this response
                                // lose their earlier status.
                                attendanceMap.clear();

                                if (stops != null && stops.size() > 0) {
                                    for (StopInfo stopInfo : stops) {
                                        attendanceMap.put(stopInfo.getPointId(), stopInfo);
                                    }

                                    // The list stops taking clicks while the adapter and dialog
                                    // are updated, then takes them again.
                                    pointList.setClickable(false);
                                    if (pointAdapter != null) {
                                        pointAdapter.setDetails(attendanceMap);
                                    }

                                    if (studentDialog.isShowing()) {
                                        if (attendanceMap.get(selectedPointId) != null) {
                                            attendanceAdapter.setStatus(attendanceMap.get(selectedPointId).getPointStatus());
                                        }
                                    } else {
                                        // With the dialog closed, the selected point is forgotten,
                                        // so the next status refresh updates no dialog.
                                        selectedPointId = 0;
                                    }
                                    pointList.setClickable(true);
                                }
                            } else {
                                showServerError();
                            }
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                            tripDisposable.add(d);
                        }

                        @Override
                        public void onError(Throwable e) {
                            showProgress(false);
                            showServerError();
                        }
                    });
        }
    }

    /**
     * Loads the points of one trip definition and trip. On success it replaces tripPoints and the
     * adapter's list, sets the total-students label, stores the final point's position, redraws
     * the map and polls the running trip. An empty point list shows a toast and leaves tripPoints
     * as it was.
     */
    private void loadPointDetails(int tripDefinitionId, int actualTripId, String tripType) {
        if (isNetworkAvailable()) {
            if (isLoading) {
                showProgress(true);
            }

            getApiService().getPointList("getTripStudentPointDetailDriver", tripDefinitionId, actualTripId, tripType)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<ApiResponse<PointList>>() {
                        @Override
                        public void onError(Throwable e) {
                            showProgress(false);
                            showToast(getString(R.string.oops_something_wrong_server));
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                            tripDisposable.add(d);
                        }

                        @Override
                        public void onNext(ApiResponse<PointList> apiResponse) {
                            showProgress(false);
                            if (apiResponse != null && apiResponse.getResult().equalsIgnoreCase("SUCCESS")) {
                                // Emptied before the new data arrives, so an empty or failed
                                // response leaves the list blank.
                                if (pointAdapter != null) {
                                    pointAdapter.clearPoints();
                                }

                                if (apiResponse.getData() != null) {
                                    ArrayList<PointList.PointDetail> allPoints = apiResponse.getData().getPointDetails();
                                    if (apiResponse.getData() != null) {
                                        totalStudentsView.setText(String.valueOf(apiResponse.getData().getTotalStudents()));
                                    }

                                    if (allPoints != null && allPoints.size() > 0) {
                                        // The same list object goes to both tripPoints and the
                                        // adapter, so list positions and map indices line up.
                                        tripPoints = allPoints;
                                        pointAdapter.setPoints(allPoints);
                                        PointList.PointDetail lastPoint = allPoints.get(allPoints.size() - 1);
                                        // The final point becomes the trip end sent with every
                                        // running-trip poll.
                                        lastPointLocation = lastPoint.getLatitude() + "," + lastPoint.getLongitude();

                                        //Refresh route markers on the map
                                        clearMapMarkers();
                                        drawTripRoute();
                                        // Polls at once so visited flags show without waiting for
                                        // the next ten-second tick.
                                        fetchRunningTripInfo();

                                        // Later loads no longer show a progress dialog.
                                        isLoading = false;
                                        return;
                                    }
                                }
                                showToast(getString(R.string.no_pickup_drop_point_found));
                            } else {
                                showToast(getString(R.string.oops_something_wrong_server));
                            }

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else {
            showToast(getString(R.string.no_internet));
        }
    }

    //Update Bus marker as per current location
    private void updateBusMarker(Context context) {
        // Moves the bus to the location service's last fix and bearing, then centres the camera on
        // it at the current zoom. It does nothing until both a location and the map exist.
        Location location = LocationService.getLastLocation();
        float bearing = LocationService.getBearing();
        if (location != null && googleMap != null) {
            // googleMap is set only in onMapReady, which creates this dialog before any later call
            // on the main thread can get here, so the dialog exists whenever this line runs.
            progressDialog.dismiss();

            // The first fix creates a flat marker centred on the position, so it turns with the
            // bearing; later fixes only move and rotate it.
            if (busMarker == null) {
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(new LatLng(location.getLatitude(), location.getLongitude()))
                        .flat(true)
                        .rotation(bearing)
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromBitmap(MapMarkerUtils.createMarkerIcon(context, R.drawable.bus_running)));
                busMarker = googleMap.addMarker(markerOptions);
            } else {
                busMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                busMarker.setRotation(bearing);
            }

            // The camera follows the bus on each location update, whatever the driver has
            // selected.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()),
                    googleMap.getCameraPosition().zoom));
        }
    }

    //Draw a 100 m circle around a trip point
    private void addAccuracyCircle(LatLng latlng) {
        // Each circle is stored in circles so clearMapMarkers can remove it on the next redraw;
        // this needs a ready map.
        CircleOptions circleOptions = new CircleOptions()
                .center(latlng)
                .radius(100.0)
                .fillColor(0x40ff0000) //alpha,r,g,b
                .strokeColor(Color.RED)
                .strokeWidth(2.0f);

        Circle circle = googleMap.addCircle(circleOptions);
        circles.add(circle);
    }

    /**
     * Stores the marker's title, which is the point name, so drawTripRoute can raise the same
     * point after a redraw, and lifts the marker above every earlier one.
     */
    private void markCurrentPoint(Marker marker) {
        lastPointType = marker.getTitle();
        markerZIndex++;
        marker.setZIndex(markerZIndex);
    }

    /**
     * true greys the left arrow and colours the right one black for the first point; false does
     * the opposite for the last point.
     */
    private void updateArrowColors(boolean isFirstPoint) {
        if (isFirstPoint) {
            ivLeft.setColorFilter(ContextCompat.getColor(this, R.color.colorTextBoxText));
            ivRight.setColorFilter(ContextCompat.getColor(this, R.color.colorBlack));
        } else {
            ivRight.setColorFilter(ContextCompat.getColor(this, R.color.colorTextBoxText));
            ivLeft.setColorFilter(ContextCompat.getColor(this, R.color.colorBlack));
        }
    }

    /**
     * Keeps a point for the external route when it is first, last or not yet visited. For 4 points
     * with only index 1 visited, the route holds indices 0, 2 and 3.
     */
    private void addRoutePoint(int p) {
        LatLng tripWaypoint = new LatLng(tripPoints.get(p).getLatitude(), tripPoints.get(p).getLongitude());
        if (p == 0 || tripPoints.size() - 1 == p || !tripPoints.get(p).isVisited()) {
            routePoints.add(tripWaypoint);
        }
    }

    /**
     * Shows the detail card for one point and zooms the camera to it at level 17. Both labels show
     * the point name, and the count is the size of the point's student list.
     */
    private void showPointDetail(int index) {
        if (tripPoints.size() > 0) {
            panelTripDetail.setVisibility(View.VISIBLE);
            // A bad index, such as -1, a point with no student list, or a map that is not ready
            // all land in the catch: the trace is printed and the card stays visible with whatever
            // it already showed.
            try {
                PointList.PointDetail pointDetail = tripPoints.get(index);
                LatLng pointLatLng = new LatLng(pointDetail.getLatitude(), pointDetail.getLongitude());
                tvPointNo.setText(pointDetail.getPointName());
                tvPointName.setText(pointDetail.getPointName());
                tvTotalStudent.setText(String.valueOf(pointDetail.getStudents().size()));
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pointLatLng, 17.0f));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Switches to single-point view for index i, which has to be a valid index in both tripPoints
     * and markers. Arrows are set for the first and last points directly. For a point in between,
     * stepping back and then forward leaves the index at i with both arrows black: for i = 2 of 5,
     * the index goes 2, 1, 2. The sheet then collapses to nothing and the map loses its bottom
     * padding before the point is shown.
     */
    private void selectPoint(int i) {
        currentPointIndex = i;
        ibReset.setVisibility(View.GONE);

        markCurrentPoint(markers.get(currentPointIndex));

        if (currentPointIndex == 0) {
            updateArrowColors(true);
        } else if (currentPointIndex == tripPoints.size() - 1) {
            updateArrowColors(false);
        } else {
            moveToPreviousPoint();
            moveToNextPoint();
        }
        ivBack.setVisibility(View.GONE);
        mToolbar.setVisibility(View.VISIBLE);

        // A peek height of 0 hides the sheet fully while one point is shown; resetToTripView and
        // the panel toggle restore it.
        bottomSheetBehavior.setPeekHeight(0);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        panelTripPoints.setVisibility(View.GONE);
        panelTripShadow.setVisibility(View.GONE);
        googleMap.setPadding(0, panelToolbar.getHeight(), 0, 0);


        showPointDetail(i);

    }

    /**
     * true enables both buttons in the primary colour; false disables them in the disabled colour.
     */
    private void setNavigationButtonsEnabled(boolean flag) {
        if (flag) {
            tvPointNavigation.setEnabled(true);
            tvMapNavigation.setEnabled(true);
            tvPointNavigation.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
            tvMapNavigation.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));

        } else {
            tvPointNavigation.setEnabled(false);
            tvMapNavigation.setEnabled(false);
            tvPointNavigation.setBackgroundColor(ContextCompat.getColor(this, R.color.colorDisable));
            tvMapNavigation.setBackgroundColor(ContextCompat.getColor(this, R.color.colorDisable));
        }
    }

    /**
     * Creates the shared lists, the bottom-sheet behaviour, the student dialog and the point list.
     * It needs tripData to be set and the views to be bound already.
     */
    private void setupViews() {
        setupToolbar();

        enableHomeUp();

        setTitle(getString(R.string.point_preview));

        // -1 marks that no point has been selected yet.
        currentPointIndex = -1;
        markers = new ArrayList<>();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // The callback keeps the summary panels in sync with the sheet's state and loads
        // attendance when the sheet expands.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.setBottomSheetCallback(new SheetStateCallback());

        setupStudentSheet();

        // Empty lists rather than null, so redraws and size checks work before any data arrives.
        tripPoints = new ArrayList<>();
        routePoints = new ArrayList<>();
        circles = new ArrayList<>();
        pointAdapter = new TripPointAdapter(this, this);

        TextView tvDuration = (TextView) bottomSheet.findViewById(R.id.tv_trip_duration);
        tvDuration.setText(tripData.getTripDuration());

        totalStudentsView = (TextView) bottomSheet.findViewById(R.id.tv_total_students);
        pointList = (RecyclerView) bottomSheet.findViewById(R.id.rv_trip_point);
        pointList.setLayoutManager(new LinearLayoutManager(this));
        pointList.setAdapter(pointAdapter);

        // Heights are known only after layout, so peek height and padding are set in a posted
        // task.
        if (panelMainTripPoints != null && panelTripPoints != null) {
            panelMainTripPoints.post(() -> {
                // For example, panels of 120 px and 60 px give a 180 px peek. The list gets bottom
                // padding equal to the lower panel's height so its last rows can scroll clear of
                // it.
                sheetPeekHeight = panelMainTripPoints.getHeight() + panelTripPoints.getHeight();
                bottomSheetBehavior.setPeekHeight(sheetPeekHeight);
                pointList.setPadding(0, 0, 0, panelTripPoints.getHeight());
            });
        }

        // The student dialog's list is wired here, after setupStudentSheet has bound it.
        attendanceAdapter = new StudentAttendanceAdapter(this);
        studentSheetHolder.rvStudentList.setLayoutManager(new LinearLayoutManager(this));
        studentSheetHolder.rvStudentList.setAdapter(attendanceAdapter);
    }

    /**
     * Builds the dialog that lists one point's students, with its own toolbar hidden and a Close
     * button. The edit icon opens the attendance screen for selectedPoint, so a point has to be
     * clicked first, as onPointClick does before the dialog is shown.
     */
    private void setupStudentSheet() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Dialog);
        // Inflated with no parent because the dialog supplies its own container.
        View view = LayoutInflater.from(this).inflate(R.layout.lay_student_bottom_sheet, null);
        builder.setView(view);
        studentSheetHolder = new ViewHolder(view);

        studentSheetHolder.toolbarStudent.setVisibility(View.GONE);
        builder.setNegativeButton(getString(R.string.close),

                (dialog, id) -> dialog.dismiss());

        studentDialog = builder.create();

        // Sets the shared active flag and passes the point id, trip id, edit mode, point name and
        // trip type to the attendance screen.
        studentSheetHolder.ivEdit.setOnClickListener(view1 -> {
            AppConstants.active = true;
            startActivity(new Intent(TripPointNavigation.this, StudentAttendance.class)
                    .putExtra("point_id", Integer.valueOf(selectedPoint.getStudentPointId()))
                    .putExtra("tripId", tripId)
                    .putExtra("isEdit", true)
                    .putExtra("pointName", selectedPoint.getPointName())
                    .putExtra("tripType", tripData.getTripType())
            );
        });
    }

    /**
     * Leaves single-point view and returns to the whole-trip view. The flags and z-order counter
     * are cleared, and the trip panels come back. After layout, a posted task restores the peek
     * height and map padding and redraws the route. Because mapUserMoved and navigationActive are
     * now false, the redraw fits the camera to all points.
     */
    private void resetToTripView() {
        mapUserMoved = false;
        navigationActive = false;
        // Cleared before the redraw, so no marker is raised above the others.
        lastPointType = "";
        markerZIndex = 0;
        ibReset.setVisibility(View.GONE);
        mToolbar.setVisibility(View.GONE);
        ivBack.setVisibility(View.VISIBLE);

        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        panelTripShadow.setVisibility(View.VISIBLE);
        panelTripDetail.setVisibility(View.GONE);
        if (panelMainTripPoints != null && panelTripPoints != null) {
            // Peek height and padding are read after layout, when the panel heights are final.
            panelMainTripPoints.post(() -> {
                sheetPeekHeight = panelMainTripPoints.getHeight() + panelTripPoints.getHeight();
                bottomSheetBehavior.setPeekHeight(sheetPeekHeight);
                googleMap.setPadding(0, panelToolbar.getHeight(), 0, sheetPeekHeight);
                clearMapMarkers();
                drawTripRoute();
                pointList.setPadding(0, 0, 0, panelTripPoints.getHeight());
            });
        }
    }

    /**
     * Shows a new dialog each time it is called and cannot be dismissed by tapping outside. Turn
     * on runs the location-settings check, and Cancel closes the activity.
     */
    private void showGpsOffDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        // set dialog message

        alertDialogBuilder
                .setMessage(getString(R.string.gps_is_off_navigation))
                .setCancelable(false)
                .setPositiveButton(R.string.turn_on, (dialog, id) -> checkLocationSettings())
                .setNegativeButton(R.string.cancel,

                        (dialog, id) -> finish());
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle(getString(R.string.turn_on_gps));
        // show it
        alertDialog.show();
    }

    /**
     * The reset button appears only for camera moves made by the driver's gestures, and only while
     * no point is selected.
     */
    @Override
    public void onCameraMoveStarted(int reason) {
        if (reason == REASON_GESTURE) {
            if (googleMap != null && !mapUserMoved) {
                ibReset.setVisibility(View.VISIBLE);
            }
        }
    }

    //Google map initialization
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map for the rest of the activity, hides the map's own toolbar, sends marker
        // clicks and camera moves here, and applies the raw style resource.
        this.googleMap = googleMap;
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        this.googleMap.setOnMarkerClickListener(this);
        this.googleMap.setOnCameraMoveStartedListener(this);
        this.googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.custom_map_style));
        // Cannot be cancelled by the user; updateBusMarker dismisses it once a location is known.
        progressDialog = new ProgressDialog(this, R.style.FindLocationDialog);
        progressDialog.setMessage(getString(R.string.find_location));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Places the bus at once when a location is already known.
        updateBusMarker(this);
    }

    /**
     * Loads the students of one point and shows them in the student dialog. The list is emptied
     * and the no-data text hidden before the request. Without a network, the offline dialog shows
     * instead.
     */
    public void loadStudentsForPoint(PointList.PointDetail pointDetail) {
        if (isNetworkAvailable()) {
            studentSheetHolder.tvNoData.setVisibility(View.INVISIBLE);

            if (attendanceAdapter != null) {
                attendanceAdapter.clear();
            }

            // Hidden again in both onSuccess and onError.
            showProgress(true);

            // Sends the trip definition id, the point's own id and the actual trip id.
            getApiService().getTripStudentsByPoint("getPointWiseStudentListForDashboard", tripData.getTripDefinitionId(), pointDetail.getStudentPointId(), tripId)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<ApiResponse<TripStudents>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            tripDisposable.add(d);
                        }

                        @Override
                        public void onSuccess(ApiResponse<TripStudents> apiResponse) {
                            showProgress(false);
                            try {
                                if (apiResponse == null) {
                                    studentSheetHolder.tvNoData.setVisibility(View.VISIBLE);
                                    showServerError();
                                    return;
                                }

                                // A SUCCESS response with students fills the list with them,
                                // together with the point's note and the server's trip type and
                                // point name; an empty list shows the no-data text.
                                if (apiResponse.getResult().equalsIgnoreCase("SUCCESS")) {
                                    if (apiResponse.getData().getStudentInfo().size() > 0) {
                                        studentSheetHolder.tvNoData.setVisibility(View.INVISIBLE);
                                        ArrayList<TripStudents.StudentInfo> students = apiResponse.getData().getStudentInfo();
                                        attendanceAdapter.setData(students, pointDetail.getNote(),
                                                apiResponse.getData().getPointInfo().getTripType(),
                                                apiResponse.getData().getPointInfo().getPointName());
                                    } else {
                                        studentSheetHolder.tvNoData.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    studentSheetHolder.tvNoData.setVisibility(View.VISIBLE);
                                    showServerError();
                                }

                                // When onResume reloads an open dialog, only its list changes. The
                                // edit icon is set only when the dialog first opens.
                                if (!studentDialog.isShowing()) {
                                    // Editing is offered only for points whose note is "visited",
                                    // in any case.
                                    studentSheetHolder.ivEdit.setVisibility(!pointDetail.getNote().equalsIgnoreCase("visited") ? View.GONE : View.VISIBLE);
                                    studentDialog.show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                showToast("error");
                            }

                        }

                        @Override
                        public void onError(Throwable e) {
                            studentSheetHolder.tvNoData.setVisibility(View.VISIBLE);
                            showProgress(false);
                            showServerError();
                        }
                    });
        } else {
            showNoInternetDialog();
        }
    }

    //Google map marker click
    @Override
    public boolean onMarkerClick(Marker marker) {

        // The loop index is the trip-point index, because drawTripRoute keeps markers in
        // tripPoints order. The bus marker is not in the list, so clicking it selects nothing.
        for (int i = 0; i < markers.size(); i++) {
            if (markers.get(i).equals(marker)) {
                mapUserMoved = true;
                selectPoint(i);
            }
        }
        // Returning true consumes the click, so the map's default handling of a marker tap does
        // not run.
        return true;
    }

    /**
     * A click in the sheet's point list opens that point's student dialog. It also sets
     * mapUserMoved, so the next redraw keeps the camera where it is.
     */
    @Override
    public void onPointClick(int position) {
        // Kept for the edit icon and for reloading in onResume.
        selectedPoint = (PointList.PointDetail) pointAdapter.getItem(position);
        studentDialog.setTitle(selectedPoint.getPointName());
        mapUserMoved = true;
        selectedPointId = selectedPoint.getStudentPointId();
        loadStudentsForPoint(selectedPoint);
    }

    /**
     * Every click first posts zero bottom padding for the map, to run after layout, then acts on
     * the tapped view. The two navigation buttons share one action, and the three panels share one
     * toggle.
     */
    @OnClick({R.id.tv_point_navigation, R.id.tv_map_navigation, R.id.iv_left, R.id.iv_right,
            R.id.panel_main_trip_points, R.id.panel_trip_points, R.id.panel_trip_shadow, R.id.iv_back,
            R.id.ib_reset, R.id.iv_left_arrow, R.id.iv_right_arrow})
    void onClickArrow(View v) {
        panelToolbar.post(() -> googleMap.setPadding(0, panelToolbar.getHeight(), 0, 0));
        switch (v.getId()) {
            case R.id.iv_back:
                // Calls the superclass directly, bypassing this class's onBackPressed, which
                // closes the dialog, card or sheet first.
                super.onBackPressed();
                break;
            // After the move, the marker at the new index is brought to the front; at the first
            // point the index is unchanged and the same marker is raised again.
            case R.id.iv_left:
                moveToPreviousPoint();
                markCurrentPoint(markers.get(currentPointIndex));
                break;
            case R.id.iv_right:
                moveToNextPoint();
                markCurrentPoint(markers.get(currentPointIndex));
                break;
            // Returns the camera to the whole route, with the sheet's peek height as bottom
            // padding, once a map, bounds and points exist.
            case R.id.ib_reset:
                navigationActive = false;
                mapUserMoved = false;
                ibReset.setVisibility(View.GONE);
                if (googleMap != null && routeBounds != null && !tripPoints.isEmpty()) {
                    googleMap.setPadding(0, panelToolbar.getHeight(), 0, sheetPeekHeight);
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(routeBounds.build(), 150));
                }
                break;
            case R.id.tv_point_navigation:
            case R.id.tv_map_navigation:
                openGoogleMapsNavigation();
                break;
            // Toggles the sheet. Collapsing restores the peek height, since selectPoint may have
            // set it to 0.
            case R.id.panel_main_trip_points:
            case R.id.panel_trip_points:
            case R.id.panel_trip_shadow:
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    panelTripPoints.setVisibility(View.GONE);
                    panelTripShadow.setVisibility(View.VISIBLE);
                } else {
                    panelTripShadow.setVisibility(View.GONE);
                    panelTripPoints.setVisibility(View.VISIBLE);
                    bottomSheetBehavior.setPeekHeight(sheetPeekHeight);
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
                break;
        }
    }

    /**
     * Request code 1 comes from checkLocationSettings. OK sends the location broadcast so the
     * receiver moves the bus marker, and Cancel shows the GPS dialog again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        sendBroadcast(new Intent(AppConstants.locationReceiverAction));
                        break;
                    case Activity.RESULT_CANCELED:
                        showGpsOffDialog();
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Back closes the innermost open thing first: the student dialog, then the point card, then
     * the expanded sheet; only then does it leave the activity.
     */
    @Override
    public void onBackPressed() {

        if (studentDialog.isShowing()) {
            studentDialog.dismiss();
        } else if (panelTripDetail.getVisibility() == View.VISIBLE) {
            resetToTripView();
        } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every request in tripDisposable is disposed here. The timers were already stopped in
        // onPause.
        if (tripDisposable != null) {
            tripDisposable.dispose();
        }
        // Releases the views bound in onCreate.
        unbinder.unbind();
    }

    /**
     * The home arrow returns to the whole-trip view, and the item is then passed on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            resetToTripView();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Matches onResume: the receiver is unregistered and both timers stop, to be started again on
     * the next resume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(locationReceiver);
        Log.e("TripPoint", "Timer Stop");
        if (minuteTimer != null) {
            minuteTimer.dispose();
        }

        if (secondsTimer != null) {
            secondsTimer.dispose();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is not checked. Only ACCESS_FINE_LOCATION is ever requested, so index 0
        // is its result. An interrupted request has no result and does nothing.
        if (grantResults.length == 0) return;
        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // A rationale means the driver can still be asked again, so the dialog offers a retry
            // or the permission screen. Without one, the permission screen opens directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder alert;
                alert = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

                alert.setTitle(R.string.permission_denied);
                alert.setCancelable(false);
                alert.setMessage(R.string.permission_denied_message);
                alert.setPositiveButton(getString(R.string.yes),

                        (dialog, i) -> {
                            dialog.dismiss();
                            //Show permission required screen
                            showPermissionDialog(getString(R.string.unable_to_get_location),
                                    getString(R.string.denied_permission_for_location));
                        });
                alert.setNegativeButton(getString(R.string.re_try),

                        (dialog, i) -> {
                            dialog.dismiss();
                            checkLocationPermission();
                        });
                alert.show();
            } else {
                //Show permission required screen
                showPermissionDialog(getString(R.string.unable_to_get_location),
                        getString(R.string.denied_permission_for_location));
            }
        } else {
            // When granted, the next step is the location-settings check.
            checkLocationSettings();
        }
    }

    /**
     * Registers the receiver for location, GPS-provider and connectivity broadcasts, then starts
     * the two timers, whose first ticks come at once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppConstants.locationReceiverAction);
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        registerReceiver(locationReceiver, intentFilter);

        refreshNavigationButtons();

        // Once the first load is done, the running trip is polled at once. Until then, tripId and
        // lastStatusKey are cleared so the minute timer's first tick looks up the trip and reloads
        // its points.
        if (!isLoading) {
            fetchRunningTripInfo();
        } else {
            tripId = 0;
            lastStatusKey = 0;
        }

        startMinuteTimer();
        startSecondsTimer();

        // Reloads an open student dialog, for example after returning from the attendance screen,
        // so edits made there appear.
        if (selectedPoint != null && studentDialog != null && studentDialog.isShowing()) {
            loadStudentsForPoint(selectedPoint);
        }

    }

    /**
     * Holds the student dialog's toolbar, student list, no-data text and edit icon, bound from the
     * inflated layout by the constructor.
     */
    static class ViewHolder {
        @BindView(R.id.toolbar_student)
        Toolbar toolbarStudent;
        @BindView(R.id.rv_student_list)
        RecyclerView rvStudentList;
        @BindView(R.id.tv_no_data)
        AppCompatTextView tvNoData;
        @BindView(R.id.iv_edit)
        ImageView ivEdit;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Keeps the two summary panels in step with the bottom sheet: expanded or dragging hides the
     * trip-points panel and shows the shadow, and collapsed does the reverse.
     */
    private class SheetStateCallback extends BottomSheetBehavior.BottomSheetCallback {

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            switch (newState) {
                case BottomSheetBehavior.STATE_HIDDEN:

                    break;
                case BottomSheetBehavior.STATE_EXPANDED:
                    panelTripPoints.setVisibility(View.GONE);
                    panelTripShadow.setVisibility(View.VISIBLE);
                    break;
                case BottomSheetBehavior.STATE_COLLAPSED:
                    panelTripPoints.setVisibility(View.VISIBLE);
                    panelTripShadow.setVisibility(View.GONE);
                    break;
                case BottomSheetBehavior.STATE_DRAGGING:
                    panelTripPoints.setVisibility(View.GONE);
                    panelTripShadow.setVisibility(View.VISIBLE);
                    break;
                case BottomSheetBehavior.STATE_SETTLING:

                    break;
            }

            // Each expansion refreshes attendance; progress shows only while no status has been
            // loaded yet.
            if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                if (isNetworkAvailable()) {
                    if (attendanceMap.size() == 0) {
                        showProgress(true);
                    }

                    fetchActualTripStatus();
                } else {
                    showNoInternetDialog();
                }
            }
        }
    }
}
