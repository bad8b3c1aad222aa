/*
 * Lets a driver register with a mobile number against the school server chosen earlier, or go back
 * and pick another server. onCreate loads the layout, warns when no SIM is present, and binds
 * views. It hides the server labels when the app package matches the one checked, and otherwise
 * shows "Connected to" plus the stored server name, with the name in white. The Done key or the
 * login button runs validateMobileNo; startRegistration then checks connectivity and the stored
 * base URL before registerDriver calls the API on an I/O thread. A SUCCESS response with data
 * saves the driver, vehicle and school ids, password, OTP, number and device IMEI to preferences
 * and opens the Otp screen. Any other result shows a toast.
 */
package com.welratec.btrackdriver.ui.activity;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welratec.btrackdriver.extra.AppConstants;
import com.welratec.btrackdriver.extra.PreferenceKeys;
import com.welratec.btrackdriver.extra.util.DeviceUtils;
import com.welratec.btrackdriver.model.DriverLogin;
import com.welratec.btrackdriver.network.ApiClient;
import com.welratec.btrackdriver.network.ApiResponse;
import com.welratec.btrackdriver.widget.BaseActivity;
import com.welratec.schoolbusdriver.R;

public class Login extends BaseActivity implements TextView.OnEditorActionListener {

    @BindView(R.id.edt_mobile_no)
    EditText edtMobile;

    @BindView(R.id.btn_login)
    Button btnLogin;

    @BindView(R.id.txt_server)
    TextView tvServer;

    @BindView(R.id.txt_change_server)
    TextView tvChangeServer;

    /**
     * mobileNo holds the trimmed number from the last validation; registerDriver sends it and the
     * success branch saves it.
     */
    private String mobileNo = "", otp = "";
    private String languageCode = "en";
    /**
     * Time of the previous Back press. It starts at 0, so the first press only shows the toast.
     */
    private long lastBackPressTime;

    @Override
    public void onBackPressed() {
        // Two presses within 3000 ms exit: a press at t stores t, and a second press at t + 2000
        // passes because t + 3000 > t + 2000.
        if (lastBackPressTime + 3000 > System.currentTimeMillis()) {
            super.onBackPressed();
        } else {
            showLongToast("Please BACK again to exit.");
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        checkSimState();
        // Binding must follow setContentView, because the views are looked up in that layout, and
        // must come before the fields below are used.
        ButterKnife.bind(this);
        if (DeviceUtils.isAppPackage("com.welratec.schoolbusdriver")) {
            tvChangeServer.setVisibility(View.INVISIBLE);
            tvServer.setVisibility(View.INVISIBLE);
        }

        String connectedStr = "Connected to ".concat(getPreferences().getString(PreferenceKeys.PREF_SERVER_NAME));
        SpannableString wordToSpan = new SpannableString(connectedStr);
        // The span starts at the full length minus the server name's length, so only the name is
        // coloured. Example: name "Alpha" gives "Connected to Alpha" (18 chars) and a span from 13
        // to 18.
        wordToSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorWhite)), connectedStr.length() - (getPreferences().getString(PreferenceKeys.PREF_SERVER_NAME).length()), connectedStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvServer.setText(wordToSpan);

