/*
 * Decides where the app starts from saved preferences and, for a driver who is already logged in,
 * repeats the login against the server before opening the main screen. Without a saved login it
 * picks Otp, Login or StartUpPage from two flags and finishes at once. With a saved login it needs
 * a network and a stored base URL, and then login() sends the stored credentials and device
 * details and acts on the result code in onNext. A SUCCESS result also needs the DeviceAdmin
 * receiver to be active, so requestDeviceAdmin and onActivityResult reopen the system prompt until
 * it is granted. Server failures open a dialog whose retry button calls login() again.
 */
package com.welratec.btrackdriver.ui.activity;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import butterknife.ButterKnife;

import com.welratec.btrackdriver.network.ApiClient;
import com.welratec.btrackdriver.network.ApiResponse;
import com.welratec.btrackdriver.extra.AppConstants;
import com.welratec.btrackdriver.extra.PreferenceKeys;
import com.welratec.btrackdriver.extra.util.DeviceUtils;
import com.welratec.btrackdriver.receiver.DeviceAdmin;
import com.welratec.btrackdriver.widget.BaseActivity;
import com.welratec.schoolbusdriver.R;

public class Splash extends BaseActivity {

    /**
     * The DeviceAdmin receiver whose active state controls entry to Main.
     */
    private ComponentName adminComponent;
    private DevicePolicyManager devicePolicyManager;
    /**
     * Language code from the server, defaulting to "en"; a localized message replaces the plain
     * one only when the code differs and DeviceUtils reports that locale as available.
     */
    private String language = "en";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ButterKnife.bind(this);
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, DeviceAdmin.class);
        if (getPreferences().getBoolean(PreferenceKeys.PREF_IS_LOGIN)) {
            if (isNetworkAvailable()) {
                // Both returns here skip the finish() below: the login path keeps the splash open
                // for the server's answer, and a blank base URL leaves it open with only the
                // toast. With no network the code falls through to finish() after its toast.
                if (getPreferences().getString(PreferenceKeys.PREF_BASE_URL) != null && !getPreferences().getString(PreferenceKeys.PREF_BASE_URL).equals("")) {
                    showProgress(true);
                    login();
                    return;
                } else {
                    showToast(getResources().getString(R.string.please_contact_support_team));
                    return;
                }
            } else {
                showToast(getString(R.string.turned_on_internet));
            }
        } else {
            Class intentClass;
            // PREF_LOGIN_VISITED is checked first, so Otp wins when both flags are set.
            if (getPreferences().getBoolean(PreferenceKeys.PREF_LOGIN_VISITED))
                intentClass = Otp.class;
            else {
                if (getPreferences().getBoolean(PreferenceKeys.PREF_IS_USER_ACTIVATED)) {
                    intentClass = Login.class;
                } else {
                    // An unactivated device starts fresh: the API client is reset and the base URL
                    // blanked, and a later launch with a saved login would then take the
                    // contact-support branch above.
                    ApiClient.resetClient(this);
                    getPreferences().putString(PreferenceKeys.PREF_BASE_URL, "");
                    intentClass = StartUpPage.class;
                }
            }
            navigateTo(intentClass);
        }
        finish();
    }

    private void login() {
        try {
            showProgress(true);
            // Credentials and the driver, vehicle and school ids are read from preferences;
            // manufacturer, model, OS and app version come from DeviceUtils.
            getApiService().loginDriver("doDriverLogin", getPreferences().getInt("driverid"), getPreferences().getString("mobileno"), getPreferences().getString(PreferenceKeys.PREF_IMEI_NO), getPreferences().getString("password"), null, null, "android", "40", "com.example.schoolbusdriver", "1.6", AppConstants.driverLabel, DeviceUtils.getManufacturer(), DeviceUtils.getModel(), DeviceUtils.getOsVersion(), DeviceUtils.getAppVersion(), getPreferences().getInt("vehicleId"), true, getPreferences().getInt("schoolId"), false)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.Observer<ApiResponse>() {

                @Override
                public void onSubscribe(io.reactivex.disposables.Disposable disposable) {

                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onNext(ApiResponse response) {
                    try {
                        showProgress(false);
                        if (response != null) {
                            // A null result code throws inside the string switch and lands in the
                            // catch below, which shows a short "error" toast.
                            switch (response.getResult()) {
                                case "SUCCESS":
                                    if (response.lngCode != null)
                                        language = response.lngCode;
                                    // The login flags are saved before the admin check, so they
                                    // stay set even while device admin is still pending.
                                    getPreferences().putBoolean(PreferenceKeys.PREF_IS_LOGIN, true);
                                    getPreferences().putBoolean("isLicence", true);
                                    Log.e("relogin", "userRelogin");
                                    String status;
                                    if (response.status != null) {
                                        status = response.status;
                                    }
                                    AppConstants.active = true;
                                    // With admin already active the app goes straight to Main;
                                    // otherwise the system prompt opens and onActivityResult
                                    // finishes the navigation.
                                    if (devicePolicyManager.isAdminActive(adminComponent)) {
                                        navigateTo(Main.class);
                                        finish();
                                    } else {
                                        requestDeviceAdmin();
                                    }
                                    if (response.msg != null) {
                                        String msg = response.msg;
                                        if (!language.equals("en")) {
                                            if (DeviceUtils.isLocaleAvailable(language)) {
                                                if (response.lngMsg != null) {
                                                    msg = response.lngMsg;
                                                }
                                            }
                                        }
                                    }
                                    break;
                                // The title, message and button text all come from the response;
                                // the only button closes this screen.
                                case "BLOCK":
                                    try {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Splash.this);
                                        builder.setCancelable(false);
                                        builder.setTitle(response.title);
                                        builder.setMessage(response.getMsg());
                                        builder.setPositiveButton(response.exitText, (dialogInterface, i) -> Splash.this.finish());
                                        builder.create().show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                // The update button opens the store app through a market URI,
                                // falls back to a web page when no activity handles that URI, and
                                // then finishes.
                                case "UPDATE":
                                    try {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Splash.this);
                                        builder.setCancelable(false);
                                        builder.setTitle(response.title);
                                        builder.setMessage(response.getMsg());
                                        builder.setPositiveButton(response.updateText, (dialogInterface, i) -> {
                                            try {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.schoolbusdriver")));
                                            } catch (ActivityNotFoundException anfe) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.schoolbusdriver")));
                                            }
                                            finish();
                                        });
                                        builder.create().show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "FAIL":
                                    String msg = "";
                                    try {
                                        // A license value clears the tracking and licence flags
                                        // and opens the licence dialog, whose Close button
                                        // finishes the screen.
                                        if (response.getLicense() != null) {
                                            getPreferences().putBoolean("isTracking", false);
                                            getPreferences().putBoolean("isLicence", false);
                                            showLicenceDialog(response.getLicense());
                                        } else {
                                            msg = response.msg;
                                            // A null or empty server message falls back to a fixed
                                            // text.
                                            if (msg == null || msg.equalsIgnoreCase(""))
                                                msg = "Oops!Something wrong with server.";
                                            if (response.lngCode != null)
                                                language = response.lngCode;
                                            if (!language.equals("en")) {
                                                if (DeviceUtils.isLocaleAvailable(language)) {
                                                    if (response.lngMsg != null) {
                                                        msg = response.lngMsg;
                                                    }
                                                } else {
                                                    // When the locale is not available, this break
                                                    // leaves the switch, so no toast is shown.
                                                    break;
                                                }
                                            }
                                            showLongToast(msg);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                // Opens Login after the toast; the splash itself is not finished
                                // on this path.
                                case "INVALID":
                                    showLongToast(response.getMsg());
                                    navigateTo(Login.class);
                                    break;
                                default:
                                    if (response.getMsg().equalsIgnoreCase(""))
                                        getResources().getString(R.string.oops_something_wrong_server);
                                    // Any other result code, such as an unknown one, opens the
                                    // retry dialog.
                                    showServerUnreachableDialog();
                                    break;
                            }
                        } else
                            showServerUnreachableDialog();
                    } catch (Exception e) {
                        showProgress(false);
                        e.printStackTrace();
                        showToast("error");
                    }
                }

                @Override
                public void onError(Throwable exception) {
                    // Transport or parsing errors hide the progress indicator and offer a retry.
                    showProgress(false);
                    showServerUnreachableDialog();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLicenceDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        // The message and title come from string resources, and Close finishes the splash.
        builder.setMessage(getString(R.string.licence_message)).setCancelable(false).setPositiveButton(R.string.close, (dialog, which) -> {
            dialog.dismiss();
            Splash.this.finish();
        });
        AlertDialog dialog = builder.create();
        dialog.setTitle(getString(R.string.licence_expired));
        dialog.show();
    }

    private void showServerUnreachableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setMessage(getString(R.string.server_is_out_of_reach_please_try_again_later)).setCancelable(false).setPositiveButton(R.string.re_try, (dialog, which) -> {
            // Retry starts a new login, which shows progress again before this dialog is
            // dismissed.
            login();
            dialog.dismiss();
        }).setNegativeButton(R.string.close, (dialog, which) -> {
            dialog.dismiss();
            Splash.this.finish();
        });
        AlertDialog dialog = builder.create();
        dialog.setTitle(getString(R.string.server_unreachable));
        dialog.show();
    }

    /**
     * Request device admin for secure application.
     */
    public void requestDeviceAdmin() {
        try {
            // Skips the prompt when admin is already active.
            if (!devicePolicyManager.isAdminActive(adminComponent)) {
                try {
                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Click on Activate button to secure your application.");
                    // Request code 0 is the case that onActivityResult handles.
                    startActivityForResult(intent, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                // RESULT_OK from the admin prompt means the user activated it, so the app
                // continues to Main.
                if (resultCode == Activity.RESULT_OK) {
                    navigateTo(Main.class);
                    finish();
                } else {
                    // On any other result the prompt reopens while admin is still inactive, so the
                    // only way to Main from here is to activate it.
                    if (!devicePolicyManager.isAdminActive(adminComponent)) {
                        requestDeviceAdmin();
                    }
                }
                break;
        }
    }

}
