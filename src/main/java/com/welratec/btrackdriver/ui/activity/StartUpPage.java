/*
 * Activates the driver app against a server chosen by a typed name, then hands over to Login.
 * onCreate goes straight to Login when preferences already mark the device activated. Otherwise
 * the name passes through validateServerName, which demands the runtime permissions, then through
 * connect and connectToServer. The server's reply writes the server's URL, name, IP, sender id and
 * device id into preferences and sets the activated flag. For one app package the input views are
 * hidden and a fixed name is submitted automatically, and each creation that does not finish also
 * offers a manufacturer-specific auto-start settings dialog.
 */
package com.welratec.btrackdriver.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welratec.btrackdriver.network.ApiClient;
import com.welratec.btrackdriver.network.ApiResponse;
import com.welratec.btrackdriver.extra.PreferenceKeys;
import com.welratec.btrackdriver.extra.util.DeviceUtils;
import com.welratec.btrackdriver.model.ServerConfig;
import com.welratec.btrackdriver.widget.BaseActivity;
import com.welratec.btrackdriver.widget.MyEditText;
import com.welratec.schoolbusdriver.R;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class StartUpPage extends BaseActivity implements TextView.OnEditorActionListener {

    @BindView(R.id.edt_school_id)
    MyEditText edtServerName;
    @BindView(R.id.txt_change_server)
    TextView tvChangeServerMessage;
    @BindView(R.id.tv_mobile_no)
    TextView tvMobileNo;
    @BindView(R.id.btn_connect)
    Button btnConect;
    private String serverName;
    /**
     * Order matters: onRequestPermissionsResult inspects only grantResults[0], so
     * READ_PHONE_STATE, listed first, alone decides whether connect runs after the prompt.
     */
    private String[] requiredPermissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Matched in onRequestPermissionsResult to recognise the reply to this screen's own permission
     * request.
     */
    private static int permissionRequestCode = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);
        ButterKnife.bind(this);

        // When running under this package the user never types a name, so the input field, both
        // help texts and the Connect button are removed from the layout.
        if (DeviceUtils.isAppPackage("com.welratec.schoolbusdriver")) {
            tvMobileNo.setVisibility(View.GONE);
            tvChangeServerMessage.setVisibility(View.GONE);
            edtServerName.setVisibility(View.GONE);
            btnConect.setVisibility(View.GONE);
        }

        if (isNetworkAvailable()) {
            // An activated device goes straight to Login; finish() is called first so that
            // checkAutoLogin below sees isFinishing() and does not start Login a second time.
            if (getPreferences().getBoolean(PreferenceKeys.PREF_IS_USER_ACTIVATED)) {
                finish();
                navigateTo(Login.class);
            } else {
                // Not yet activated: the API client is reset before any lookup, and for the
                // special package the fixed name is validated at once, which may trigger the
                // permission prompt.
                ApiClient.resetClient(this);
                if (DeviceUtils.isAppPackage("com.welratec.schoolbusdriver")) {
                    serverName = "premium";
                    edtServerName.setText(serverName);
                    validateServerName();
                }
            }
        }
        // Runs even offline, so a device activated earlier still reaches Login without network;
        // when the branch above already finished, its isFinishing() guard leaves only the
        // package-name write.
        checkAutoLogin();
        showMiuiAutoStartDialog();
        edtServerName.setOnEditorActionListener(this);
    }

    @OnClick({R.id.btn_connect})
    public void onViewClicked(View view) {
        // Only btn_connect is bound to this handler, so the switch has a single case.
        switch (view.getId()) {
            case R.id.btn_connect:
                validateServerName();
                break;
        }
    }

    /**
     * Looks the name up through getServerConfigs with the function name getToConnectStatus; the
     * request runs on the io scheduler and the reply is handled on the main thread, where views
     * and preferences are touched.
     */
    private void connectToServer(final String serverNo) {
        String functionName = "getToConnectStatus";
        getApiService().getServerConfigs(functionName, serverNo).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ApiResponse<ArrayList<ServerConfig>>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(ApiResponse<ArrayList<ServerConfig>> response) {
                showProgress(false);
                // Only a result exactly equal to SUCCESS (case-sensitive) with a non-empty list
                // activates; either failure shows the invalid-name toast and leaves preferences
                // untouched.
                if (response != null && response.getResult().equals("SUCCESS")) {
                    ArrayList<ServerConfig> serverList;
                    if (response.getData() != null && !response.getData().isEmpty()) {
                        serverList = response.getData();
                        showProgress(false);
                        // Only the first entry of the list is used; any further entries are
                        // ignored.
                        String serverName = serverList.get(0).getServerName();
                        String ipAddress = serverList.get(0).getIpAddress();
                        String senderId;
                        // A null or empty sender id from the server falls back to the fixed
                        // string, so this branch never stores an empty PREF_FCM_SENDER_ID.
                        if (serverList.get(0).getSenderId() == null || serverList.get(0).getSenderId().equals("")) {
                            senderId = "YOUR_FCM_SENDER_ID";
                        } else {
                            senderId = serverList.get(0).getSenderId();
                        }

                        // The new base URL is held in ApiClient's static field for the rest of
                        // this process and also saved under PREF_BASE_URL for later launches;
                        // ApiClient.retrofit is nulled in the same step.
                        ApiClient.baseUrl = serverList.get(0).getServerUrl();
                        getPreferences().putString(PreferenceKeys.PREF_BASE_URL, ApiClient.baseUrl);

                        ApiClient.retrofit = null;
                        getPreferences().putString(PreferenceKeys.PREF_ACTIVATION_KEY, serverNo.trim());
                        getPreferences().putString(PreferenceKeys.PREF_SERVER_NAME, serverName);
                        getPreferences().putString(PreferenceKeys.PREF_IP_ADDRESS, ipAddress);
                        getPreferences().putString(PreferenceKeys.PREF_FCM_SENDER_ID, senderId);
                        // readDeviceId stores an empty string when READ_PHONE_STATE is not granted
                        // or no telephony service exists.
                        getPreferences().putString(PreferenceKeys.PREF_IMEI_NO, readDeviceId());
                        // The activated flag is written after every other value, and it is this
                        // flag that makes later launches skip this screen.
                        getPreferences().putBoolean(PreferenceKeys.PREF_IS_USER_ACTIVATED, true);
                        showProgress(false);
                        Intent intent = new Intent(StartUpPage.this, Login.class);
                        // Login is started before finish(), so this screen leaves the back stack
                        // once activation succeeds.
                        startActivity(intent);
                        finish();
                    } else {
                        showToast(getString(R.string.invalid_server_name));
                        showProgress(false);
                    }
                } else {
                    showToast(getString(R.string.invalid_server_name));
                }
            }

            @Override
            public void onError(Throwable t) {
                showProgress(false);
                showToast(getString(R.string.oops_something_wrong_server));
            }

            @Override
            public void onComplete() {
            }
        });
    }

    @SuppressLint("HardwareIds")
    public String readDeviceId() {
        TelephonyManager deviceManager = (TelephonyManager) this.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(StartUpPage.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        if (deviceManager != null) {
            return deviceManager.getDeviceId();
        } else {
            return "";
        }
    }

    /**
     * Sends an activated device to Login unless this screen is already finishing, and records the
     * running package name in preferences on every call.
     */
    private void checkAutoLogin() {
        if (getPreferences().getBoolean(PreferenceKeys.PREF_IS_USER_ACTIVATED) && !isFinishing()) {
            startActivity(new Intent(this, Login.class));
            finish();
        }

        getPreferences().putString(PreferenceKeys.PREF_PACKAGE_NAME, getPackageName());
    }

    /**
     * Reads the trimmed name into serverName; an empty name only shows a toast. With every
     * required permission held it connects at once, otherwise it asks for them and the connection
     * continues in onRequestPermissionsResult.
     */
    private void validateServerName() {
        serverName = edtServerName.getText().toString().trim();
        if (serverName.equals("")) {
            showToast(getString(R.string.enter_server_name));
            return;
        }
        if (DeviceUtils.hasPermissions(this, requiredPermissions)) {
            connect();
        } else {
            ActivityCompat.requestPermissions(this, requiredPermissions, permissionRequestCode);
        }
    }

    /**
     * Hides the keyboard; with network it shows progress, which every outcome in connectToServer
     * clears, and looks up the trimmed field text; without network it shows the no-internet dialog
     * instead.
     */
    public void connect() {
        DeviceUtils.hideKeyboard(this, edtServerName);
        if (isNetworkAvailable()) {
            showProgress(true);
            connectToServer(edtServerName.getText().toString().trim());
        } else {
            showNoInternetDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, which happens when the request is interrupted, matches neither
        // branch and nothing happens; the user can press Connect again.
        if (requestCode == permissionRequestCode) {

            // Request for permission was granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                connect();

            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // The rationale check is true after an ordinary denial, so the dialog offers to
                // ask again; once the user has chosen not to be asked again it is false and
                // showPermissionDialog is used instead.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                    builder.setTitle(R.string.permission_denied);
                    builder.setMessage(R.string.permission_denied_message);
                    builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> dialog.dismiss());
                    builder.setNegativeButton(getString(R.string.re_try), (dialog, which) -> {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(this, requiredPermissions, permissionRequestCode);
                    });
                    // Not cancelable, so the user must pick dismiss or retry; retry repeats the
                    // same request with the same code.
                    builder.setCancelable(false);
                    builder.show();
                } else {
                    showPermissionDialog(getString(R.string.unable_to_get_login_permission), getString(R.string.denied_permission_for_login));
                }
            }
        }
    }

    /**
     * Shown on every creation of this screen that stays open, for one manufacturer only.
     */
    public void showMiuiAutoStartDialog() {
        // Skipped while finishing, so an activated device on its way to Login does not get the
        // dialog.
        if ("xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER) && !isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setMessage("Allow MIUI AutoStart Permission to access this device ?");

            // With no negative button and cancelling disabled, the single button is the only way
            // to close the dialog; a click dismisses it as well as opening the settings screen.
            builder.setCancelable(false);

            builder.setPositiveButton("Allow permission", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Starting the explicit component throws when that settings screen is absent
                    // on the device; the exception is only logged and the dialog still closes.
                    try {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            AlertDialog dialog = builder.create();

            // The window size is set before show() so the dialog wraps its content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.show();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The Done key submits like the Connect button; returning false leaves the event
        // unconsumed so the default IME handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            validateServerName();
        }
        return false;
    }
}