        // Keyboard editor actions on the number field are handled by onEditorAction.
        edtMobile.setOnEditorActionListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sends the registration request with the saved IMEI and handles the single response on the
     * main thread.
     */
    private void registerDriver(final boolean isInternalServer) {
        showProgress(true);
        getApiService().getDriverLogin("doDriverRegister", mobileNo, getPreferences().getString(PreferenceKeys.PREF_IMEI_NO), "40")
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer<ApiResponse<DriverLogin>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(ApiResponse<DriverLogin> loginResponse) {
                        // Anything thrown while handling the response ends in the catch below and
                        // shows "error". That includes a null result string reaching the switch
                        // and a null message in the default branch.
                        try {
                            showProgress(false);
                            if (loginResponse != null) {
                                switch (loginResponse.getResult()) {
                                    case "SUCCESS":
                                        // A SUCCESS without data only hides the progress, so the
                                        // user stays on this screen.
                                        if (loginResponse.getData() != null) {
                                            getPreferences().putInt("driverid", loginResponse.getData().getDriverId());
                                            getPreferences().putString("password", loginResponse.getData().getPassword());
                                            getPreferences().putString("otp", loginResponse.getData().getOtp());
                                            getPreferences().putString("mobileno", mobileNo);
                                            getPreferences().putInt("vehicleId", loginResponse.getData().getVehicleId());
                                            getPreferences().putString("deviceImeiNo", loginResponse.getData().getImeiNo());
                                            getPreferences().putInt("schoolId", loginResponse.getData().getSchoolId());

                                            getPreferences().putBoolean(PreferenceKeys.PREF_LOGIN_VISITED, true);
                                            AppConstants.active = true;

                                            // finish removes Login from the back stack, so Back
                                            // from Otp does not come here.
                                            navigateTo(Otp.class);
                                            finish();
                                        }
                                        break;

                                    case "FAIL":
                                        // A null message goes to showServerError, and an empty one
                                        // shows the generic server text.
                                        final String strFailMsg;
                                        if (loginResponse.getMsg() != null) {
                                            strFailMsg = loginResponse.getMsg();
                                            if (strFailMsg.equalsIgnoreCase("")) {
                                                Log.e("fail", "Oops!Something wrong with server.");
                                                showLongToast("Oops!Something wrong with server.");
                                            } else {
                                                Log.e("fail", strFailMsg);
                                                showLongToast(strFailMsg);
                                            }
                                        } else {
                                            showServerError();
                                        }
                                        break;
                                    // Any other result code shows the server's message, or the
                                    // generic text when that message is empty.
                                    default:
                                        final String strMsg;
                                        strMsg = loginResponse.getMsg();
                                        if (strMsg.equalsIgnoreCase("")) {
                                            showLongToast("Oops!Something wrong with server.");
                                        } else {
                                            showLongToast(strMsg);
                                        }
                                        break;
                                }
                            } else {
                                showToast("Oops!Something wrong with server.");
                            }
                        } catch (Exception ex) {
                            showProgress(false);
                            ex.printStackTrace();
                            showToast("error");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Network and parsing failures end here, and hiding the progress makes the
                        // screen usable again.
                        showProgress(false);
                        showToast("Oops!Something wrong with server.");
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    /**
     * Only an absent SIM is reported; other SIM states pass silently.
     */
    private void checkSimState() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            int simState = telMgr.getSimState();
            if (simState == TelephonyManager.SIM_STATE_ABSENT) {
                showToast("Please Insert SimCard");
            }
        }
    }


    /**
     * Only the trimmed length is checked: empty and fewer than 10 characters are rejected,
     * anything else goes to startRegistration.
     */
    private void validateMobileNo() {
        mobileNo = edtMobile.getText().toString().trim();
        if (mobileNo.equalsIgnoreCase("")) {
            showToast(getString(R.string.enter_mobile_no));
        } else if (mobileNo.length() < 10) {
            showToast(getString(R.string.enter_valid_mobile_no));
        } else {
            startRegistration();
        }
    }


    /**
     * With setCancelable(false), only the Yes and No buttons close this dialog.
     */
    private void showChangeSchoolDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AlertDialogTheme);
        String message = String.format("Are you sure, you want to change School \"%1$s\" ?", getPreferences().getString(PreferenceKeys.PREF_SERVER_NAME));
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Yes", (dialog, id) -> {
                    // Without network nothing is cleared, and the user stays here with the
                    // no-internet dialog.
                    if (isNetworkAvailable()) {
                        // Once the base URL is emptied, startRegistration refuses to register
                        // until a new URL is stored.
                        getPreferences().putString(PreferenceKeys.PREF_BASE_URL, "");
                        getPreferences().putBoolean(PreferenceKeys.PREF_IS_USER_ACTIVATED, false);
                        ApiClient.resetClient(Login.this);
                        navigateTo(StartUpPage.class);
                        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                        finish();
                    } else {
                        showNoInternetDialog();
                    }
                    dialog.dismiss();
                })
                .setNegativeButton("No", (dialog, id) -> {
                    dialog.dismiss();
                });
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.setTitle("Change School");
        dialog.show();
    }


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action triggers validation, yet returning true consumes every editor
        // action.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            DeviceUtils.hideKeyboard(this,edtMobile);
            validateMobileNo();
        }
        return true;
    }

    @OnClick({R.id.btn_login, R.id.txt_change_server})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_login:
                validateMobileNo();
                DeviceUtils.hideKeyboard(this,edtMobile);
                break;
            case R.id.txt_change_server:
                showChangeSchoolDialog();
                break;
        }
    }

    public void startRegistration(){
        if (isNetworkAvailable()) {
            // A null or empty base URL blocks registration with a support message instead of
            // calling the API.
            if (getPreferences().getString(PreferenceKeys.PREF_BASE_URL) == null || getPreferences().getString(PreferenceKeys.PREF_BASE_URL).equals("")) {
                showToast("Please Contact support team");
            } else {
                    showProgress(true);
                    registerDriver(true);
            }
        } else {
            showNoInternetDialog();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request code 1, registration is retried only when the first result is granted. A
        // denial or an empty result array, as from a cancelled request, does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRegistration();
                }
                break;
        }
    }
}
