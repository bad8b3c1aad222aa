/*
 * Runs LocationService under Robolectric with simulated GPS fixes. It checks what reaches a
 * TrackingServer the test starts, what falls into the gps_data table of AppDatabase, and how the
 * 30 s timer drains that table. setUp clears the static singletons, logs in with tracking on, and
 * posts a sticky battery broadcast of 80 out of 100. Fixes come from at, which places a point a
 * given number of meters from a fixed origin, and feed, which stamps each fix 5 s after the last
 * and settles the main looper. startService cancels the timer, and runTimer runs its task by hand
 * on a separate thread.
 */
package com.welratec.btrackdriver.service;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;
import com.welratec.btrackdriver.AppTest;
import com.welratec.btrackdriver.database.AppDatabase;
import com.welratec.btrackdriver.database.GPSData;
import com.welratec.btrackdriver.extra.AppConstants;
import com.welratec.btrackdriver.extra.SocketClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import standin.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: LocationService, its fix filter, its packets, the gps_data queue and the 30 s resend. */
public class LocationServiceTest extends AppTest {

    /**
     * Origin in degrees. lat and lng repeat at's arithmetic, so expected packet fields are the
     * same strings that String.valueOf gives for a fix.
     */
    private static final double LAT = 23.0120, LNG = 72.5620;
    private TrackingServer tracking;
    /**
     * Fix time in milliseconds. feed adds 5000 before each fix, so packet times can be predicted.
     */
    private long time = 1_800_000_000_000L;

