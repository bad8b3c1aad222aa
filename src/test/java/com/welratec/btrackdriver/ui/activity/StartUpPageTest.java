/*
 * Robolectric tests of StartUpPage, where a school's server name is checked with the back end to
 * activate the app. The screen asks for the three PERMISSIONS on start. Once they are granted, the
 * name field holds "premium", the server settings and IMEI are stored, and Login opens. Other
 * tests cover the character filter on the name field, the toasts for an unknown or blank name, an
 * already activated launch that opens Login once with no dialog, and the no-network dialog.
 */
package com.welratec.btrackdriver.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.welratec.btrackdriver.AppTest;
import com.welratec.btrackdriver.extra.PreferenceKeys;
import com.welratec.schoolbusdriver.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartUpPageTest extends AppTest {

    /**
     * Order matters, because assertArrayEquals compares the requested array element by element.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Job 2: "premium" is connected once the asked permissions are granted; its settings are stored. */
    @Test
    public void activatesPremiumAfterPermissionsAndOpensLogin() {
        // The device id is set before the screen starts, and the test later expects it stored as
        // PREF_IMEI_NO.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("359881030314356");
        StartUpPage page = start(StartUpPage.class);
        assertArrayEquals(PERMISSIONS, shadowOf(page).getLastRequestedPermission().requestedPermissions);
        // No screen opens while the permissions are still pending.
        assertEquals(null, nextScreen());

        shadowOf(app).grantPermissions(PERMISSIONS);
        // The result is delivered with the request code the screen used, read back from the
        // shadow, and with one GRANTED for each permission in the same order.
        page.onRequestPermissionsResult(shadowOf(page).getLastRequestedPermission().requestCode, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals("premium", page.edtServerName.getText().toString());
        assertEquals(Login.class, nextScreen());
        assertEquals("http://www.tracking.example/", prefs().getString(PreferenceKeys.PREF_BASE_URL));
        assertEquals("premium", prefs().getString(PreferenceKeys.PREF_ACTIVATION_KEY));
        assertEquals("Premium School", prefs().getString(PreferenceKeys.PREF_SERVER_NAME));
        assertEquals("127.0.0.1", prefs().getString(PreferenceKeys.PREF_IP_ADDRESS));
        assertEquals("184467440737", prefs().getString(PreferenceKeys.PREF_FCM_SENDER_ID));
        assertEquals("359881030314356", prefs().getString(PreferenceKeys.PREF_IMEI_NO));
        assertTrue(prefs().getBoolean(PreferenceKeys.PREF_IS_USER_ACTIVATED));
        assertTrue(page.isFinishing());
    }

    /** Job 1's activated launch: Login opens once, and a screen that is closing shows no dialog. */
    @Test
    public void activatedOpensLoginOnceAndNoDialog() {
        activated();
        // Even with a manufacturer set, a screen that is finishing must show no dialog.
        ShadowBuild.setManufacturer("Xiaomi");
        StartUpPage page = start(StartUpPage.class);
        assertEquals(Login.class, nextScreen());
        // A second null nextScreen proves that Login was started only once.
        assertEquals(null, nextScreen());
        assertTrue(page.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void pastedNameLosesItsForbiddenCharacters() {
        StartUpPage page = start(StartUpPage.class);
        // The field's filter drops the quote, the dollar sign and the angle bracket and keeps the
        // letters in order.
        page.edtServerName.setText("pr$e\"mi<um");
        assertEquals("premium", page.edtServerName.getText().toString());
    }

    /** The typed-name path: Connect with an unknown name, IME done with a blank one. */
    @Test
    public void typedNameUnknownOrBlankGivesItsToast() {
        StartUpPage page = start(StartUpPage.class);
        // Permissions are granted so that Connect goes on to the server check.
        shadowOf(app).grantPermissions(PERMISSIONS);
        page.edtServerName.setText("nosuchschool");
        page.btnConect.performClick();
        settle();
        assertEquals(page.getString(R.string.invalid_server_name), ShadowToast.getTextOfLatestToast());
        // An unknown name is still sent to the back end as getToConnectStatus. Only the reply
        // makes it invalid.
        assertEquals("getToConnectStatus", backEnd.requests.get(backEnd.requests.size() - 1).get("method"));

        page.edtServerName.setText("   ");
        // Spaces alone count as blank, and the IME done action is refused with the enter-name
        // toast.
        page.edtServerName.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(page.getString(R.string.enter_server_name), ShadowToast.getTextOfLatestToast());
        assertEquals(null, nextScreen());
    }

    @Test
    public void noNetworkShowsTheNoInternetDialog() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // A null active network means no connection, so Connect shows the dialog and opens
        // nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        StartUpPage page = start(StartUpPage.class);
        page.edtServerName.setText("premium");
        page.btnConect.performClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(page.getString(R.string.network_connection),
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(null, nextScreen());
    }
}
