/*
 * Tests NewTrip, the screen that records a new route from GPS fixes: fixes enter through
 * LocationService via drive, the screen's buttons mark the start, stops and end, and saving sends
 * the trip to the fake back end. Every test starts logged in with LocationService running; drive
 * steps a shared fix clock by 5 s per fix and idles the main looper so each fix reaches the screen
 * before the next. The tests cover map drawing, the distance rules for stops and the end, repeated
 * route points, an empty name, back-press confirmation, GPS-off handling and the polyline round
 * trip in DeviceUtils.
 */
package com.welratec.btrackdriver.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.support.design.widget.BottomSheetBehavior;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.welratec.btrackdriver.AppTest;
import com.welratec.btrackdriver.extra.util.DeviceUtils;
import com.welratec.btrackdriver.service.LocationService;
import com.welratec.schoolbusdriver.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: a new trip recorded from the fixes LocationService broadcasts, saved with addNewTrip. */
public class NewTripTest extends AppTest {

    /**
     * Origin of every driven fix; distances in drive are measured from here.
     */
    private static final double LAT = 12.9716, LNG = 77.5946;
    /**
     * Fix time shared across drive calls, so fix times keep rising through a test.
     */
    private long time = 1_700_000_000_000L;

    /** Logged in, location granted, GPS on, and LocationService running with its client connected. */
    @Before
    public void loggedInWithLocationServiceRunning() {
        loggedIn();
        startLocationService();
    }

