/*
 * Tests the home screen Main against the fake back end: the next-trip panel and map markers,
 * running-trip polling, the day-off pane, the minute check for licence and device state, the
 * buttons and the menu. setUp routes the computation scheduler to ticks, logs in, and gives
 * fixture trips 0 and 1 starts two and five hours out, each one hour long and scheduled today.
 * Tests reshape trips with trip, open the screen with home, which runs only the actions due at the
 * current virtual time, and inspect backEnd.requests through count, methodsSince and last, each
 * holding the backEnd lock while it scans.
 */
package com.welratec.btrackdriver.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welratec.btrackdriver.AppTest;
import com.welratec.btrackdriver.database.DriverDatabaseHelper;
import com.welratec.btrackdriver.extra.PreferenceKeys;
import com.welratec.btrackdriver.extra.VTSApplication;
import com.welratec.btrackdriver.model.TripInfo;
import com.welratec.btrackdriver.service.LocationService;
import com.welratec.btrackdriver.service.UserDataService;
import com.welratec.schoolbusdriver.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 and 6: the home screen (Main) and its menu. Main's minute and 10-second ticks run on {@link #ticks}. */
public class MainTest extends AppTest {

    /**
     * Trip starts are offsets in these units from the current time.
     */
    private static final long MIN = 60_000L, HOUR = 60 * MIN;
    /**
     * Virtual time for Main's minute and 10-second ticks; nothing fires until a test triggers or
     * advances it.
     */
    private final TestScheduler ticks = new TestScheduler();

