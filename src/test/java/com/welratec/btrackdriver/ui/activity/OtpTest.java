/*
 * Robolectric tests of the Otp screen, each run after the @Before step has registered a mobile
 * number on Login, so that the fake back end holds a code under 11. The type helper enters the
 * digits one box at a time and checks that focus moves on. After that, the tests read the requests
 * backEnd recorded, the stored preferences and the next started screen. Both tap and type call
 * settle last, so replies that arrive asynchronously are handled before any assertion reads their
 * effect.
 */
package com.welratec.btrackdriver.ui.activity;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;
import com.welratec.btrackdriver.AppTest;
import com.welratec.btrackdriver.extra.PreferenceKeys;
import com.welratec.btrackdriver.receiver.DeviceAdmin;
import com.welratec.schoolbusdriver.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OtpTest extends AppTest {

    /** Registration on Login, as the driver does before this screen: it makes the OTP. */
    @Before
    public void register() {
        activated();
        prefs().putString(PreferenceKeys.PREF_IMEI_NO, "359881030314356");
        Login login = start(Login.class);
        login.edtMobile.setText("9876543210");
        tap(login.btnLogin);
        // Registration has to lead to Otp. Otherwise every test below would run against a code
        // that was never made.
        assertEquals(Otp.class, nextScreen());
    }

    /** Job 4: the four digits log in with the push token, device admin is asked for, then Main. */
    @Test
    public void fourDigitsLogInAndOpenMainAfterDeviceAdmin() throws Exception {
        Otp otp = start(Otp.class);
        // The expected code is read from the fake back end, so the test does not depend on how
        // codes are generated.
        type(otp, backEnd.otpOf(11));
        Map<String, String> login = lastRequest();
        assertEquals("doDriverLogin", login.get("method"));
        assertEquals("false", login.get("IsLicenceCheck"));
        // The login must carry the push token that FirebaseInstanceId returns for the same sender
        // id and the FCM scope.
        assertEquals(FirebaseInstanceId.getInstance().getToken("184467440737", "FCM"), login.get("FcmKey"));
        assertTrue(prefs().getBoolean(PreferenceKeys.PREF_IS_LOGIN));
        assertTrue(prefs().getBoolean("isLicence"));
        assertTrue(prefs().getBoolean("isDeviceActive"));

        // After login, the screen starts the device admin request for a result. Main is not opened
        // until that result comes back.
        Intent prompt = shadowOf(otp).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, prompt.getAction());
        assertEquals(new ComponentName(app, DeviceAdmin.class),
                prompt.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // A RESULT_OK here plays the driver granting admin rights. Only then does Main open and
        // Otp finish.
        shadowOf(otp).receiveResult(prompt, Activity.RESULT_OK, null);
        assertEquals(Main.class, nextScreen());
        assertTrue(otp.isFinishing());
    }

    @Test
    public void wrongCodeOrMissingDigitIsRefused() {
        Otp otp = start(Otp.class);
        // Adding one and wrapping modulo 10000 gives a four-digit code that always differs from
        // the real one: 1234 becomes 1235, and 9999 becomes 0000 because %04d pads it.
        String wrong = String.format("%04d", (Integer.parseInt(backEnd.otpOf(11)) + 1) % 10000);
        type(otp, wrong);
        assertEquals("Invalid verification code.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean(PreferenceKeys.PREF_IS_LOGIN));

        // Blanking only the fourth box checks the per-box validation, which names the missing
        // digit and opens no screen.
        otp.otp4.setText("");
        tap(otp.btnVerify);
        assertEquals(otp.getString(R.string.enter_fourth_verification_code), ShadowToast.getTextOfLatestToast());
        assertEquals(null, nextScreen());
    }

    /** Resend is enabled by the finished countdown; it registers again and clears the boxes. */
    @Test
    public void resendAfterTheCountdownRegistersAgainAndClearsTheBoxes() {
        Otp otp = start(Otp.class);
        otp.otp1.setText("1");
        otp.otp2.setText("2");
        assertFalse(otp.btnSendOtp.isEnabled());
        // Idling the main looper for 61 seconds runs the countdown to its end. The button stays
        // disabled while the countdown runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(otp.btnSendOtp.isEnabled());
        // The request count is taken before the tap so that exactly one new request can be
        // asserted.
        int requests = backEnd.requests.size();
        tap(otp.btnSendOtp);
        assertEquals(requests + 1, backEnd.requests.size());
        assertEquals("doDriverRegister", lastRequest().get("method"));
        assertEquals("", otp.otp1.getText().toString());
        assertEquals("", otp.otp2.getText().toString());
        assertFalse(otp.btnSendOtp.isEnabled());
        // After registering again, the stored otp matches the back end's code.
        assertEquals(backEnd.otpOf(11), prefs().getString("otp"));
    }

    @Test
    public void backArrowClearsTheUserDataAndOpensLogin() {
        Otp otp = start(Otp.class);
        tap(otp.imgBack);
        assertFalse(prefs().getBoolean(PreferenceKeys.PREF_LOGIN_VISITED));
        assertEquals("", prefs().getString("mobileno"));
        assertEquals(Login.class, nextScreen());
        assertTrue(otp.isFinishing());
    }

    /**
     * The code needs at least four characters, and anything past the third all goes into the
     * fourth box. The focus checks prove that filling a box moves focus to the next.
     */
    private static void type(Otp otp, String code) {
        otp.otp1.setText(code.substring(0, 1));
        assertTrue(otp.otp2.isFocused());
        otp.otp2.setText(code.substring(1, 2));
        otp.otp3.setText(code.substring(2, 3));
        assertTrue(otp.otp4.isFocused());
        otp.otp4.setText(code.substring(3));
        // Settling lets the request that the fourth digit triggers get its reply before the caller
        // asserts.
        settle();
    }

    /**
     * Throws IndexOutOfBoundsException if nothing has been recorded yet.
     */
    private Map<String, String> lastRequest() {
        return backEnd.requests.get(backEnd.requests.size() - 1);
    }

    private static void tap(View view) {
        view.performClick();
        settle();
    }
}