    /**
     * Accurate GPS fixes at these distances (metres) along a north-east line; the steps differ by
     * 10 m or more, so LocationService passes each on.
     */
    private List<LatLng> drive(double... metres) {
        List<LatLng> points = new ArrayList<>();
        for (double m : metres) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            // Splits m equally north and east, m/√2 each, at about 111,320 m per degree of
            // latitude; longitude degrees shrink by cos(latitude). E.g. 20 m gives about 14.14 m
            // each way, still 20 m in a straight line.
            location.setLatitude(LAT + m / 111_320 / Math.sqrt(2));
            location.setLongitude(LNG + m / (111_320 * Math.cos(Math.toRadians(LAT))) / Math.sqrt(2));
            location.setAccuracy(5f);
            location.setTime(time += 5000);
            feedFix(location);
            // Runs the delivery of this fix on the main looper before the next one is made.
            shadowOf(Looper.getMainLooper()).idle();
            points.add(new LatLng(location.getLatitude(), location.getLongitude()));
        }
        return points;
    }

    private static GoogleMap map(NewTrip screen) {
        return ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map_container)).map;
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(Dialog dialog, int button) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return app.getString(id);
    }

    @Test
    public void recordsTripFromFixesAndSavesIt() {
        NewTrip screen = start(NewTrip.class);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());   // finding location

        // Three fixes close the finding-location dialog; the circle and position marker sit on the
        // last fix, at 60 m.
        List<LatLng> fixes = drive(0, 20, 60);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        GoogleMap map = map(screen);
        assertEquals(1, map.circles.size());
        assertEquals(fixes.get(2), map.circles.get(0).center);
        assertEquals(2, map.markers.size());                       // position and start flag
        assertEquals(fixes.get(2), map.markers.get(1).position);

        // The start is taken at the current fix, 60 m.
        click(screen, R.id.btn_start_point);
        List<LatLng> route = drive(80, 120, 140, 200);  // the stop is 140 m past the start
        click(screen, R.id.btn_add_point);
        route.addAll(drive(220, 260, 280, 320));          // the end is 120 m past the stop
        // End becomes enabled once one stop exists.
        assertTrue(screen.findViewById(R.id.btn_end_point).isEnabled());
        click(screen, R.id.btn_end_point);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_save_point).getVisibility());
        assertEquals(1, map.polylines.size());
        // The drawn route begins at the start fix and holds every fix driven since.
        route.add(0, fixes.get(2));
        assertEquals(route, map.polylines.get(0).points);

        click(screen, R.id.btn_save_point);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(screen.findViewById(R.id.bottomsheet_trip_name)).getState());
        ((EditText) screen.findViewById(R.id.et_trip_name)).setText("Evening drop");
        click(screen, R.id.btn_save_trip);
        settle();

        assertEquals(text(R.string.your_trip_has_been_saved_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // The saved trip has one route point and one path time per route point, and three stops:
        // start, the added stop and the end.
        JsonObject trip = backEnd.createdTrips.get(0);
        assertEquals("Evening drop", trip.get("trip_name").getAsString());
        assertEquals(11, trip.get("driver_id").getAsInt());
        assertEquals(route.size(), trip.getAsJsonArray("route").size());
        assertEquals(3, trip.getAsJsonArray("stops").size());
        assertEquals(route.size(), trip.get("path_time").getAsString().split(",").length);
        // The last stop is the last route point, to 1e-5 degrees.
        assertEquals(route.get(route.size() - 1).latitude, trip.getAsJsonArray("stops").get(2).getAsJsonArray().get(0).getAsDouble(), 1e-5);
    }

    @Test
    public void stopDistancesDuplicateRoutePointsEmptyNameAndBack() {
        NewTrip screen = start(NewTrip.class);
        click(screen, R.id.btn_start_point);
        // Before any fix the start cannot be placed.
        assertEquals(text(R.string.location_was_not_found), ShadowToast.getTextOfLatestToast());

        drive(0, 20, 60);
        click(screen, R.id.btn_start_point);
        drive(80, 120, 135, 80);                      // back at 80 m: already a route point
        GoogleMap map = map(screen);
        // 60 (start), 80, 120, 135: returning to 80 adds no fifth point.
        assertEquals(4, map.polylines.get(0).points.size());

        click(screen, R.id.btn_add_point);            // 20 m from the start: too close for the first stop
        assertEquals(text(R.string.add_start_end_point), ShadowToast.getTextOfLatestToast());
        // The end stays disabled while there is no stop.
        assertFalse(screen.findViewById(R.id.btn_end_point).isEnabled());
        drive(180);
        click(screen, R.id.btn_add_point);            // 120 m: the first stop
        assertTrue(screen.findViewById(R.id.btn_end_point).isEnabled());
        click(screen, R.id.btn_add_point);            // same place: refused
        assertEquals(text(R.string.add_same_point), ShadowToast.getTextOfLatestToast());
        drive(195);
        // Reset so a null latest toast proves the next add raised none.
        ShadowToast.reset();
        click(screen, R.id.btn_add_point);            // 15 m: enough for a later stop
        assertNull(ShadowToast.getTextOfLatestToast());

        click(screen, R.id.btn_end_point);            // 0 m: the end needs more than 100 m
        assertEquals(text(R.string.add_start_end_point), ShadowToast.getTextOfLatestToast());
        // 305 m is 110 m past the stop at 195, over the 100 m the end needs.
        drive(305);
        click(screen, R.id.btn_end_point);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_save_point).getVisibility());

        click(screen, R.id.btn_save_point);
        ((EditText) screen.findViewById(R.id.et_trip_name)).setText("  ");
        click(screen, R.id.btn_save_trip);
        settle();
        assertEquals(text(R.string.please_enter_trip_name), ShadowToast.getTextOfLatestToast());
        assertTrue(backEnd.createdTrips.isEmpty());

        // Back asks before leaving; the positive button finishes the screen.
        screen.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertFalse(screen.isFinishing());
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void polylineRoundTrip() {
        List<LatLng> points = Arrays.asList(new LatLng(38.5, -120.2), new LatLng(40.7, -120.95), new LatLng(43.252, -126.453));
        String encoded = DeviceUtils.encodePolyline(points);
        // The expected encoding of the three points.
        assertEquals("_p~iF~ps|U_ulLnnqC_mqNvxq`@", encoded);
        List<LatLng> decoded = DeviceUtils.decodePolyline(encoded);
        // Decoding returns the same points within 1e-9 degrees, and an empty string decodes to an
        // empty list.
        assertEquals(points.size(), decoded.size());
        for (int i = 0; i < points.size(); i++) {
            assertEquals(points.get(i).latitude, decoded.get(i).latitude, 1e-9);
            assertEquals(points.get(i).longitude, decoded.get(i).longitude, 1e-9);
        }
        assertTrue(DeviceUtils.decodePolyline("").isEmpty());
    }

    @Test
    public void gpsOffAsksToTurnItOn() {
        // With GPS off, opening the screen starts location settings for a result.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        NewTrip screen = start(NewTrip.class);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // Coming back with RESULT_CANCELED shows the gps-off dialog; its negative button finishes
        // the screen.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Dialog gpsOff = ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.gps_is_off), ((TextView) gpsOff.findViewById(android.R.id.message)).getText().toString());
        press(gpsOff, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void fixesWithoutAMapWaitForIt() {
        shadowOf((ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        NewTrip screen = start(NewTrip.class); // no network: the map is not asked for
        drive(0, 20, 60);
        // Fixes that arrive with no map must leave the screen open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void resumedScreenAsksOnceWhenGpsGoesOffAndAnInterruptedPermissionRequestDoesNothing() {
        // Two pause and resume cycles, then GPS turned off must add exactly one dialog, not one
        // per resume.
        ActivityController<NewTrip> screen = Robolectric.buildActivity(NewTrip.class).setup();
        settle();
        screen.pause().resume().pause().resume();
        int shown = ShadowDialog.getShownDialogs().size();
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        settle();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        // An empty permission result, as from an interrupted request, must pass without effect or
        // error.
        screen.get().onRequestPermissionsResult(0, new String[0], new int[0]);
    }
}