    @Before
    public void setUp() {
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> ticks);
        loggedIn();
        // Trip 0 two hours out is the next trip; trip 1 five hours out follows it.
        trip(0, 2 * HOUR);
        trip(1, 5 * HOUR);
    }

    @Test
    public void homeShowsNextTripSavesTripsStartsServicesAndDrawsPoints() {
        // Read back from the fixture so the formatted times match the exact start that was stored.
        long start = startOf(0);
        Main main = home();

        assertEquals(View.VISIBLE, main.findViewById(R.id.panel_trip_detail).getVisibility());
        assertEquals("Morning pickup", text(main, R.id.tv_trip_name));
        SimpleDateFormat clock = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        assertEquals(clock.format(start), text(main, R.id.tv_departure));
        assertEquals(clock.format(start + HOUR), text(main, R.id.tv_arrival));
        // The duration is the hour trip() puts between start and end.
        assertEquals("60 min", text(main, R.id.tv_duration));
        assertEquals("4", text(main, R.id.tv_total_students));
        assertEquals("GJ01AB1234", text(main, R.id.tv_bus_no));
        assertEquals("P", ((TextDrawable) ((android.widget.ImageView) main.findViewById(R.id.iv_trip_type)).getDrawable()).text);
        // Start is two hours out less the moments since setUp, e.g. 1 h 59 min 59.9 s; with
        // seconds dropped this reads 1 hr 59 min.
        assertEquals("Trip starts in 1 hr 59 min", text(main, R.id.tv_trip_stats_message));

        List<Integer> saved = new ArrayList<>();
        for (TripInfo.TripDetail trip : DriverDatabaseHelper.getInstance(app).getAllTrips()) {
            saved.add(trip.getTripDefinitionId());
        }
        // Both trips, definition ids 101 and 102, were saved to the local database.
        assertTrue(saved.contains(101) && saved.contains(102));
        // Started services come out in order: UserDataService, then LocationService.
        assertEquals(UserDataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        GoogleMap map = map(main);
        // Four markers: start, two upcoming stops and the end, in that order.
        assertEquals(Arrays.asList("ic_start_flag_small", "ic_upcoming_flag", "ic_upcoming_flag", "ic_end_flag_small"), flags(map));
        // Marker 1, the first upcoming stop, sits at the fixture point.
        assertEquals(new LatLng(23.0260, 72.5580), map.markers.get(1).getPosition());
        assertEquals(2, map.cameraUpdates.size());
        assertEquals(50, map.paddingTop);

        int fetches = count("getDriverNextTrip");
        // A pull to refresh fetches the next trip exactly once more.
        main.onRefresh();
        settle();
        assertEquals(fetches + 1, count("getDriverNextTrip"));

        // The first back press only warns with a toast; the second finishes Main.
        main.onBackPressed();
        assertEquals(main.getString(R.string.back_again_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void runningTripPollingMarksVisitedPointsAndFetchesNextTripWhenItEnds() {
        // Trip 0 began 10 minutes ago, so it is running when Main opens.
        trip(0, -10 * MIN);
        fixAt(23.0261, 72.5581); // at the second point, Law Garden
        Main main = home();

        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_running).getVisibility());
        // The running-trip poll sends the actual trip id, the last fix and the trip's end point as
        // "lat,lng".
        Map<String, String> poll = last("getRunningTripInfoDriver");
        assertEquals("5101", poll.get("ActualTripId"));
        assertEquals("23.0261,72.5581", poll.get("CurrentLatLong"));
        assertEquals("23.049,72.566", poll.get("EndPointLatLong"));
        // Only the point at the fix switches to the visited flag.
        assertEquals(Arrays.asList("ic_start_flag_small", "ic_visited_flag", "ic_upcoming_flag", "ic_end_flag_small"), flags(map(main)));

        // Start 70 minutes ago plus one hour puts the end 10 minutes ago.
        trip(0, -70 * MIN); // ended ten minutes ago
        int seen = backEnd.requests.size();
        // One 10 s tick: the poll finds the trip over, then the next trip and its points are
        // fetched, in that order.
        ticks.advanceTimeBy(10, TimeUnit.SECONDS);
        settle();
        assertEquals(Arrays.asList("getRunningTripInfoDriver", "getDriverNextTrip", "getTripStudentPointDetailDriver"),
                methodsSince(seen).subList(0, 3));
        // The ending poll still carries the finished trip's id.
        assertEquals("5101", backEnd.requests.get(seen).get("ActualTripId"));
        assertEquals(View.GONE, main.findViewById(R.id.tv_running).getVisibility());
        assertEquals("Afternoon drop", text(main, R.id.tv_trip_name));
        // The points now fetched are for trip 102, the afternoon drop.
        assertEquals("102", last("getTripStudentPointDetailDriver").get("TripId"));
    }

    @Test
    public void dayOffShowsNoDataPane() {
        long tomorrow = System.currentTimeMillis() + 24 * HOUR;
        // Both trips are scheduled only on tomorrow's weekday, so today has none and only
        // getDriverNextTrip is requested.
        trip(0, 24 * HOUR, dayOf(tomorrow));
        trip(1, 27 * HOUR, dayOf(tomorrow));
        int seen = backEnd.requests.size();
        Main main = home();

        assertEquals(View.VISIBLE, main.findViewById(R.id.pane_no_data).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.panel_trip_detail).getVisibility());
        assertEquals(Arrays.asList("getDriverNextTrip"), methodsSince(seen));
    }

    @Test
    public void minuteCheckShowsLicenceDialogAndLogsOutInactiveDevice() {
        // With the licence flag off, the first minute check shows the licence-expired alert;
        // confirming it finishes Main.
        prefs().putBoolean("isLicence", false);
        Main main = home();
        assertEquals(main.getString(R.string.licence_expired), shadowOf(alert()).getTitle().toString());
        yes();
        assertTrue(main.isFinishing());

        prefs().putBoolean("isLicence", true);
        // With the device inactive, the minute check logs out and opens Login.
        prefs().putBoolean("isDeviceActive", false);
        // Cleared so nextScreen sees only what this check starts.
        shadowOf(app).clearNextStartedActivities();
        main = home();
        assertEquals(Login.class, nextScreen());
        assertTrue(main.isFinishing());
        assertFalse(prefs().getBoolean(PreferenceKeys.PREF_IS_LOGIN));
    }

    @Test
    public void createTripOnlyMoreThanThirtyMinutesBeforeTheNextTrip() {
        // 29 minutes before the next trip is inside the 30-minute limit, so the create button
        // shows an alert instead of opening NewTrip.
        trip(0, 29 * MIN);
        Main main = home();
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(R.id.fab_create_trip).performClick();
        assertEquals(null, nextScreen());
        assertEquals(main.getString(R.string.trip_creation_not_allowed), shadowOf(alert()).getTitle().toString());
    }

    @Test
    public void buttonsOpenNewTripTimetableAndTripPoints() {
        Main main = home();
        shadowOf(app).clearNextStartedActivities();
        click(main, R.id.fab_create_trip);
        assertEquals(NewTrip.class, nextScreen());
        click(main, R.id.fab_time_table);
        assertEquals(TripTimetable.class, nextScreen());

        click(main, R.id.iv_trip_preview);
        Intent points = shadowOf(app).getNextStartedActivity();
        assertEquals(TripPointNavigation.class.getName(), points.getComponent().getClassName());
        // Trip preview passes the whole trip, its id and its type.
        assertEquals(101, ((TripInfo.TripDetail) points.getSerializableExtra("tripData")).getTripDefinitionId());
        assertEquals(101, points.getIntExtra("tripId", 0));
        assertEquals("Pickup", points.getStringExtra("tripType"));
        GoogleMap map = map(main);
        // A tap anywhere on the map and a tap on a stop marker both open TripPointNavigation.
        map.onMapClickListener.onMapClick(new LatLng(23.03, 72.56));
        assertEquals(TripPointNavigation.class, nextScreen());
        map.onMarkerClickListener.onMarkerClick(map.markers.get(2));
        assertEquals(TripPointNavigation.class, nextScreen());
    }

    @Test
    public void menuChangesLanguageChangesSchoolAndLogsOut() {
        Main main = home();
        shadowOf(app).clearNextStartedActivities();
        menu(main, R.id.change_language);
        ((RadioButton) alert().findViewById(R.id.rb_hindi)).setChecked(true);
        yes();
        // The choice is saved and applied to the running screen, which restarts as a new Main.
        assertEquals("hi", prefs().getString("userLanguage"));
        assertEquals("hi", main.getResources().getConfiguration().locale.getLanguage());
        assertTrue(main.isFinishing());
        assertEquals(Main.class, nextScreen());
        // A fresh application attached to the same base context must also come up in Hindi, so the
        // choice survives an app restart.
        VTSApplication nextStart = new VTSApplication();
        ReflectionHelpers.callInstanceMethod(nextStart, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, app.getBaseContext()));
        assertEquals("hi", nextStart.getResources().getConfiguration().getLocales().get(0).getLanguage());

        main = home();
        shadowOf(app).clearNextStartedActivities();
        menu(main, R.id.change_server);
        yes();
        // Changing school first logs out on the server with Logout=true, then clears both
        // activation and login.
        assertEquals("true", last("doDriverLogin").get("Logout"));
        assertEquals(StartUpPage.class, nextScreen());
        assertFalse(prefs().getBoolean(PreferenceKeys.PREF_IS_USER_ACTIVATED));
        assertFalse(prefs().getBoolean(PreferenceKeys.PREF_IS_LOGIN));
        assertTrue(main.isFinishing());

        loggedIn();
        main = home();
        shadowOf(app).clearNextStartedActivities();
        int logins = count("doDriverLogin");
        // Logout sends one more doDriverLogin, clears login and keeps activation.
        menu(main, R.id.logout);
        yes();
        assertEquals(logins + 1, count("doDriverLogin"));
        assertEquals(Login.class, nextScreen());
        assertFalse(prefs().getBoolean(PreferenceKeys.PREF_IS_LOGIN));
        assertTrue(prefs().getBoolean(PreferenceKeys.PREF_IS_USER_ACTIVATED));
        assertTrue(main.isFinishing());
    }

    @Test
    public void formatDurationDropsSecondsAndNamesDaysHoursMinutes() {
        Main main = new Main();
        // Zero gives an empty string, while 59,999 ms gives 0 min since seconds are dropped.
        assertEquals("", main.formatDuration(0));
        assertEquals("0 min", main.formatDuration(59_999));
        assertEquals("1 hr 1 min", main.formatDuration(HOUR + MIN + 59_000));
        // 90,061,000 ms is 86,400 + 3,600 + 60 + 1 seconds, so 1 day 1 hr 1 min with the second
        // dropped.
        assertEquals("1 day 1 hr 1 min", main.formatDuration(90_061_000));
    }

    // --- helpers

    /** Starts Main as Android does, then lets its first minute tick run. */
    private Main home() {
        // triggerActions runs only work due at the current virtual time, so the first minute tick
        // fires without advancing the clock.
        Main main = start(Main.class);
        ticks.triggerActions();
        settle();
        return main;
    }

    /** Trip i starts startFromNow from now and runs an hour, scheduled today and on the day it starts. */
    private void trip(int i, long startFromNow) {
        // Today plus the start's own weekday, which differ when the start falls past midnight.
        trip(i, startFromNow, today(), dayOf(System.currentTimeMillis() + startFromNow));
    }

    /** Trip i starts startFromNow from now, runs an hour and is scheduled on the given days. */
    private void trip(int i, long startFromNow, int... days) {
        long start = System.currentTimeMillis() + startFromNow;
        JsonObject trip = backEnd.data.getAsJsonArray("trips").get(i).getAsJsonObject();
        trip.addProperty("start", start);
        trip.addProperty("end", start + HOUR);
        // Weekday numbers as Calendar.DAY_OF_WEEK gives them, 1 for Sunday to 7 for Saturday.
        JsonArray scheduleDays = new JsonArray();
        for (int day : days) {
            scheduleDays.add(day);
        }
        trip.add("schedule_days", scheduleDays);
    }

    private long startOf(int i) {
        return backEnd.data.getAsJsonArray("trips").get(i).getAsJsonObject().get("start").getAsLong();
    }

    private static int today() {
        return dayOf(System.currentTimeMillis());
    }

    private static int dayOf(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /** A GPS fix that LocationService takes up when it starts, as its last location. */
    private void fixAt(double latitude, double longitude) {
        // The fix is fed before the service starts so the service picks it up as its last
        // location.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        feedFix(fix);
        startLocationService();
        settle();
    }

    private static GoogleMap map(Main main) {
        // The map held by the fragment; its lists record the markers, camera updates and listeners
        // Main set.
        return ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map_container)).map;
    }

    /** The flag drawable each marker was drawn from. */
    private static List<String> flags(GoogleMap map) {
        List<String> flags = new ArrayList<>();
        for (Marker marker : map.markers) {
            // The bitmap's description ends with the drawable path; the text after the last '/' is
            // the drawable name.
            String description = shadowOf(marker.icon.bitmap).getDescription();
            flags.add(description.substring(description.lastIndexOf('/') + 1).trim());
        }
        return flags;
    }

    private static String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void click(Main main, int id) {
        main.findViewById(id).performClick();
        settle(); // the click debouncer re-arms on the main looper
    }

    private void menu(Main main, int itemId) {
        // Opens the popup menu, then clicks the item with the given id; an id not in the menu
        // clicks nothing.
        main.findViewById(R.id.ic_menu).performClick();
        ListView items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, 0);
            }
        }
        settle();
    }

    /** The alert shown last (the progress overlay is a dialog too). */
    private static AlertDialog alert() {
        // Scans newest first and skips non-alert dialogs such as the progress overlay; null when
        // no alert was shown.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    private static void yes() {
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private int count(String method) {
        // Holds the backEnd lock while iterating, so additions made under the same lock cannot
        // interleave with the scan.
        synchronized (backEnd) {
            int n = 0;
            for (Map<String, String> request : backEnd.requests) {
                n += method.equals(request.get("method")) ? 1 : 0;
            }
            return n;
        }
    }

    private List<String> methodsSince(int index) {
        synchronized (backEnd) {
            List<String> methods = new ArrayList<>();
            // Requests from position index onward, i.e. those made since a test recorded the size.
            for (Map<String, String> request : backEnd.requests.subList(index, backEnd.requests.size())) {
                methods.add(request.get("method"));
            }
            return methods;
        }
    }

    private Map<String, String> last(String method) {
        synchronized (backEnd) {
            // Newest first, so the latest matching request wins; null when the method was never
            // called.
            for (int i = backEnd.requests.size() - 1; i >= 0; i--) {
                if (method.equals(backEnd.requests.get(i).get("method"))) {
                    return backEnd.requests.get(i);
                }
            }
            return null;
        }
    }
}
