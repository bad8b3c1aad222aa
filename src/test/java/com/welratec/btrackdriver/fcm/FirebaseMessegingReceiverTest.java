/*
 * Drives FirebaseMessegingReceiver with three kinds of push message and checks what each one
 * leaves behind: the notification it posts, where tapping it leads, the last request the back end
 * recorded, the stored preferences, and any screen or service it starts or stops. Each message is
 * built by push as a MESSAGING_EVENT intent whose extras are the data pairs. The service is then
 * created and started, and settle lets background replies reach the main looper. Tests first store
 * login state with loggedIn or activated from AppTest, because the handling of a message differs
 * between those two states.
 */
package com.welratec.btrackdriver.fcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.welratec.btrackdriver.AppTest;
import com.welratec.btrackdriver.database.DriverDatabaseHelper;
import com.welratec.btrackdriver.extra.PreferenceKeys;
import com.welratec.btrackdriver.service.LocationService;
import com.welratec.btrackdriver.service.UserDataService;
import com.welratec.btrackdriver.ui.activity.Login;
import com.welratec.btrackdriver.ui.activity.Main;
import com.welratec.btrackdriver.ui.activity.StudentAttendance;
import com.welratec.btrackdriver.ui.activity.TripTimetable;
import com.welratec.schoolbusdriver.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirebaseMessegingReceiverTest extends AppTest {

    /** Delivers a push message as Firebase would: a MESSAGING_EVENT start intent with the data as extras. */
    private void push(String... keyValues) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Arguments come in key, value pairs. An odd count makes keyValues[i + 1] throw
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        }
        // Creating the service and calling startCommand delivers the intent as the system would.
        // The following settle then gives any back-end reply time to arrive on the main looper
        // before the test asserts.
        Robolectric.buildService(FirebaseMessegingReceiver.class, intent).create().startCommand(0, 1);
        settle();
    }

    /** The one notification posted, checked for its channel and its lay_notify_view content. */
    private Notification notification(String title, String body) {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification must be posted. The attendance test calls this after pushing
        // twice, so only one of those pushes may leave a notification.
        assertEquals(1, all.size());
        assertEquals("channelId_01", all.get(0).getChannelId());
        assertEquals(R.layout.lay_notify_view, all.get(0).contentView.getLayoutId());
        // apply inflates the RemoteViews into a real view tree against the app context, so the
        // title and message text views can be read back.
        View content = all.get(0).contentView.apply(app, null);
        assertEquals(title, ((TextView) content.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(body, ((TextView) content.findViewById(R.id.tv_msg)).getText().toString());
        return all.get(0);
    }

    private Class<?> tapTarget(Notification notification) throws ClassNotFoundException {
        // The content intent's saved Intent names the activity a tap would open. Its class name is
        // resolved to a Class so it can be compared directly.
        return Class.forName(shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    private Map<String, String> lastRequest() {
        // requests holds one map per request received, in arrival order, with the called method
        // under "method". An empty list would throw here, so at least one request must have
        // reached the back end.
        return backEnd.requests.get(backEnd.requests.size() - 1);
    }

    @Test
    public void activeMessageStoresVehicleAndRefreshesDevice() throws Exception {
        loggedIn();
        // The stored vehicle 20 differs from the pushed VEHICLE_ID 21, so the later check for 21
        // shows the message replaced it.
        prefs().putInt("vehicleId", 20);
        // The first vehicle gets a new IMEI, so the getNewImeiNumber reply carries a value
        // different from the one loggedIn stored.
        JsonObject vehicle = backEnd.data.getAsJsonArray("vehicles").get(0).getAsJsonObject();
        vehicle.addProperty("DEVICE_IMEI_NO", "358240052222220");
        try {
            push("title", "Vehicle changed", "body", "Bus GJ01AB1234", "is_active", "true", "VEHICLE_ID", "21");
        } finally {
            // backEnd is static and shared by every test in the class, so the original IMEI is put
            // back even when push throws.
            vehicle.addProperty("DEVICE_IMEI_NO", "358240051111110");
        }
        assertEquals(Main.class, tapTarget(notification("Vehicle changed", "Bus GJ01AB1234")));
        // The refresh must ask about vehicle 21 from the message, not the stored 20.
        assertEquals("getNewImeiNumber", lastRequest().get("method"));
        assertEquals("21", lastRequest().get("VehicleId"));
        assertEquals("358240052222220", prefs().getString("deviceImeiNo"));
        assertEquals(21, prefs().getInt("vehicleId"));
        assertTrue(prefs().getBoolean(PreferenceKeys.PREF_IS_LOGIN));
    }

    @Test
    public void inactiveMessageLogsOutAndSendsOpenScreensToLogin() throws Exception {
        loggedIn();
        // Tracking on and a non-default language are stored, so the logout can be seen to reset
        // them to false and "en".
        prefs().putBoolean("isTracking", true);
        prefs().putString("userLanguage", "hi");
        // Reading the trips creates driverDB.DB on disk, so the logout's deletion of the database
        // can be checked.
        new DriverDatabaseHelper(app).getAllTrips();
        assertTrue(app.getDatabasePath("driverDB.DB").exists());
        // A screen is opened and the started-activity queue is cleared, so the only activity left
        // to find afterwards is the one the logout opens.
        Activity open = start(TripTimetable.class);
        shadowOf(app).clearNextStartedActivities();

        push("title", "Account", "body", "Your account is inactive", "is_active", "false");

        Notification notification = notification("Account", "Your account is inactive");
        assertEquals(Login.class, tapTarget(notification));
        assertTrue(shadowOf(notification.contentIntent).getSavedIntent().getBooleanExtra("openFromNotificationBar", false));
        // The logout is reported to the server as doDriverLogin with Logout set to true.
        assertEquals("doDriverLogin", lastRequest().get("method"));
        assertEquals("true", lastRequest().get("Logout"));
        assertFalse(prefs().getBoolean(PreferenceKeys.PREF_IS_LOGIN));
        assertFalse(prefs().getBoolean(PreferenceKeys.PREF_LOGIN_VISITED));
        assertFalse(prefs().getBoolean("isTracking"));
        assertEquals("", prefs().getString("mobileno"));
        assertEquals("", prefs().getString("password"));
        assertEquals("en", prefs().getString("userLanguage"));
        // getNextStoppedService pops in stop order, so LocationService must be stopped before
        // UserDataService.
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(UserDataService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(app.getDatabasePath("driverDB.DB").exists());
        // The screen that was open is finished, and Login is opened in its place.
        assertTrue(open.isFinishing());
        assertEquals(Login.class, nextScreen());
    }

    @Test
    public void attendanceMessageOpensAttendanceOfThePoint() {
        // This same message is pushed twice, first with only activation stored and then logged in.
        String[] message = {"is_attendance", "true", "title", "Law Garden", "body", "Take attendance",
                "point_id", "2", "actual_trip_id", "5101", "trip_type", "Pickup"};
        activated();
        push(message);
        // Activated but not logged in: the message opens no screen.
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        loggedIn();
        push(message);
        notification("Law Garden", "Take attendance");
        // point_id "2" and actual_trip_id "5101" arrive as strings and must come out as int extras
        // point_id and tripId. The title and trip_type become pointName and tripType.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(StudentAttendance.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("point_id", 0));
        assertEquals(5101, opened.getIntExtra("tripId", 0));
        assertEquals("Law Garden", opened.getStringExtra("pointName"));
        assertEquals("Pickup", opened.getStringExtra("tripType"));
        // The Picasso content provider is set up before StudentAttendance starts under
        // Robolectric.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        start(StudentAttendance.class, opened);
        // Starting the screen with the notification's intent must request the students for trip
        // 5101 at point 2.
        assertEquals("getStudentsOnPoint", lastRequest().get("method"));
        assertEquals("5101", lastRequest().get("TripId"));
        assertEquals("2", lastRequest().get("PointId"));
    }
}
