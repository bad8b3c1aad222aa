/*
 * Robolectric tests of QrScannerActivity driven through an ActivityController. The screen asks for
 * the camera permission on start, and a pause/resume cycle plays the system prompt closing.
 * Decoded codes are passed straight to handleResult as ZXing Result objects, which tests the
 * accept, duplicate and mismatch replies without a camera. The camera helper reads the scanner
 * view's mCameraHandlerThread by reflection: it is non-null while the camera runs and null once
 * the camera is stopped.
 */
package com.welratec.btrackdriver.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.welratec.btrackdriver.AppTest;
import com.welratec.schoolbusdriver.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QrScannerActivityTest extends AppTest {

    @Test
    public void acceptsEachSchoolCodeOnceAndSubmitReturnsOk() {
        ActivityController<QrScannerActivity> controller = Robolectric.buildActivity(QrScannerActivity.class).setup();
        QrScannerActivity screen = controller.get();
        // CAMERA is the only permission requested.
        assertEquals(Arrays.asList(CAMERA), Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(CAMERA);
        controller.pause().resume(); // the permission prompt closes

        // An accepted code is "School~" followed by the tag. The casing of the prefix matters on
        // this screen: the lowercase form below gets Match not found.
        screen.handleResult(new Result("School~T1001", null, null, BarcodeFormat.QR_CODE));
        Dialog accepted = ShadowDialog.getLatestDialog();
        assertEquals("Scan completed", ((TextView) accepted.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) accepted).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // next code
        // The same code a second time gets a toast instead of a second acceptance.
        screen.handleResult(new Result("School~T1001", null, null, BarcodeFormat.QR_CODE));
        assertEquals("Already Scanned", ShadowToast.getTextOfLatestToast());
        screen.handleResult(new Result("school~T1002", null, null, BarcodeFormat.QR_CODE));
        assertEquals("Match not found", ShadowToast.getTextOfLatestToast());
        screen.handleResult(new Result("School~T1002", null, null, BarcodeFormat.QR_CODE));
        // A second accepted code opens a new dialog rather than reusing the first one.
        assertNotSame(accepted, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Submit finishes the screen with RESULT_OK for the caller.
        screen.findViewById(R.id.btn_submit).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void deniedCameraIsAskedForOnceAndPausingStopsTheCamera() {
        ActivityController<QrScannerActivity> controller = Robolectric.buildActivity(QrScannerActivity.class).setup();
        QrScannerActivity screen = controller.get();
        Object asked = shadowOf(screen).getLastRequestedPermission();
        // The denial is delivered directly, with request code 1.
        screen.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        controller.pause().resume(); // the prompt closes
        // assertSame proves that no new permission request was made after the denial, even across
        // a resume.
        assertSame(asked, shadowOf(screen).getLastRequestedPermission());

        shadowOf(app).grantPermissions(CAMERA); // allowed later in the settings
        controller.pause().resume();
        // With the permission granted, resume starts the camera and pause stops it again.
        assertNotNull(camera(screen));
        controller.pause();
        assertNull(camera(screen));
    }

    private static Object camera(QrScannerActivity screen) {
        return ReflectionHelpers.getField(screen.viewQrScanner, "mCameraHandlerThread");
    }
}
