/*
 * Drives UserDataService under Robolectric with a virtual clock to check when it marks a trip as
 * tracked, which end time it stores, and that its 30-minute repeating alarm is set on start and
 * cleared on a logged-out destroy. Each test seeds today's trips with storeTrips, which writes
 * them into the back end data and saves them through DeviceUtils.saveTrips, then starts the
 * service and advances time with tick. setUp points the computation scheduler at the test clock
 * and the io scheduler at trampoline, so interval work waits for tick while io work finishes
 * inline. tearDown puts back the trip list copied in setUp, because storeTrips replaces the list
 * in the shared back end data.
 */
package com.welratec.btrackdriver.service;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welratec.btrackdriver.AppTest;
import com.welratec.btrackdriver.database.DriverDatabaseHelper;
import com.welratec.btrackdriver.extra.PreferenceKeys;
import com.welratec.btrackdriver.extra.util.DeviceUtils;
import com.welratec.btrackdriver.network.ApiClient;
import com.welratec.btrackdriver.network.ApiService;
import com.welratec.btrackdriver.receiver.UserDataAlarmBroadCastReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: UserDataService's trip-window tracking and its 30-minute alarm. */
public class UserDataServiceTest extends AppTest {

    /**
     * One minute in milliseconds; every trip start, end and expected end time is a multiple of it
     * added to now.
     */
    private static final long MIN = 60_000L;
    /**
     * Returned for the computation scheduler in setUp, so the service's 5 s interval emits only
     * when tick advances this clock.
     */
    private final TestScheduler clock = new TestScheduler();
    /**
     * Read once per test, so offsets such as now + 20 * MIN stay comparable across every
     * storeTrips call and assertion in that test.
     */
    private final long now = System.currentTimeMillis();
    private JsonArray trips;
    private ServiceController<UserDataService> controller;

    @Before
    public void setUp() throws Exception {
        // Sets DriverDatabaseHelper's static instance back to null before each test, so a helper
        // created in an earlier test is not carried over.
        LocationServiceTest.setStatic(DriverDatabaseHelper.class, "instance", null);
        // Deep copy of the fixture trips: storeTrips edits copies of it, and tearDown puts it
        // back.
        trips = backEnd.data.getAsJsonArray("trips").deepCopy();
        // The 5 s interval runs on the computation scheduler: the test moves its clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        // Trampoline runs io-scheduled work on the calling thread, so it has finished by the next
        // statement.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        loggedIn();
    }

    @After
    public void tearDown() {
        backEnd.data.add("trips", trips);
    }

