/*
 * Checks the Login screen against the fake back end: a registered number saves the driver's
 * details to preferences and opens Otp, bad numbers show the matching toast, and changing school
 * drops activation and returns to StartUpPage. Each test starts activated with a device IMEI
 * stored in preferences, and every tap goes through tap so work posted by the click runs before
 * the assertions.
 */
package com.welratec.btrackdriver.ui.activity;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.welratec.btrackdriver.AppTest;
import com.welratec.btrackdriver.extra.PreferenceKeys;
import com.welratec.schoolbusdriver.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTest {

    @Before
    public void activate() {
        activated();
        // The IMEI that the login request must carry in ImeiNo.
        prefs().putString(PreferenceKeys.PREF_IMEI_NO, "359881030314356");
    }

    /** Job 3: a registered number stores the driver data with the types it is read with; Otp opens. */
    @Test
    public void registersTheDriverAndOpensOtp() {
        Login login = start(Login.class);
        assertEquals("Connected to Premium School", login.tvServer.getText().toString());
        login.edtMobile.setText("9876543210");
        tap(login.btnLogin);
        assertEquals(Otp.class, nextScreen());
        // The latest recorded request is the login itself.
        assertEquals("359881030314356", backEnd.requests.get(backEnd.requests.size() - 1).get("ImeiNo"));
        // Each value is read with the getter of the type it is read with elsewhere, so one saved
        // with another type fails here.
        assertEquals(11, prefs().getInt("driverid"));
        assertEquals("drv11pass", prefs().getString("password"));
        // The OTP stored must be whatever the back end issued for driver 11.
        assertEquals(backEnd.otpOf(11), prefs().getString("otp"));
        assertEquals("9876543210", prefs().getString("mobileno"));
        assertEquals(21, prefs().getInt("vehicleId"));
        assertEquals("358240051111110", prefs().getString("deviceImeiNo"));
        assertEquals(1, prefs().getInt("schoolId"));
        assertTrue(prefs().getBoolean(PreferenceKeys.PREF_LOGIN_VISITED));
        // Login finishes itself once Otp is opened.
        assertTrue(login.isFinishing());
    }

    /** The number checks, then the server's message for a number it does not know. */
    @Test
    public void badNumbersGiveTheirMessages() {
        Login login = start(Login.class);
        // Empty field: a toast and no request.
        tap(login.btnLogin);
        assertEquals(login.getString(R.string.enter_mobile_no), ShadowToast.getTextOfLatestToast());
        // Nine digits fails the length check before any request.
        login.edtMobile.setText("987654321");
        tap(login.btnLogin);
        assertEquals(login.getString(R.string.enter_valid_mobile_no), ShadowToast.getTextOfLatestToast());
        // Only the ten-digit unknown number reaches the server, adding exactly one request.
        int requests = backEnd.requests.size();
        login.edtMobile.setText("9000000000");
        tap(login.btnLogin);
        assertEquals(requests + 1, backEnd.requests.size());
        // The toast shows the server's own message.
        assertEquals("This mobile number is not registered with the school.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, nextScreen());
        // A refused number leaves the login-visited flag unset.
        assertFalse(prefs().getBoolean(PreferenceKeys.PREF_LOGIN_VISITED));
    }

    @Test
    public void changeSchoolClearsActivationAndReturnsToStartUpPage() {
        Login login = start(Login.class);
        tap(login.tvChangeServer);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the change-school dialog clears activation.
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(prefs().getBoolean(PreferenceKeys.PREF_IS_USER_ACTIVATED));
        assertEquals(StartUpPage.class, nextScreen());
        assertTrue(login.isFinishing());
    }

    /** A click, and what it posts (butterknife re-arms its listener on the main looper). */
    private static void tap(View view) {
        // performClick runs the listener; settle then runs what the click posted.
        view.performClick();
        settle();
    }
}
