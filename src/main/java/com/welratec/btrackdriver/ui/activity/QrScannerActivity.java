/*
 * Runs a camera QR scanner that collects distinct ids from codes containing "School~", and
 * finishes with RESULT_OK when the submit button is pressed. onCreate binds the views and asks for
 * the camera permission if it is missing. onResume starts the camera and registers this activity
 * as the result handler only when the permission is held, and onPause stops the camera. Each
 * decoded code reaches handleResult, which checks scannedCodes to turn away repeats and otherwise
 * holds on a non-cancelable dialog. The cameraAsked flag stops onResume from asking again after
 * the first request.
 */
package com.welratec.btrackdriver.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.zxing.Result;
import com.welratec.btrackdriver.extra.util.DeviceUtils;
import com.welratec.btrackdriver.widget.BaseActivity;
import com.welratec.schoolbusdriver.R;

import java.util.ArrayList;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QrScannerActivity extends BaseActivity implements View.OnClickListener, ZXingScannerView.ResultHandler {

    /**
     * The single permission that DeviceUtils.hasPermissions checks in both onCreate and onResume.
     */
    private String[] permissions = new String[]{Manifest.permission.CAMERA};

    @BindView(R.id.view_qr_scanner)
    ZXingScannerView viewQrScanner;
    @BindView(R.id.btn_submit)
    Button btnSubmit;
    /**
     * Ids accepted by this instance, kept only in memory, so a recreated activity starts with an
     * empty list from onCreate.
     */
    private ArrayList<String> scannedCodes;
    /**
     * Lets a run of duplicate scans reuse one toast; it is cancelled and cleared as soon as a new
     * id is accepted.
     */
    private Toast alreadyScannedToast;
    /**
     * Set to true by requestCameraPermission and never cleared, so onResume asks only when
     * onCreate did not.
     */
    private boolean cameraAsked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_scanner);
        ButterKnife.bind(this);
        scannedCodes = new ArrayList<>();
        btnSubmit.setOnClickListener(this);

        // onCreate runs before onResume, so a missing permission is requested here first, and the
        // flag then keeps onResume from requesting again when the system dialog returns focus.
        if (DeviceUtils.hasPermissions(QrScannerActivity.this, permissions)) {
            Log.d("allowed permission", "allowed permission");
        } else {
            requestCameraPermission();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera whenever the screen leaves the foreground; onResume reopens it.
        viewQrScanner.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (DeviceUtils.hasPermissions(QrScannerActivity.this, permissions)) {
            // The handler is set before the camera starts so decoded frames are delivered to
            // handleResult.
            viewQrScanner.setResultHandler(this);
            viewQrScanner.startCamera();
            viewQrScanner.setAutoFocus(true);
        } else if (!cameraAsked) {
            requestCameraPermission();
        }
    }

    @Override
    public void handleResult(Result result) {
        try {
            // Accepted codes have the form "School~<id>"
            if (result.getText().contains("School~")) {
                // Example: "School~42" splits into ["School","42"] and yields id "42"; "School~"
                // splits into ["School"] because split drops trailing empty strings, so the id
                // stays "".
                String[] arr = result.getText().split("~");
                String scannerId = "";
                if (arr.length > 1) {
                    scannerId = arr[1];
                }
                // A duplicate shows the toast and resumes the preview at once, so scanning goes on
                // without a dialog.
                if (scannedCodes.contains(scannerId)) {
                    if (alreadyScannedToast == null) {
                        alreadyScannedToast = Toast.makeText(QrScannerActivity.this, "Already Scanned", Toast.LENGTH_SHORT);
                        alreadyScannedToast.show();
                    }
                    if (alreadyScannedToast != null) {
                        alreadyScannedToast.show();
                    }
                    viewQrScanner.resumeCameraPreview(this);
                    return;
                } else {
                    // A new id cancels any pending duplicate toast so that the next duplicate
                    // builds a fresh one.
                    if (alreadyScannedToast != null) {
                        alreadyScannedToast.cancel();
                        alreadyScannedToast = null;
                    }
                }

                // The id is recorded before the dialog, so rescanning the same code after "Next
                // QrCode" is caught as a duplicate.
                scannedCodes.add(scannerId);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                // The dialog is not cancelable, so only its buttons close it, and only the
                // positive button resumes the preview.
                builder.setCancelable(false);
                builder.setPositiveButton("Next QrCode", (dialog, which) -> viewQrScanner.resumeCameraPreview(QrScannerActivity.this));
                builder.setNegativeButton("Cancel", (dialog, which) -> {

                });
                builder.setMessage(getString(R.string.scan_completed));
                final AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                // For a code without the marker, the preview resumes immediately and a not-found
                // toast is shown.
                viewQrScanner.resumeCameraPreview(this);
                showToast(getString(R.string.match_not_found));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestCameraPermission() {
        // Set before the request so that onResume, which runs again once the system dialog closes,
        // does not request a second time.
        cameraAsked = true;
        // Request code 1 matches the case handled in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(QrScannerActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // A denial only shows a toast. The screen asks only once, so resuming does not ask again.
        switch (requestCode) {
            case 1:
                // An empty results array, as from an interrupted request, falls through and
                // nothing is done.
                if (grantResults.length > 0) {
                    boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (!cameraAccepted) {
                        Toast.makeText(getApplicationContext(), "Permission Denied, You cannot access and camera", Toast.LENGTH_LONG).show();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Both outcomes of the rationale check end the method with no further
                            // action.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                                return;
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                // Only the OK code is returned; no intent data goes back with it.
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }
    }

}