    @Test
    public void tracksTheTripStartingNowAndSetsTheAlarm() {
        // Started 10 minutes ago and ending in 20, so now lies inside the trip's window.
        storeTrips(now - 10 * MIN, now + 20 * MIN, null);
        UserDataService service = startService();
        // The service must be in the foreground straight after it starts.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The next alarm repeats every 30 minutes and its pending intent targets
        // UserDataAlarmBroadCastReceiver.
        assertEquals(30 * MIN, alarm.interval);
        assertEquals(UserDataAlarmBroadCastReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Tracking is set only after one 5 s tick; with no drop run the stored end is the trip's
        // own end.
        tick();
        assertTrue(prefs().getBoolean("isTracking"));
        assertEquals(now + 20 * MIN, prefs().getLong("currentTripEndTime"));

        // Logged out first, so destroy is a final stop and must cancel the alarm.
        prefs().putBoolean(PreferenceKeys.PREF_IS_LOGIN, false);
        controller.destroy();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void windowIsThirtyMinutesAroundTheStartJoinsADropWithinTwoHoursAndEndsTwoHoursLater() {
        long end = now + 20 * MIN;
        // Starting 40 minutes out puts the window's opening (start minus 30) at now + 10, still
        // ahead, so the first tick leaves tracking off.
        storeTrips(now + 40 * MIN, end, null);
        startService();
        tick();
        assertFalse(prefs().getBoolean("isTracking"));

        // The drop run starts 90 minutes after the end: the window runs to its end.
        storeTrips(now - 10 * MIN, end, end + 90 * MIN);
        // Inside the window but with the device inactive, tracking stays off.
        prefs().putBoolean("isDeviceActive", false);
        tick();
        assertFalse(prefs().getBoolean("isTracking"));
        prefs().putBoolean("isDeviceActive", true);
        tick();
        assertTrue(prefs().getBoolean("isTracking"));
        // The drop run starts 90 minutes after the end, within two hours, so it joins: the window
        // runs to drop_end = end + 90 + 60 = end + 150, then two hours beyond.
        assertEquals(end + 150 * MIN, prefs().getLong("currentTripEndTime"));

        // 150 minutes later: not joined.
        prefs().putBoolean("isTracking", false);
        // 150 minutes after the end is over two hours, so the drop run does not join and the
        // stored end falls back to end.
        storeTrips(now - 10 * MIN, end, end + 150 * MIN);
        tick();
        assertEquals(end, prefs().getLong("currentTripEndTime"));
        tick();
        assertTrue(prefs().getBoolean("isTracking"));

        // Recreated after a window that ended two hours and a minute ago: tracking stops.
        prefs().putLong("currentTripEndTime", now - 121 * MIN);
        // A second start command with start id 2 stands for the service being recreated.
        controller.startCommand(0, 2);
        tick();
        assertFalse(prefs().getBoolean("isTracking"));
    }

    @Test
    public void destroyedWhileLoggedInStartsAgainAndLeavesNoTimerBehind() {
        // Same running trip as the first test, but the service is destroyed while still logged in.
        storeTrips(now - 10 * MIN, now + 20 * MIN, null);
        startService();
        controller.destroy();
        // Destroy while logged in must queue a fresh start of UserDataService.
        assertEquals(UserDataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        tick();
        // The destroyed instance's interval no longer runs, so a tick after destroy leaves
        // tracking unset.
        assertFalse(prefs().getBoolean("isTracking"));
    }

    private UserDataService startService() {
        // create then startCommand with flags 0 and start id 1; the controller is kept so tests
        // can destroy or restart this same instance.
        controller = Robolectric.buildService(UserDataService.class).create().startCommand(0, 1);
        return controller.get();
    }

    /**
     * Moves the clock by one 5 s period so the interval emits once, then idles the main looper so
     * work it posted runs before the assertions.
     */
    private void tick() {
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Today's trips as the home screen stores them (getDriverNextTrip, DeviceUtils.saveTrips): the
     * morning trip at the given times, with a one-hour drop run from dropStart if not null, and the
     * afternoon trip five hours away.
     */
    private void storeTrips(long start, long end, Long dropStart) {
        // Edits a copy, so the template keeps its fixture fields and storeTrips can be called many
        // times in one test.
        JsonArray data = trips.deepCopy();
        JsonObject morning = data.get(0).getAsJsonObject();
        morning.addProperty("start", start);
        morning.addProperty("end", end);
        if (dropStart != null) {
            morning.addProperty("drop_start", dropStart);
            // The drop run lasts one hour from dropStart.
            morning.addProperty("drop_end", dropStart + 60 * MIN);
        }
        // The afternoon trip sits 300 to 360 minutes out, far from every window these tests check.
        data.get(1).getAsJsonObject().addProperty("start", now + 300 * MIN);
        data.get(1).getAsJsonObject().addProperty("end", now + 360 * MIN);
        backEnd.data.add("trips", data);
        // blockingFirst waits for the getDriverNextTrip fetch from the back end just written; its
        // today trips are then saved as the home screen saves them.
        new DeviceUtils(app).saveTrips(ApiClient.getRetrofit(app).create(ApiService.class)
                .getTripInfo("getDriverNextTrip", 11).blockingFirst().getData().getTodayTrips());
    }
}
