package com.welratec.btrackdriver.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.squareup.picasso.PicassoProvider;
import com.welratec.btrackdriver.AppTest;
import com.welratec.btrackdriver.service.LocationService;
import com.welratec.btrackdriver.widget.MySupportMapFragment;
import com.welratec.schoolbusdriver.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 9: the trip points screen, opened from Main's trip preview while the morning pickup (start,
 * Law Garden, Navrangpura, end) runs. The screens' timers run on a test clock (ticks).
 */
public class TripPointNavigationTest extends AppTest {

    private static final double[] START = {23.0120, 72.5620}, LAW_GARDEN = {23.0260, 72.5580}, END = {23.0490, 72.5660};

    /** Each test drives its own run of the trip (the stand-in keeps the positions reported per run). */
    private static int run = 5101;
    private final TestScheduler ticks = new TestScheduler();
    private ActivityController<TripPointNavigation> navigation;
    private TripPointNavigation nav;
    private GoogleMap map;
    /** Requests sent before the screen opened (Main's). */
    private int mainRequests;

    @Before
    public void useTestClock() {
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> ticks);
    }

    @After
    public void resetClock() {
        settle();
    }

    @Test
    public void mainsPreviewShowsTripPointsOnMapAndListWithStopStatusesAndStudents() {
        open(LAW_GARDEN);
        assertTrue(sent("getDriverNextTrip") && sent("getTripStudentPointDetailDriver") && sent("getRunningTripInfoDriver"));
        // Map: bus at the fix with its bearing, then start, two stops and end, each in a 100 m circle, camera fit.
        assertEquals(5, map.markers.size());
        assertEquals(45f, map.markers.get(0).rotation, 0f);
        assertEquals("[start, Law Garden, Navrangpura, end]", titles(map.markers.subList(1, 5)));
        assertEquals(4, map.circles.size());
        assertEquals(100.0, map.circles.get(0).radius, 0);
        assertTrue(fitsRoute(0));
        assertEquals("4", text(nav.findViewById(R.id.bottom_sheet), R.id.tv_total_students));
        assertTrue(nav.findViewById(R.id.tv_map_navigation).isEnabled());
        // The list: start flag, stops 1 and 2, end flag; expanding the sheet fetches the stop statuses.
        click(nav.findViewById(R.id.panel_trip_points));
        settle();
        assertTrue(sent("getActualTripPointStatus"));
        View lawGarden = rows().get(1);
        assertEquals("1", text(lawGarden, R.id.tv_point_no));
        ((RecyclerView) nav.findViewById(R.id.rv_trip_point)).getAdapter().notifyItemChanged(1); // bound again, as on a scroll
        assertEquals("1", text(rows().get(1), R.id.tv_point_no));
        assertEquals("Law Garden (Pickup)", text(lawGarden, R.id.tv_point_name));
        assertEquals("Visited", text(lawGarden, R.id.tv_point_status));
        assertEquals("2", text(lawGarden, R.id.tv_total_students));
        assertEquals("Upcoming", text(rows().get(2), R.id.tv_point_status));
        // A point's students; the edit icon of the visited point opens its attendance.
        click(lawGarden);
        settle();
        Dialog students = ShadowDialog.getLatestDialog();
        assertTrue(students.isShowing());
        RecyclerView list = students.findViewById(R.id.rv_student_list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Asha Patel", text(list.getChildAt(0), R.id.tv_studentname));
        assertEquals(app.getString(R.string.absent), text(list.getChildAt(0), R.id.tv_attendance));
        click(students.findViewById(R.id.iv_edit));
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(StudentAttendance.class.getName(), edit.getComponent().getClassName());
        Bundle extras = edit.getExtras();
        assertEquals("2 " + run + " true Law Garden Pickup", extras.getInt("point_id") + " " + extras.getInt("tripId") + " "
                + extras.getBoolean("isEdit") + " " + extras.getString("pointName") + " " + extras.getString("tripType"));
    }

    @Test
    public void navigationGoesFromTheFixThroughUnvisitedStopsToTheLastPoint() {
        open(START);
        mapsAppInstalled();
        assertEquals("origin=23.012,72.562&destination=23.049,72.566&waypoints=23.026,72.558|23.037,72.561|", navigate());
        // Law Garden is passed: the next poll marks it visited and the route drops it.
        drive(LAW_GARDEN);
        assertEquals(LAW_GARDEN[0], map.markers.get(0).position.latitude, 0);
        assertEquals("origin=23.026,72.558&destination=23.049,72.566&waypoints=23.037,72.561|", navigate());
        // The last point stays the destination even when visited.
        drive(END);
        assertEquals("origin=23.049,72.566&destination=23.049,72.566&waypoints=23.037,72.561|", navigate());
    }

    @Test
    public void markerAndArrowsStepThroughPointsAndBackClosesDialogCardThenSheet() {
        open(LAW_GARDEN);
        map.onMarkerClickListener.onMarkerClick(map.markers.get(2));
        View card = nav.findViewById(R.id.panel_trip_detail);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Law Garden", text(card, R.id.tv_point_name));
        click(nav.findViewById(R.id.iv_right));
        assertEquals("Navrangpura", text(card, R.id.tv_point_name));
        click(nav.findViewById(R.id.iv_left));
        click(nav.findViewById(R.id.iv_left));
        assertEquals("start", text(card, R.id.tv_point_name));
        nav.onBackPressed();
        settle();
        assertEquals(View.GONE, card.getVisibility());
        // Sheet expanded with an upcoming point's students open (no edit icon): back closes the
        // dialog, then the sheet, then the screen.
        click(nav.findViewById(R.id.panel_trip_points));
        settle();
        click(rows().get(2));
        settle();
        Dialog students = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, students.findViewById(R.id.iv_edit).getVisibility());
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(nav.findViewById(R.id.bottom_sheet));
        nav.onBackPressed();
        assertFalse(students.isShowing());
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        nav.onBackPressed();
        settle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        assertFalse(nav.isFinishing());
        nav.onBackPressed();
        assertTrue(nav.isFinishing());
    }

    @Test
    public void mapTouchStopsTheCameraFitUntilResetAndTheEndedTripClosesTheScreen() {
        open(LAW_GARDEN);
        dragMap();
        int cameraMoves = map.cameraUpdates.size();
        tick();
        assertFalse(fitsRoute(cameraMoves));
        View reset = nav.findViewById(R.id.ib_reset);
        assertEquals(View.VISIBLE, reset.getVisibility());
        click(reset);
        assertTrue(fitsRoute(cameraMoves));
        // The trip ends: the next poll says so.
        trip(0).addProperty("end", System.currentTimeMillis() - 1000);
        tick();
        assertEquals(app.getString(R.string.trip_over_message), ShadowToast.getTextOfLatestToast());
        assertTrue(nav.isFinishing());
    }

    @Test
    public void resetBeforeTheRouteIsDrawnAndAnInterruptedPermissionRequestDoNothing() {
        launch(LAW_GARDEN);
        dragMap();
        click(nav.findViewById(R.id.ib_reset));
        nav.onRequestPermissionsResult(0, new String[0], new int[0]);
        ticks.triggerActions();
        settle();
        assertEquals(5, map.markers.size());
    }

    @Test
    public void resumedScreenAsksOnceWhenGpsGoesOffAndClosingCancelsEveryRequest() {
        open(LAW_GARDEN);
        navigation.pause().resume().pause().resume();
        int shown = ShadowDialog.getShownDialogs().size();
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        settle();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());

        // Two polls wait for their replies while the screen closes.
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        List<Throwable> errors = replyErrors();
        ticks.advanceTimeBy(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        navigation.pause().stop().destroy();
        io.triggerActions();
        settle();
        assertEquals("[]", errors.toString());
    }

    /**
     * A driver logged in, with the morning pickup running and the bus at the given place (a GPS fix
     * that LocationService takes); Main's trip preview opens the screen.
     */
    private void open(double[] place) {
        launch(place);
        ticks.triggerActions();
        settle();
    }

    /** The screen opened as open() does, before its timers first tick. */
    private void launch(double[] place) {
        loggedIn();
        long now = System.currentTimeMillis();
        trip(0).addProperty("actual_trip_id", ++run);
        trip(0).addProperty("start", now - 600000);
        trip(0).addProperty("end", now + 3000000);
        trip(1).addProperty("start", now + 7200000);
        trip(1).addProperty("end", now + 9000000);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        Robolectric.setupContentProvider(PicassoProvider.class);
        gpsFix(place);
        startLocationService();
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        ticks.triggerActions();
        settle();
        click(main.get().findViewById(R.id.iv_trip_preview));
        main.pause();
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(TripPointNavigation.class.getName())) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        mainRequests = backEnd.requests.size();
        navigation = Robolectric.buildActivity(TripPointNavigation.class, intent).setup();
        nav = navigation.get();
        shadowOf(Looper.getMainLooper()).idle();
        map = ((MySupportMapFragment) nav.getSupportFragmentManager().findFragmentById(R.id.map_container)).map;
    }

    private JsonObject trip(int index) {
        return backEnd.data.getAsJsonArray("trips").get(index).getAsJsonObject();
    }

    private void gpsFix(double[] place) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(place[0]);
        fix.setLongitude(place[1]);
        fix.setAccuracy(5);
        fix.setBearing(45);
        fix.setTime(System.currentTimeMillis());
        feedFix(fix);
    }

    /** The bus reaches a place; then the 10-second poll. */
    private void drive(double[] place) {
        gpsFix(place);
        settle();
        tick();
    }

    private void tick() {
        ticks.advanceTimeBy(10, TimeUnit.SECONDS);
        settle();
    }

    /** What the host would have: the maps app, handling https links. */
    private void mapsAppInstalled() {
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the sheet's navigation button; returns origin, destination and waypoints of the maps intent. */
    private String navigate() {
        click(nav.findViewById(R.id.tv_map_navigation));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", intent.getPackage());
        String url = intent.getData().toString();
        return url.substring(url.indexOf("origin="), url.indexOf("&travelmode"));
    }

    /** The driver's finger moves the map. */
    private void dragMap() {
        MySupportMapFragment fragment = (MySupportMapFragment) nav.getSupportFragmentManager().findFragmentById(R.id.map_container);
        fragment.container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        map.onCameraMoveStartedListener.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
    }

    /** A tap; the looper then runs what the tap posted (butterknife takes no tap until then). */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean sent(String method) {
        for (Map<String, String> request : backEnd.requests.subList(mainRequests, backEnd.requests.size())) {
            if (method.equals(request.get("method"))) {
                return true;
            }
        }
        return false;
    }

    private List<View> rows() {
        RecyclerView list = nav.findViewById(R.id.rv_trip_point);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Whether a camera update from the given one on fits the route's bounds. */
    private boolean fitsRoute(int from) {
        for (int i = from; i < map.cameraUpdates.size(); i++) {
            if (map.cameraUpdates.get(i).bounds != null) {
                return true;
            }
        }
        return false;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String titles(List<Marker> markers) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : markers) {
            titles.add(marker.getTitle());
        }
        return titles.toString();
    }
}
