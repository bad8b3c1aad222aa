/*
 * Records a new trip on a map from live location fixes. LocationService broadcasts drive
 * updateCurrentLocation, which draws the position and its accuracy circle and, between start and
 * end, appends each new accurate point to the route. The driver marks the start, intermediate
 * stops and the end with buttons; addFlagMarker chooses the flag icon and checks the distance from
 * the last stop. Saving encodes the route and stop lists as polylines and posts them with
 * comma-joined timestamps through the API service, closing the screen on success. The lists
 * routePoints/pointTimestamps and stopPoints/stopTimestamps/stopLocations each grow in step, so
 * equal indices describe the same fix.
 */
package com.welratec.btrackdriver.ui.activity;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welratec.btrackdriver.extra.AppConstants;
import com.welratec.btrackdriver.extra.MapMarkerUtils;
import com.welratec.btrackdriver.extra.util.DeviceUtils;
import com.welratec.btrackdriver.network.ApiResponse;
import com.welratec.btrackdriver.service.LocationService;
import com.welratec.btrackdriver.widget.BaseActivity;
import com.welratec.btrackdriver.widget.MyEditText;
import com.welratec.btrackdriver.widget.UserLockBottomSheetBehavior;
import com.welratec.schoolbusdriver.R;

import java.util.ArrayList;
import java.util.List;

