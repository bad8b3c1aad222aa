package com.welratec.btrackdriver;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.welratec.btrackdriver.extra.AppPreferences;
import com.welratec.btrackdriver.extra.PreferenceKeys;
import com.welratec.btrackdriver.network.ApiClient;
import com.welratec.btrackdriver.service.LocationService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import butterknife.internal.DebouncingOnClickListener;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.BackEndServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stand-in back end, reached through the JVM's HTTP
 * proxy setting. (Tests that send location packets start the tracking stand-in themselves.)
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static BackEndServer backEnd;
    protected Application app;
    private final List<ServiceController<LocationService>> locationServices = new ArrayList<>();

    @BeforeClass
    public static void startServers() throws IOException {
        backEnd = new BackEndServer(0, Paths.get(BackEndServer.DEFAULT_DATA));
        backEnd.start();
        backEnd.useAsProxy();
    }

    @AfterClass
    public static void stopServers() {
        backEnd.stop();
    }

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        // Each test is a new process: statics that earlier tests left behind start afresh.
        ReflectionHelpers.setStaticField(LocationService.class, "lastLocation", null);
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
    }

    @After
    public void resetSchedulers() {
        RxJavaPlugins.reset();
        // A started LocationService's 30 s timer runs on its own thread: stop it with the test.
        for (ServiceController<LocationService> service : locationServices) {
            ReflectionHelpers.callInstanceMethod(service.get(), "stopTimer");
        }
    }

    protected AppPreferences prefs() {
        return new AppPreferences(app);
    }

    /** What activation with "premium" stores. */
    protected void activated() {
        prefs().putString(PreferenceKeys.PREF_BASE_URL, "http://www.tracking.example/");
        prefs().putString(PreferenceKeys.PREF_ACTIVATION_KEY, "premium");
        prefs().putString(PreferenceKeys.PREF_SERVER_NAME, "Premium School");
        prefs().putString(PreferenceKeys.PREF_IP_ADDRESS, "127.0.0.1");
        prefs().putString(PreferenceKeys.PREF_FCM_SENDER_ID, "184467440737");
        prefs().putBoolean(PreferenceKeys.PREF_IS_USER_ACTIVATED, true);
    }

    /** What registration and a successful OTP login store: runs start behind the licence check. */
    protected void loggedIn() {
        activated();
        prefs().putInt("driverid", 11);
        prefs().putString("password", "drv11pass");
        prefs().putString("mobileno", "9876543210");
        prefs().putInt("vehicleId", 21);
        prefs().putInt("schoolId", 1);
        prefs().putString("deviceImeiNo", "358240051111110");
        prefs().putBoolean(PreferenceKeys.PREF_LOGIN_VISITED, true);
        prefs().putBoolean(PreferenceKeys.PREF_IS_LOGIN, true);
        prefs().putBoolean("isLicence", true);
        prefs().putBoolean("isDeviceActive", true);
    }

    /** Starts LocationService as the app does, location granted and GPS on; it connects 50 ms later. */
    protected LocationService startLocationService() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ServiceController<LocationService> service =
                Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        locationServices.add(service);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return service.get();
    }

    /** The device reports a GPS fix. */
    protected void feedFix(Location fix) {
        shadowOf(locationManager()).simulateLocation(fix);
    }

    protected LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    protected <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(app, screen));
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /** The screen the app opened last, or null. */
    protected Class<?> nextScreen() {
        Intent next = shadowOf(app).getNextStartedActivity();
        try {
            return next == null || next.getComponent() == null ? null : Class.forName(next.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The back end stops answering (its proxy port is closed) until backEndBack(). */
    protected static void backEndDown() throws IOException {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        ApiClient.retrofit = null; // a fresh client, with no connection kept to the back end
    }

    protected static void backEndBack() {
        backEnd.useAsProxy();
        ApiClient.retrofit = null;
    }

    /** What reply handlers throw on the main looper (RxJava hands it on, and the run goes on). */
    protected static List<Throwable> replyErrors() {
        List<Throwable> errors = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(errors::add);
        return errors;
    }

    /** Lets replies, which arrive on background threads, reach the main looper. */
    protected static void settle() {
        for (int i = 0; i < 16; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