    @Before
    public void setUp() throws Exception {
        // Statics live on between tests in one process: start each test as a fresh process would.
        setStatic(LocationService.class, "apiClient", null);
        setStatic(SocketClient.class, "instance", null);
        setStatic(AppDatabase.class, "instance", null);
        loggedIn();
        prefs().putBoolean("isTracking", true);
        // The sticky battery broadcast is what makes field 10 of a packet read "80.0".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @After
    public void tearDown() throws Exception {
        // Only tests that called startTracking have a server to stop.
        if (tracking != null) {
            tracking.stop();
        }
    }

    @Test
    public void fixesAreSentToTheTrackingServerAndBroadcast() throws Exception {
        startTracking();
        LocationService service = startService();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        LocationRequest request = LocationService.getLocationRequest();
        // The request asks for a fix every 5000 ms, high accuracy, and at least 5 m of movement.
        assertEquals(5000, request.getInterval());
        assertEquals(LocationRequest.PRIORITY_HIGH_ACCURACY, request.getPriority());
        assertEquals(5f, request.getSmallestDisplacement(), 0);

        // Segment lengths: the origin to (30,30) is about 42 m, then about 170 m (120√2), then
        // about 354 m (250√2).
        feed(at(0, 0, 5), at(30, 30, 5), at(150, 150, 5), at(400, 400, 5));

        // The first two fixes only set up the previous fix and location; each later one is one packet.
        await(() -> tracking.packets.size() >= 2);
        assertEquals(2, tracking.packets.size());
        assertTrue(tracking.packets.get(1).startsWith("VT1100,L,358240051111110," + lat(400) + "," + lng(400) + ","));
        // Each sent packet is also broadcast under locationReceiverAction, so two packets mean two
        // broadcasts.
        assertEquals(2, locationBroadcasts());

        // Removing the task must start LocationService again.
        service.onTaskRemoved(null);
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void filterDropsPoorFixesTwiceAndSmallSegmentChanges() throws Exception {
        startTracking();
        startService();

        // Accuracies 80 and 90 are both refused. The third poor fix, at 70, is taken.
        feed(at(0, 0, 80), at(10, 10, 90));
        assertNull(LocationService.getLastLocation());
        Location third = at(20, 20, 70);
        feed(third);
        assertEquals(third.getLatitude(), LocationService.getLastLocation().getLatitude(), 0);

        // 42 m from the accepted poor fix (no previous location yet), then a segment of 49 m, only
        // 7 m longer: skipped; then 120 m: moved; then the same place at speed 0: stationary.
        feed(at(50, 50, 5), at(85, 85, 5), at(170, 170, 5));
        await(() -> tracking.packets.size() >= 1);
        // Same place, accuracy 10, 5 s later: this produces the stationary packet.
        feed(at(170, 170, 10));
        await(() -> tracking.packets.size() >= 2);
        assertEquals(2, tracking.packets.size());
        String[] moved = tracking.packets.get(0).split(",");
        String[] stationary = tracking.packets.get(1).split(",");
        // In these fields, 3 is latitude, 6 is speed and 9 reads "ON".
        assertEquals(lat(170), moved[3]);
        assertEquals("ON", moved[9]);
        assertTrue(Double.parseDouble(moved[6]) > 0);
        assertEquals(lat(170), stationary[3]);
        assertEquals("0.0", stationary[6]);
        assertEquals("ON", stationary[9]);
    }

    @Test
    public void failedSendsAreQueuedAndResentByTheTimer() throws Exception {
        // startTracking is not called, so no server listens and sends fail.
        LocationService service = startService();
        feed(at(0, 0, 5), at(30, 30, 5), at(150, 150, 5));

        // No tracking server: the low-level packet fails and the high-level one is stored.
        await(() -> queued().size() >= 1);
        List<String> rows = queued();
        assertEquals(1, rows.size());
        String[] h = rows.get(0).split(",");
        assertEquals("VT1100", h[0]);
        assertEquals("H", h[1]);
        assertEquals("358240051111110", h[2]);
        assertEquals(lat(150), h[3]);
        assertEquals(lng(150), h[4]);
        // Field 7 carries the time feed gave the fix, 5000 ms after the start value per fix.
        assertEquals(String.valueOf(time), h[7]);
        assertEquals("5.0", h[8]);
        assertEquals("ON", h[9]);
        assertEquals("80.0", h[10]);
        assertEquals("#status\r\n", h[17]);

        // Fifty more copies make 51 queued rows, one more than a batch, so the first timer run
        // must leave exactly one row.
        for (int i = 0; i < 50; i++) {
            GPSData data = new GPSData();
            data.setData(rows.get(0));
            // Each insert runs on its own short-lived thread that is joined before the next,
            // keeping database writes off the main thread.
            offMain(() -> AppDatabase.getInstance(app).gpsDao().insert(data));
        }
        // The server is back; tracking is over (so the timer's re-processed fix sends nothing live).
        startTracking();
        prefs().putBoolean("isTracking", false);
        runTimer(service);

        // At most 50 rows a batch, "#status" replaced by the connection type, sent rows deleted.
        await(() -> queued().size() == 1);
        assertEquals(50, tracking.packets.size());
        assertTrue(tracking.packets.get(0).startsWith("VT1100,H,358240051111110," + lat(150) + ","));
        assertTrue(tracking.packets.get(0).endsWith(",MOBILEDATA"));
        runTimer(service);
        await(() -> queued().isEmpty());
        // The second run sends the one remaining row, for 51 packets in all.
        assertEquals(51, tracking.packets.size());
    }

    @Test
    public void eachFailedSendQueuesItsOwnPacket() throws Exception {
        // Both sends wait on the one background thread until the second fix has been uploaded.
        ExecutorService io = Executors.newSingleThreadExecutor();
        CountDownLatch bothUploaded = new CountDownLatch(1);
        io.execute(() -> {
            try {
                bothUploaded.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // RxJava's io scheduler is replaced by this executor. AppTest's @After resets
        // RxJavaPlugins afterwards.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(io));
        startService();
        feed(at(0, 0, 5), at(30, 30, 5), at(150, 150, 5), at(400, 400, 5));
        // The latch opens only after all fixes are fed. With no tracking server, each waiting send
        // then fails and queues its own packet, 150 before 400.
        bothUploaded.countDown();
        await(() -> queued().size() >= 2);
        io.shutdown();
        assertEquals(lat(150), queued().get(0).split(",")[3]);
        assertEquals(lat(400), queued().get(1).split(",")[3]);
    }

    @Test
    public void stopWhereTheCosineRoundsAboveOneIsSentWithSpeedZero() throws Exception {
        startTracking();
        startService();
        // At 230 m north, sin² + cos² of the latitude comes to just above 1 in doubles.
        feed(at(0, 0, 5), at(30, 30, 5), at(230, 30, 5), at(230, 30, 5));
        await(() -> tracking.packets.size() >= 2);
        assertEquals("0.0", tracking.packets.get(1).split(",")[6]);
    }

    @Test
    public void deviceWithoutMobileRadioSendsNetworkTypeZero() throws Exception {
        // Wi-Fi is the active network and there is no mobile NetworkInfo. Field 14 must then be
        // "0".
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        startTracking();
        startService();
        feed(at(0, 0, 5), at(30, 30, 5), at(150, 150, 5));
        await(() -> tracking.packets.size() >= 1);
        assertEquals("0", tracking.packets.get(0).split(",")[14]);
    }

    @Test
    public void destroyedWhileNotTrackingTakesNoMoreFixes() throws Exception {
        // Destroyed while isTracking is false: a later fix must leave lastLocation unset.
        prefs().putBoolean("isTracking", false);
        startService().onDestroy();
        feed(at(0, 0, 5));
        assertNull(LocationService.getLastLocation());
    }

    private LocationService startService() throws Exception {
        LocationService service = startLocationService();
        // The 30 s timer runs on its own thread from now on: the test runs its task itself instead.
        ((Timer) get(service, "timer")).cancel();
        return service;
    }

    private void startTracking() throws IOException {
        tracking = new TrackingServer();
        tracking.start();
    }

    /** A fix n meters north and e meters east of the bus depot, 5 s after the previous one. */
    private Location at(double n, double e, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // One degree of latitude is taken as 111195 m. A degree of longitude shrinks by
        // cos(latitude), about 0.92 at 23.01°, so e meters east divides by about 102300.
        location.setLatitude(LAT + n / 111195d);
        location.setLongitude(LNG + e / (111195d * Math.cos(Math.toRadians(LAT))));
        location.setAccuracy(accuracy);
        return location;
    }

    private void feed(Location... fixes) {
        for (Location fix : fixes) {
            // Time advances before the fix, so the first fix is 5 s after the start value and
            // every gap is exactly 5 s.
            time += 5000;
            fix.setTime(time);
            feedFix(fix);
            // Settling after each fix lets the service handle it before the next fix arrives.
            settle();
        }
    }

    private static String lat(double n) {
        return String.valueOf(LAT + n / 111195d);
    }

    private static String lng(double e) {
        return String.valueOf(LNG + e / (111195d * Math.cos(Math.toRadians(LAT))));
    }

    private int locationBroadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Counts every broadcast with that action sent so far in the test, not only new ones.
            count += AppConstants.locationReceiverAction.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    private List<String> queued() {
        List<String> rows = new ArrayList<>();
        // Reads the data column of every gps_data row directly through the open helper.
        // try-with-resources closes the cursor.
        try (Cursor cursor = AppDatabase.getInstance(app).getOpenHelper().getReadableDatabase().query("SELECT data FROM gps_data")) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        }
        return rows;
    }

    /** What the 30-second timer does on its own thread. */
    private void runTimer(LocationService service) throws Exception {
        // The private locationTask field is read and its run is called on a joined thread, as the
        // timer's own thread would call it.
        offMain(((TimerTask) get(service, "locationTask"))::run);
        settle();
    }

    /** Waits (up to 20 s) for what background threads do. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms until the condition holds or 20 s pass. Each round idles the main
        // looper, so work posted back to it runs. A condition already true returns at once.
        for (long end = System.nanoTime() + 20_000_000_000L; !condition.getAsBoolean(); Thread.sleep(50)) {
            // The test fails with "timed out" once the deadline passes.
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The caller blocks until the thread ends. An exception thrown on that thread is not rethrown
     * here.
     */
    private static void offMain(Runnable runnable) throws InterruptedException {
        Thread thread = new Thread(runnable);
        thread.start();
        thread.join();
    }

    private static Object get(Object object, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so the field must be declared
        // there and not in a superclass.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * Also used by UserDataAlarmBroadCastReceiverTest. A null receiver writes the static field.
     */
    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
