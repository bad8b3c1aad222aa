/*
 * Robolectric tests of how Splash routes from stored state: a fresh install, an activated one, one
 * that has visited Login, and a logged-in driver whose startup login is sent with IsLicenceCheck
 * true. Replies from the back end decide the outcome: an expired-licence dialog that closes the
 * app, an unregistered driver sent back to Login, or a server-unreachable dialog whose positive
 * button sends the login again. latestDialog asserts that the newest dialog is showing before
 * casting it, and titleOf reads the appcompat title view.
 */
package com.welratec.btrackdriver.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.welratec.btrackdriver.AppTest;
import com.welratec.btrackdriver.extra.PreferenceKeys;
import com.welratec.schoolbusdriver.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SplashTest extends AppTest {

    @Test
    public void newInstallOpensStartUpPage() {
        start(Splash.class);
        assertEquals(StartUpPage.class, nextScreen());
        // The base URL stays empty until activation has stored one.
        assertEquals("", prefs().getString(PreferenceKeys.PREF_BASE_URL));
    }

    /** Routing flags: activation leads to Login, a visited login screen to Otp before activation. */
    @Test
    public void storedFlagsRouteToLoginOrOtp() {
        activated();
        start(Splash.class);
        assertEquals(Login.class, nextScreen());
        // With the login-visited flag added to activation, Splash opens Otp instead of Login.
        prefs().putBoolean(PreferenceKeys.PREF_LOGIN_VISITED, true);
        start(Splash.class);
        assertEquals(Otp.class, nextScreen());
        assertEquals("http://www.tracking.example/", prefs().getString(PreferenceKeys.PREF_BASE_URL));
    }

    @Test
    public void loggedInReloginIsRefusedByTheLicenceCheck() {
        loggedIn();
        // isTracking is set first so the test can see the refused licence clear it.
        prefs().putBoolean("isTracking", true);
        Splash splash = start(Splash.class);
        assertEquals("true", lastLogin().get("IsLicenceCheck"));
        assertFalse(prefs().getBoolean("isLicence"));
        assertFalse(prefs().getBoolean("isTracking"));
        AlertDialog dialog = latestDialog();
        assertEquals(splash.getString(R.string.licence_expired), titleOf(dialog));
        // Confirming the expired-licence dialog finishes Splash and opens no screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(splash.isFinishing());
        assertEquals(null, nextScreen());
    }

    @Test
    public void unknownDriverIsInvalidAndGoesToLogin() {
        loggedIn();
        // Driver id 99 is unknown to the fake back end.
        prefs().putInt("driverid", 99);
        start(Splash.class);
        assertEquals("This driver is not registered.", ShadowToast.getTextOfLatestToast());
        assertEquals(Login.class, nextScreen());
    }

    @Test
    public void noReplyShowsServerUnreachableAndRetryLogsInAgain() throws Exception {
        loggedIn();
        // The back end is down only while Splash starts. The first login therefore gets no reply,
        // while the retry reaches the server.
        backEndDown();
        Splash splash = start(Splash.class);
        backEndBack();
        AlertDialog dialog = latestDialog();
        assertEquals(splash.getString(R.string.server_unreachable), titleOf(dialog));
        // The count is taken before the retry so that exactly one new request can be asserted.
        int before = backEnd.requests.size();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(before + 1, backEnd.requests.size());
        assertEquals("doDriverLogin", lastLogin().get("method"));
        assertFalse(dialog.isShowing());
        // The retried login reaches the back end and is refused for the licence, so the expired
        // dialog replaces the unreachable one.
        assertEquals(splash.getString(R.string.licence_expired), titleOf(latestDialog()));
    }

    private Map<String, String> lastLogin() {
        return backEnd.requests.get(backEnd.requests.size() - 1);
    }

    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static String titleOf(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }
}