public class NewTrip extends BaseActivity implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    @BindView(R.id.bottomsheet_trip_name)
    ConstraintLayout bottomSheet;
    @BindView(R.id.btn_start_point)
    Button btnStartPoint;
    @BindView(R.id.btn_save_point)
    Button btnSavePoint;
    @BindView(R.id.btn_end_point)
    Button btnEndPoint;
    @BindView(R.id.et_trip_name)
    MyEditText etTripName;
    @BindView(R.id.lay_add_end_point)
    ViewGroup layAddEndPoint;

    private BottomSheetBehavior bottomSheetBehavior;
    private GoogleMap map;
    private Marker currentLocationMarker;
    private ArrayList<Marker> markers;
    private Polyline routePolyline;
    private LocationManager locationManager;
    private Circle accuracyCircle;
    /**
     * Metres from the last recorded stop location to the latest fix. It is refreshed by
     * updateCurrentLocation and by the add and end clicks, and it is read by addFlagMarker for its
     * distance rules.
     */
    private float distanceToLast;
    /**
     * Most recent fix with accuracy under 60 m, and its LatLng on the next line. Both stay null
     * until such a fix arrives, and both are updated only after the route logic in
     * updateCurrentLocation has run.
     */
    private Location lastLocation;
    private LatLng lastLatLng;
    /**
     * Stop positions, their fix objects and their times. They are appended together by
     * recordStopPoint and by the start click, so index i refers to one stop in all three lists.
     */
    private ArrayList<LatLng> stopPoints;
    private ArrayList<Location> stopLocations;
    /**
     * Times are Location.getTime() values, which are milliseconds since the epoch, stored as
     * decimal strings so that saveTrip can join them.
     */
    private ArrayList<String> stopTimestamps, pointTimestamps;
    private ArrayList<LatLng> routePoints;
    private ProgressDialog progressDialog;
    /**
     * Polyline encodings of routePoints and stopPoints. They are set by the save-trip click just
     * before saveTrip sends them.
     */
    private String encodedPoints, encodedStopPoints;
    private boolean startPointSet, endPointSet;
    private AlertDialog alertDialog;
    /**
     * Options for the next flag, built by addFlagMarker. After the start point, they are added to
     * the map only when the distance check passes.
     */
    private MarkerOptions pendingMarkerOptions;
    /**
     * Before the start point, this is the flag that follows the driver. It stays on the map as the
     * start flag once the start is set.
     */
    private Marker flagMarker;
    /**
     * The accuracy circle colours share one RGB value. The fill alpha of 100 out of 255 keeps the
     * fill translucent, while the stroke is opaque.
     */
    private int strokeColor = Color.argb(255, 130, 182, 228);
    private int fillColor = Color.argb(100, 130, 182, 228);
    /**
     * When false, the next camera move zooms to level 17. Later moves keep the user's zoom. It is
     * reset after the location settings dialog is accepted.
     */
    private boolean cameraCentered;

    /**
     * Registered in onResume and unregistered in onPause, so fixes are handled only while the
     * screen is in the foreground.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                // A location broadcast triggers a redraw from LocationService's stored fix; the
                // intent's extras are not read.
                if (intent.getAction().matches(AppConstants.locationReceiverAction))
                    updateCurrentLocation();
                else if ((intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION))) {
                    // Only GPS being switched off is acted on; a provider being enabled is ignored
                    // here.
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                        showGpsDisabledDialog();
                }
            }
        }
    };

    /**
     * Replaces the previous polyline rather than extending it, so each call redraws the whole
     * route. With an empty list, the old line is removed and nothing is drawn.
     */
    private void drawRoute() {
        if (routePolyline != null) {
            routePolyline.remove();
        }
        if (routePoints != null && routePoints.size() > 0) {
            routePolyline = map.addPolyline(new PolylineOptions()
                    .addAll(routePoints)
                    .width(5f)
                    .color(Color.BLUE)
                    .geodesic(true));
        }
    }

    /**
     * Commits the pending flag and appends the last accurate fix to all three stop lists. It uses
     * lastLatLng and lastLocation, which are the same position the click handlers pass to
     * addFlagMarker.
     */
    private void recordStopPoint() {
        flagMarker = map.addMarker(pendingMarkerOptions);
        markers.add(flagMarker);
        stopPoints.add(lastLatLng);
        stopTimestamps.add(String.valueOf(lastLocation.getTime()));
        stopLocations.add(lastLocation);
    }

    /**
     * The animation runs from setOnMapLoadedCallback, and each call replaces any earlier pending
     * callback. The first centring uses zoom 17; later ones keep the current zoom.
     */
    private void moveCamera(LatLng latLng) {
        if (!cameraCentered) {
            map.setOnMapLoadedCallback(() -> map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17f)));
            cameraCentered = true;
        } else
            map.setOnMapLoadedCallback(() -> map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, map.getCameraPosition().zoom)));
    }

    /**
     * Picks the icon: the visited flag, anchored 0.38 across its width, by default. The start flag
     * is used before the start point is set and the end flag once endPointSet is true; both are
     * anchored at the bottom-left corner. The end check comes last, so it wins.
     */
    private void addFlagMarker(LatLng latLng) {
        Bitmap bitmap = MapMarkerUtils.createMarkerIcon(this, R.drawable.ic_visited_flag);
        float left = 0.38f;
        if (!startPointSet) {
            bitmap = MapMarkerUtils.createMarkerIcon(this, R.drawable.ic_start_flag);
            left = 0.0f;
        }
        if (endPointSet) {
            bitmap = MapMarkerUtils.createMarkerIcon(this, R.drawable.ic_end_flag);
            left = 0f;
        }
        pendingMarkerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(left, 1f).position(latLng);

        // Before the start point, the flag is placed with no distance check. updateCurrentLocation
        // then moves it with setPosition on each fix.
        if (!startPointSet) {
            flagMarker = map.addMarker(pendingMarkerOptions);
            markers.add(flagMarker);
        }

        if (startPointSet) {
            boolean consumed = false;

            // The first stop after the start, and the end point, must be more than 100 m from the
            // last stop; other stops need more than 10 m. For example, with only the start
            // recorded, pressing add at 80 m shows a toast and nothing is stored, while at 150 m
            // the stop is recorded and stopPoints grows to 2.
            if (stopPoints.size() == 1 || endPointSet) {
                //if current and last points' distance is more than 100 then it will consider as point.
                if (distanceToLast > 100) {
                    consumed = true;
                    if (endPointSet) {
                        // An accepted end point hides the add and end buttons and reveals the save
                        // button, so no more stops can follow.
                        layAddEndPoint.setVisibility(View.GONE);
                        btnSavePoint.setVisibility(View.VISIBLE);
                    }
                } else {
                    showToast(getString(R.string.add_start_end_point));
                    // A rejected end point clears the flag, so route points keep being collected
                    // and the end button can be pressed again later.
                    endPointSet = false;
                }
            } else {
                if (distanceToLast > 10)
                    consumed = true;
                else {
                    showToast(getString(R.string.add_same_point));
                }
            }
            if (consumed) {
                recordStopPoint();
            }
        }
    }

    /**
     * Must run before any click or broadcast, because it creates every list used by the rest of
     * the screen. The bottom sheet is hidden with a peek height of 0 until the save-point button
     * expands it.
     */
    private void initTrip() {
        bottomSheetBehavior = UserLockBottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetBehavior.setPeekHeight(0);

        routePoints = new ArrayList<>();
        stopPoints = new ArrayList<>();
        stopLocations = new ArrayList<>();
        stopTimestamps = new ArrayList<>();
        pointTimestamps = new ArrayList<>();
        markers = new ArrayList<>();

        progressDialog = new ProgressDialog(this, R.style.FindLocationDialog);
        progressDialog.setMessage(getString(R.string.find_location));
        progressDialog.setCancelable(false);
        // Stays up until updateCurrentLocation receives its first non-null fix after the map is
        // ready.
        progressDialog.show();

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    /**
     * Joins each timestamp list with a trailing comma and then strips the last character. For
     * example, ["1000","2000"] becomes "1000,2000," and then "1000,2000". It relies on
     * encodedPoints and encodedStopPoints having been set by the save-trip click.
     */
    private void saveTrip() {
        StringBuilder points = new StringBuilder();
        StringBuilder stopTimes = new StringBuilder();

        for (String str : pointTimestamps) {
            points.append(str);
            points.append(",");
        }
        for (String str : stopTimestamps) {
            stopTimes.append(str);
            stopTimes.append(",");
        }

        if (isNetworkAvailable()) {
            String timestamps = points.toString().substring(0, points.toString().length() - 1);
            String stop = stopTimes.toString().substring(0, stopTimes.toString().length() - 1);

            showProgress(true);
            getApiService().createTrip("addNewTrip",
                    etTripName.getText().toString(),
                    getPreferences().getInt("driverid"),
                    encodedPoints,
                    encodedStopPoints,
                    timestamps, stop).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<ApiResponse>() {
                        @Override
                        public void onSubscribe(Disposable disposable) {
                        }

                        @Override
                        public void onSuccess(ApiResponse apiResponse) {
                            showProgress(false);
                            // A null response only hides the progress indicator; no message is
                            // shown.
                            if (apiResponse != null) {
                                // Only the exact string "SUCCESS" counts as saved. The screen then
                                // closes; any other result leaves the trip in place so the save
                                // can be tried again.
                                if (apiResponse.getResult().equals("SUCCESS")) {
                                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                    showToast(getString(R.string.your_trip_has_been_saved_successfully));
                                    finish();
                                } else
                                    showToast(getString(R.string.oops_something_wrong_server));
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            showToast(getString(R.string.oops_something_wrong_server));
                            showProgress(false);
                        }
                    });
        } else
            showNoInternetDialog();
    }

    /**
     * getMapAsync delivers the map to onMapReady; the null check skips the request once a map is
     * held.
     */
    private void initMap() {
        if (map == null)
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_container)).getMapAsync(NewTrip.this);
    }

    /**
     * Called from onCreate, onMapReady and the retry button. With permission already granted, it
     * goes straight to the settings check; otherwise it asks with request code 0, and the answer
     * arrives in onRequestPermissionsResult.
     */
    private void checkLocationPermission() {
        int permissionLocation = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (permissionLocation == PackageManager.PERMISSION_GRANTED) {
            requestLocationUpdates();
        } else {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 0);
            }
        }
    }

    /**
     * The positive button re-runs the settings check, which can bring up the system dialog that
     * turns location on. Cancel closes the screen, because no trip can be recorded without GPS.
     */
    private void showGpsDisabledDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        alertDialogBuilder.setMessage(R.string.gps_is_off).setCancelable(false)
                .setPositiveButton(R.string.turn_on, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        requestLocationUpdates();
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, id) -> finish());
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle(getString(R.string.turn_on_gps));
        alertDialog.show();
    }

    /**
     * Does nothing while LocationService.instance is null. Otherwise, it checks the device
     * settings against the service's request; setAlwaysShow(true) asks for the dialog to be shown
     * even when it would otherwise be skipped.
     */
    private void requestLocationUpdates() {
        if (LocationService.instance != null) {
            LocationRequest mLocationRequest = LocationService.getLocationRequest();
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(mLocationRequest);
            builder.setAlwaysShow(true);
            LocationSettingsRequest mLocationSettingsRequest = builder.build();

            Task<LocationSettingsResponse> task = LocationServices
                    .getSettingsClient(NewTrip.this)
                    .checkLocationSettings(mLocationSettingsRequest);

            task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                @Override
                public void onComplete(Task<LocationSettingsResponse> task) {
                    try {
                        // When the settings already satisfy the request, nothing more is needed
                        // here, because fixes arrive through the broadcast receiver.
                        LocationSettingsResponse response = task.getResult(ApiException.class);
                    } catch (ApiException e) {
                        switch (e.getStatusCode()) {
                            // Only this status is acted on; any other failure status is ignored.
                            // The resolution result returns to onActivityResult with request code
                            // 1.
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    ResolvableApiException resolveApiException = (ResolvableApiException) e;
                                    // Request code 1 is handled in onActivityResult
                                    resolveApiException.startResolutionForResult(NewTrip.this, 1);
                                } catch (IntentSender.SendIntentException sendEx) {
                                } catch (ClassCastException cce) {
                                }
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Draws the latest fix from LocationService. A null fix, or any fix before the map is ready, is
     * ignored; onMapReady draws it then. The first non-null fix
     * dismisses the progress dialog even if it is inaccurate.
     */
    private void updateCurrentLocation() {
        Location currentLocation = LocationService.getLastLocation();
        if (currentLocation != null && map != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            // Fixes with an accuracy of 60 m or more are dropped entirely: they draw no marker,
            // add no route point and leave lastLocation unchanged.
            if (currentLocation.getAccuracy() < 60.0) {
                Double latitude = currentLocation.getLatitude();
                Double longitude = currentLocation.getLongitude();

                // Keeps distanceToLast current, so the next add or end click measures from a
                // recent fix.
                if(stopLocations.size() > 0)
                    distanceToLast = stopLocations.get(stopLocations.size() - 1).distanceTo(currentLocation);

                LatLng latLng = new LatLng(latitude, longitude);
                if (currentLocationMarker != null)
                    currentLocationMarker.remove();

                MarkerOptions markerOptions = new MarkerOptions()
                        .position(latLng)
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromBitmap(MapMarkerUtils.createMarkerIcon(this, R.drawable.ic_current_location)));
                currentLocationMarker = map.addMarker(markerOptions);

                if (accuracyCircle != null)
                    accuracyCircle.remove();

                CircleOptions afCircle = new CircleOptions()
                        .center(latLng)
                        .radius(currentLocation.getAccuracy())
                        .fillColor(fillColor)
                        .strokeColor(strokeColor)
                        .strokeWidth(1f);
                accuracyCircle = map.addCircle(afCircle);

                // Before the start point, the flag tracks the driver. It is created once, on the
                // first accurate fix, and is moved after that.
                if (!startPointSet) {
                    if (flagMarker != null)
                        flagMarker.setPosition(latLng);
                    else
                        addFlagMarker(latLng);
                } else {
                    if (!endPointSet) {
                        // Route points are collected only between the start and the end. LatLng
                        // equality is exact, so only a repeat of identical coordinates is skipped.
                        if (lastLatLng != null) {
                            if (!routePoints.contains(latLng)) {
                                routePoints.add(latLng);
                                pointTimestamps.add(String.valueOf(currentLocation.getTime()));
                            }
                            drawRoute();
                        }
                    }
                }
                moveCamera(latLng);
                // These are updated last, so the lastLatLng check above sees the value from the
                // previous fix.
                lastLatLng = latLng;
                lastLocation = currentLocation;
            }
        }
    }

    /**
     * Permission is checked again here, and then any fix already held by LocationService is drawn
     * straight away, so the first broadcast does not have to arrive after the map is ready.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setMapToolbarEnabled(false);
        checkLocationPermission();

        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.custom_map_style));
        map.setOnMarkerClickListener(this);
        updateCurrentLocation();
    }

    /**
     * Returning false keeps the map's default marker-click behaviour.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    /**
     * Request code 1 comes from the settings resolution in requestLocationUpdates. Accepting shows
     * the progress dialog again and resets the camera flag, so the next fix zooms in. Cancelling
     * shows the GPS dialog again, which repeats until the driver turns GPS on or closes the
     * screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Result of the location settings resolution
            case 1:
                switch (resultCode) {
                    case RESULT_OK:
                        progressDialog.show();
                        cameraCentered = false;
                        updateCurrentLocation();
                        break;
                    case RESULT_CANCELED:
                        showGpsDisabledDialog();
                        break;
                }
                break;
        }
    }

    /**
     * Once a start point exists, leaving asks for confirmation, because the unsaved trip would be
     * lost. The No button dismisses the dialog through the alertDialog field.
     */
    @Override
    public void onBackPressed() {
        if (startPointSet) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.erase_trip));
            builder.setMessage(getString(R.string.exit_message)).setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                super.onBackPressed();
            });
            builder.setNegativeButton(getString(R.string.no), (dialog, which) -> alertDialog.dismiss());

            alertDialog = builder.create();
            alertDialog.show();
        } else
            super.onBackPressed();
    }

    @OnClick({R.id.btn_start_point, R.id.btn_save_point, R.id.btn_add_point, R.id.btn_end_point, R.id.btn_save_trip})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_start_point:
                // The start needs an accurate fix. It is stored in both the stop lists and the
                // route lists, so both begin at the same point. No new marker is added: the
                // following flag stays where it is as the start flag.
                if (lastLatLng != null) {
                    stopTimestamps.add(String.valueOf(lastLocation.getTime()));
                    stopPoints.add(lastLatLng);
                    startPointSet = true;
                    btnStartPoint.setVisibility(View.GONE);
                    layAddEndPoint.setVisibility(View.VISIBLE);

                    routePoints.add(lastLatLng);
                    pointTimestamps.add(String.valueOf(lastLocation.getTime()));
                    stopLocations.add(lastLocation);
                } else
                    showToast(getString(R.string.location_was_not_found));
                break;
            case R.id.btn_save_point:
                DeviceUtils.showKeyboard(this, etTripName);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
            case R.id.btn_add_point:
                // Measures from the last stop to the last accurate fix, which is the same point
                // that is then passed to addFlagMarker.
                if(stopLocations.size() > 0)
                    distanceToLast = stopLocations.get(stopLocations.size() - 1).distanceTo(lastLocation);
                addFlagMarker(lastLatLng);
                // The end button is enabled once there are at least two stops. For example, after
                // the start and one accepted stop, stopPoints.size() is 2.
                if (stopPoints.size() >= 2) {
                    btnEndPoint.setBackgroundResource(R.drawable.bg_button_blue);
                    btnEndPoint.setEnabled(true);
                }
                break;
            case R.id.btn_end_point:
                // The flag is set before addFlagMarker, so the end icon and the 100 m rule apply.
                // addFlagMarker clears it again if the point is too close.
                endPointSet = true;
                if(stopLocations.size() > 0)
                    distanceToLast = stopLocations.get(stopLocations.size() - 1).distanceTo(lastLocation);
                addFlagMarker(lastLatLng);
                break;
            // Needs a non-blank name and a network connection. With no route points, the stops are
            // cleared and the save stops here.
            case R.id.btn_save_trip:
                if (!etTripName.getText().toString().trim().equals("")) {
                    if (isNetworkAvailable()) {
                        map.clear();
                        if (routePoints.size() > 0) {
                            encodedPoints = DeviceUtils.encodePolyline(routePoints);
                            encodedStopPoints = DeviceUtils.encodePolyline(stopPoints);
                        } else {
                            stopPoints.clear();
                            Toast.makeText(NewTrip.this, getString(R.string.trip_is_not_created_yet), Toast.LENGTH_SHORT).show();
                            break;
                        }

                        // The route is redrawn from the encoded string, so the line on screen
                        // comes from the same encoding that is sent. The camera fits its bounds
                        // with 230 px of padding.
                        ArrayList<LatLng> points = DeviceUtils.decodePolyline(encodedPoints);
                        map.addPolyline(new PolylineOptions().addAll(points)
                                .width(5f)
                                .color(Color.BLUE)
                                .geodesic(true));
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (int i = 0; i < points.size(); i++)
                            builder.include(points.get(i));
                        map.setOnMapLoadedCallback(() -> map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 230)));
                        saveTrip();
                    } else
                        showNoInternetDialog();
                } else
                    showToast(getString(R.string.please_enter_trip_name));
                break;
        }
    }

    /**
     * ButterKnife.bind must come before initTrip, which reads bottomSheet. The map is requested
     * only when a network connection and Play Services are both available.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_trip);
        ButterKnife.bind(this);

        setupToolbar();
        setTitle(getString(R.string.create_trip));
        enableHomeUp();

        initTrip();
        checkLocationPermission();

        if (isNetworkAvailable()) {
            if (DeviceUtils.checkPlayServices(this))
                initMap();
        } else
            showNoInternetDialog();
    }

    /**
     * Mirrors the registration in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(locationReceiver);
    }

    /**
     * Home follows the same confirmation as back. Afterwards, the item is still passed on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (startPointSet) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                    builder.setCancelable(false);
                    builder.setTitle(getString(R.string.erase_trip));
                    builder.setMessage(getString(R.string.exit_message)).setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                        super.onBackPressed();
                    });
                    builder.setNegativeButton(getString(R.string.no), (dialog, which) -> alertDialog.dismiss());

                    alertDialog = builder.create();
                    alertDialog.show();
                } else
                    super.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is read, and the request code is not checked. Both are enough for
        // the single fine-location request. An interrupted request has no result and does nothing.
        if (grantResults.length == 0) return;
        switch (grantResults[0]) {
            case PackageManager.PERMISSION_GRANTED:
                requestLocationUpdates();
                break;
            case PackageManager.PERMISSION_DENIED:
                // When a rationale should be shown, the driver can either give up, which shows the
                // permission dialog, or retry the request. Otherwise, the permission dialog is
                // shown directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                    builder.setTitle(R.string.permission_denied);
                    builder.setCancelable(false);
                    builder.setMessage(R.string.permission_denied_message)
                            .setPositiveButton(getString(R.string.yes), (dialog, id) -> {
                                dialog.dismiss();
                                if (progressDialog != null)
                                    progressDialog.dismiss();
                                showPermissionDialog(
                                        getString(R.string.unable_to_get_location),
                                        getString(R.string.denied_permission_for_location)
                                );
                            })
                            .setNegativeButton(getString(R.string.re_try), (dialog, id) -> {
                                dialog.dismiss();
                                checkLocationPermission();
                            }).show();
                } else {
                    showPermissionDialog(
                            getString(R.string.unable_to_get_location),
                            getString(R.string.denied_permission_for_location)
                    );
                }
                break;
        }
    }

    /**
     * Registers the receiver for location fixes and GPS changes, then redraws the route that was
     * kept while the screen was in the background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConstants.locationReceiverAction);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(locationReceiver, filter);
        drawRoute();
    }
}
