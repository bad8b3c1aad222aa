/*
 * Collects a verification code typed across four text boxes and uses it to log the driver in, with
 * a one-minute countdown that re-enables the resend button when it ends. The boxes' TextWatchers
 * move focus forward as text is typed and clear the later boxes when one is emptied. A non-blank
 * fourth box assembles otpCode and calls validateOtpInput, which leads to verifyOtp, then
 * loginWithFcmToken, then loginDriver. loginDriver reads the driver id, password, vehicle and
 * school ids from preferences, and registerDriver (the resend path) overwrites those values on
 * success. After a successful login the screen moves to Main only once the DeviceAdmin receiver is
 * an active device administrator, asking again through requestDeviceAdmin and onActivityResult
 * until then.
 */
package com.welratec.btrackdriver.ui.activity;

import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.firebase.iid.FirebaseInstanceId;
import com.welratec.btrackdriver.network.ApiResponse;
import com.welratec.btrackdriver.extra.AppConstants;
import com.welratec.btrackdriver.extra.LanguageChanger;
import com.welratec.btrackdriver.extra.PreferenceKeys;
import com.welratec.btrackdriver.extra.util.DeviceUtils;
import com.welratec.btrackdriver.model.DriverLogin;
import com.welratec.btrackdriver.receiver.DeviceAdmin;
import com.welratec.btrackdriver.widget.BaseActivity;
import com.welratec.schoolbusdriver.R;

import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Otp extends BaseActivity {
    @BindView(R.id.otp_1)
    EditText otp1;
    @BindView(R.id.otp_2)
    EditText otp2;
    @BindView(R.id.otp_3)
    EditText otp3;
    @BindView(R.id.otp_4)
    EditText otp4;
    @BindView(R.id.btn_send_otp)
    Button btnSendOtp;
    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.txtSchool_otp_id)
    TextView txtSchoolOtpId;
    @BindView(R.id.txt_did)
    TextView tvTimer;
    @BindView(R.id.btn_verify)
    Button btnVerify;
    /**
     * Kept so onDestroy can cancel a running timer; onFinish sets it back to null, so onDestroy
     * skips a timer that has already ended.
     */
    private CountDownTimer countDownTimer;
    private String pendingText = "";
    /**
     * 60 * 1000 = 60,000 ms, one minute, used both when the screen opens and after each successful
     * resend.
     */
    private static int otpTimeoutMs = 60 * 1000;
    /**
     * Read once in onCreate from the "mobileno" preference and sent trimmed by loginDriver.
     */
    private String mobileNo = "";
    /**
     * Assembled only in otp4's afterTextChanged, so the verify button sends whatever was assembled
     * the last time the fourth box changed.
     */
    private String otpCode = "";
    /**
     * Starts as "en" and is replaced by the response's lngCode in loginDriver; any value other
     * than "en" makes the FAIL branch check for that locale and prefer lngMsg.
     */
    private String language = "en";
    /**
     * This and adminComponent decide whether the DeviceAdmin receiver is an active administrator,
     * which gates navigation to Main.
     */
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the layout is inflated with this style.
        setTheme(R.style.MyOtpActivityStyle);
        setContentView(R.layout.activity_otp);
        // Fills the @BindView fields and click handlers through Otp_ViewBinding; it must run after
        // setContentView and before any box is touched below.
        ButterKnife.bind(this);
        mobileNo = getPreferences().getString("mobileno");
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, DeviceAdmin.class);
        // Clears this app's posted notifications when the code screen opens.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        // The resend button is re-enabled only in the timer's onFinish.
        startCountdown(otpTimeoutMs);
        // Box 1: emptying it wipes and disables boxes 2–4; typing into it unlocks box 2.
        otp1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Calling setText("") on otp2 fires otp2's own watcher, which clears boxes 3 and 4
                // and moves focus around, so the requestFocus on otp1 comes last to leave focus on
                // box 1.
                if (otp1.getText().toString().trim().length() == 0) {
                    otp2.setText("");
                    otp3.setText("");
                    otp4.setText("");
                    otp3.setEnabled(false);
                    otp4.setEnabled(false);
                    otp2.setEnabled(false);
                    otp1.requestFocus();
                    otp1.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any non-blank character enables box 2 and moves focus to it.
                if (otp1.getText().toString().trim().length() > 0) {
                    if (!otp1.getText().toString().trim().equalsIgnoreCase("")) {
                        otp2.setEnabled(true);
                        otp2.requestFocus();
                    }
                }
            }
        });
        // Box 2: emptying it wipes and disables boxes 3 and 4; typing into it unlocks box 3.
        otp2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (otp2.getText().toString().trim().length() == 0) {
                    otp3.setText("");
                    otp4.setText("");
                    otp3.setEnabled(false);
                    otp4.setEnabled(false);
                    otp2.requestFocus();
                    otp2.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (otp2.getText().toString().trim().length() > 0) {
                    otp3.setEnabled(true);
                    otp3.requestFocus();
                } else {
                    // When box 2 is emptied, focus returns to box 1 and the soft keyboard is
                    // requested with SHOW_IMPLICIT, which marks the request as not made directly
                    // by the user.
                    if (otp2.getText().toString().trim().equalsIgnoreCase("")) {
                        otp1.requestFocus();
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null) {
                            inputMethodManager.showSoftInput(otp1, InputMethodManager.SHOW_IMPLICIT);
                        }

                    }
                }
            }
        });

        // Box 3: same pattern, clearing only box 4 on deletion and stepping back to box 2 when
        // empty.
        otp3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (otp3.getText().toString().trim().length() == 0) {
                    otp4.setText("");
                    otp4.setEnabled(false);
                    otp3.requestFocus();
                    otp3.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (otp3.getText().toString().trim().length() > 0) {
                    otp4.setEnabled(true);
                    otp4.requestFocus();
                } else {
                    if (otp3.getText().toString().trim().equalsIgnoreCase("")) {
                        otp2.requestFocus();
                    }
                }
            }
        });

        // Box 4 has no onTextChanged logic; a non-blank value completes the code and triggers
        // verification at once.
        otp4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (otp4.getText().toString().trim().length() > 0) {
                    // Joins the four trimmed boxes in order, for example "4", "7", "0", "2" gives
                    // "4702".
                    otpCode = otp1.getText().toString().trim() + otp2.getText().toString().trim() + otp3.getText().toString().trim()
                            + otp4.getText().toString().trim();
                     // The keyboard is hidden before validateOtpInput, which can start the network
                     // login.
                     DeviceUtils.hideKeyboard(Otp.this, otp4);
                     validateOtpInput();

                } else {
                    if (otp4.getText().toString().trim().equalsIgnoreCase("")) {
                        otp3.requestFocus();
                    }
                }
            }
        });
    }
    /**
     * Checks the network, then requires a non-empty base URL preference, before fetching the FCM
     * token and logging in.
     */
    private void loginWithFcmToken() {
        if (isNetworkAvailable()) {
            if (getPreferences().getString(PreferenceKeys.PREF_BASE_URL) != null && !getPreferences().getString(PreferenceKeys.PREF_BASE_URL).equals("")) {
                showProgress(true);
                // FirebaseInstanceId.getToken blocks, so it runs on the io scheduler and the
                // result is handled back on the main thread.
                Single.fromCallable(() -> getFcmToken(getPreferences().getString(PreferenceKeys.PREF_FCM_SENDER_ID)))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleObserver<String>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                            }

                            @Override
                            public void onSuccess(String token) {
                                // The token has to be stored before loginDriver runs, because
                                // loginDriver reads it from PREF_FCM_KEY.
                                getPreferences().putString(PreferenceKeys.PREF_FCM_KEY, token);
                                loginDriver();
                            }

                            @Override
                            public void onError(Throwable e) {
                                // The progress indicator shown above is hidden here, because
                                // loginDriver is not reached on this path.
                                showProgress(false);
                                showToast(getString(R.string.try_again));
                            }
                        });
            } else {
                showToast("Please Contact support team.");
            }
        } else {
            showNoInternetDialog();
        }
    }
    /**
     * An IOException is printed and "" is returned, so the Single still succeeds and login goes
     * ahead with an empty FCM key.
     */
    private String getFcmToken(String senderId) {
        String token = "";
        try {
            token = FirebaseInstanceId.getInstance().getToken(senderId.trim(), "FCM");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return token;
    }
    /**
     * Requests a new code for the stored mobile number and IMEI; on success it refreshes the
     * credentials loginDriver sends, resets the boxes, and restarts the countdown.
     */
    private void registerDriver(boolean isResendOtp) {
        showProgress(true);
        getApiService().getDriverLogin("doDriverRegister", getPreferences().getString("mobileno"), getPreferences().getString(PreferenceKeys.PREF_IMEI_NO), "40").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ApiResponse<DriverLogin>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(ApiResponse<DriverLogin> response) {
                        try {
                            showProgress(false);
                            if (response != null) {
                                // Switching on a String throws NullPointerException when
                                // getResult() is null; the catch below turns that into the "error"
                                // toast.
                                switch (response.getResult()) {
                                    case "SUCCESS":
                                        // SUCCESS without data does nothing except hide the
                                        // progress indicator.
                                        if (response.getData() != null) {
                                            // These preference keys are the ones loginDriver reads
                                            // back, so a resend replaces the driver id, password,
                                            // vehicle and school ids used by the next login.
                                            getPreferences().putInt("driverid", response.getData().getDriverId());
                                            getPreferences().putString("password", response.getData().getPassword());
                                            getPreferences().putString("otp", response.getData().getOtp());
                                            getPreferences().putInt("vehicleId", response.getData().getVehicleId());
                                            getPreferences().putString("deviceImeiNo", response.getData().getImeiNo());
                                            getPreferences().putInt("schoolId", response.getData().getSchoolId());
                                            // Clearing otp1 first fires its watcher, which already
                                            // clears and disables the other boxes; the explicit
                                            // calls after it restore the same starting state of an
                                            // empty, focused, enabled box 1.
                                            otp1.setText("");
                                            otp2.setText("");
                                            otp3.setText("");
                                            otp4.setText("");
                                            otp3.setEnabled(false);
                                            otp4.setEnabled(false);
                                            otp2.setEnabled(false);
                                            otp1.requestFocus();
                                            otp1.setEnabled(true);
                                            // Resend stays disabled until the new countdown's
                                            // onFinish.
                                            btnSendOtp.setEnabled(false);
                                            startCountdown(otpTimeoutMs);
                                        }
                                        break;
                                    // A non-null message is shown as given, or replaced by the
                                    // fallback text when empty; a null message calls
                                    // showServerError instead.
                                    case "FAIL":
                                        if (response.getMsg() != null)
                                        {
                                            String val = response.getMsg();
                                            if (val.equalsIgnoreCase("")) {
                                                val = "Oops!Something wrong with server.";
                                            }
                                            Log.e("fail", val);
                                            showLongToast(val);
                                        } else {
                                            showServerError();
                                        }
                                        break;
                                    // Any other result shows the server message, or the fallback
                                    // text when it is null or empty.
                                    default:
                                        String newVal = response.getMsg();
                                        if (newVal == null || newVal.equalsIgnoreCase("")) {
                                            newVal = "Oops!Something wrong with server.";
                                        }
                                        showLongToast(newVal);

                                        break;
                                }
                            } else {
                                showToast("Oops!Something wrong with server.");
                            }
                        } catch (Exception e) {
                            showProgress(false);
                            e.printStackTrace();
                            showToast("error");
                        }
                    }

                    // Reached when the request itself fails, not for a FAIL result.
                    @Override
                    public void onError(Throwable e) {
                        showProgress(false);
                        showToast("Oops!Something wrong with server.");
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
    /**
     * Counts down in one-second steps and shows the time left as MM:SS in tvTimer.
     */
    private void startCountdown(int otpTimeoutMs) {
        countDownTimer = new CountDownTimer(otpTimeoutMs, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Minutes are the whole minutes minus whole hours times 60, and seconds are the
                // whole seconds minus whole minutes times 60; 125,000 ms gives 2 − 0 = 2 and 125 −
                // 120 = 5, shown as "02:05".
                String hms = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                                - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished))
                        , TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds
                        (TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                tvTimer.setText(hms);
                Log.e("timer==", hms);
            }

            @Override
            public void onFinish() {
                // The last tick can fire with a second still left, so "00:00" is written here
                // explicitly before resend is enabled.
                tvTimer.setText("00:00");
                btnSendOtp.setEnabled(true);
                countDownTimer = null;
            }
        }.start();
    }
    /**
     * Sends the stored driver id, password, IMEI, vehicle and school ids together with the entered
     * code, the FCM key and device details, then branches on the result.
     */
    private void loginDriver() {
        showProgress(true);
        // otpCode comes from the last assembly in otp4's watcher, and the FCM key is the one
        // loginWithFcmToken just stored.
        getApiService().loginDriver("doDriverLogin", getPreferences().getInt("driverid"),
                mobileNo.trim(), getPreferences().getString(PreferenceKeys.PREF_IMEI_NO), getPreferences().getString("password"), otpCode, getPreferences().getString(PreferenceKeys.PREF_FCM_KEY),
                "android", "40", "com.welratec.schoolbusdriver", "1.6", AppConstants.driverLabel,
                DeviceUtils.getManufacturer(), DeviceUtils.getModel(), DeviceUtils.getOsVersion(), DeviceUtils.getAppVersion(), getPreferences().getInt("vehicleId"),
                false, getPreferences().getInt("schoolId"), false).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }
                    @Override
                    public void onNext(ApiResponse response) {
                        try {
                            showProgress(false);
                            if (response != null) {
                                switch (response.getResult()) {
                                    case "SUCCESS":
                                        // The preference "userLanguage" and LanguageChanger are
                                        // given "en" below whatever lngCode is; the language field
                                        // is used only in the message checks further down.
                                        if (response.lngCode != null) {
                                            language = response.lngCode;
                                            language="gu";
                                        }
                                        getPreferences().putString("userLanguage", "en");
                                        (new LanguageChanger()).setLanguage(Otp.this, "en");
                                        // PREF_IS_LOGIN set to true also keeps onDestroy from
                                        // resetting PREF_LOGIN_VISITED.
                                        getPreferences().putBoolean(PreferenceKeys.PREF_IS_LOGIN, true);
                                        getPreferences().putBoolean("isLicence",true);
                                        getPreferences().putBoolean("isDeviceActive", true);
                                        String title = "";
                                        if (response.status != null) {
                                            title = response.status;
                                        }
                                        // With admin rights already active the user goes straight
                                        // to Main; otherwise the flow continues in
                                        // requestDeviceAdmin and onActivityResult.
                                        if (devicePolicyManager.isAdminActive(adminComponent)) {
                                            navigateTo(Main.class);
                                            finish();
                                        } else {
                                            requestDeviceAdmin();
                                        }
                                        if (response.msg != null) {
                                            String val = response.msg;
                                            if (!language.equals("en")) {
                                                if (!DeviceUtils.isLocaleAvailable(language)) {
                                                    return;
                                                }
                                                if (response.lngMsg != null) {
                                                    String val1 = response.lngMsg;
                                                }
                                            }
                                        }
                                        break;
                                    // The update dialog cannot be cancelled, so its button is the
                                    // only way out; it opens the store listing in a store app,
                                    // falls back to a web page when no app handles that, and
                                    // closes this screen.
                                    case "UPDATE":
                                        try {
                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(Otp.this);
                                            alertDialog.setCancelable(false);
                                            alertDialog.setTitle(response.title);
                                            alertDialog.setMessage(response.getMsg());
                                            alertDialog.setPositiveButton(response.updateText, (dialog, which) -> {
                                                try {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.welratec.schoolbusdriver")));
                                                } catch (android.content.ActivityNotFoundException anfe) {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.welratec.schoolbusdriver")));
                                                }
                                                finish();
                                            });
                                            alertDialog.show();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    // The block dialog also cannot be cancelled; its exit button
                                    // only finishes this activity.
                                    case "BLOCK":
                                        try {
                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(Otp.this);
                                            alertDialog.setCancelable(false);
                                            alertDialog.setTitle(response.title);
                                            alertDialog.setMessage(response.getMsg());
                                            alertDialog.setPositiveButton(response.exitText, (dialog, which) -> finish());
                                            alertDialog.show();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    // Uses lngMsg when lngCode is not "en" and the device has that
                                    // locale; with a non-English code whose locale is missing,
                                    // onNext returns without showing any message.
                                    case "FAIL":
                                        try {
                                            String val = response.msg;
                                            if (val == null || val.equalsIgnoreCase("")) {
                                                val = "Oops!Something wrong with server.";
                                            }
                                            if (response.lngCode != null) {
                                                language = response.lngCode;
                                            }
                                            if (!language.equals("en")) {
                                                if (!DeviceUtils.isLocaleAvailable(language)) {
                                                    return;
                                                }
                                                if (response.lngMsg != null) {
                                                    val = response.lngMsg;
                                                }
                                            }
                                            showLongToast(val);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    // Other results show getMsg(); a null message throws in
                                    // equalsIgnoreCase and ends in the outer "error" toast.
                                    default:
                                        String val = response.getMsg();
                                        if (val.equalsIgnoreCase("")) {
                                            val = "Oops!Something wrong with server.";
                                        }
                                        showLongToast(val);
                                        break;
                                }
                            } else {
                                showToast("Oops!Something wrong with server.");
                            }
                        } catch (Exception e) {
                            showProgress(false);
                            e.printStackTrace();
                            showToast("error");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        showProgress(false);
                        showToast("Oops!Something wrong with server.");
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
    /**
     * Checks the boxes in order and reports only the first blank one; messageId stays 0 when all
     * four are filled, and only that case goes on to verification.
     */
    private void validateOtpInput() {
        int messageId = 0;
        // For example, box 1 "5" with box 2 blank selects enter_second_verification_code, and box
        // 3 is not checked.
        if (otp1.getText().toString().trim().equalsIgnoreCase("")) {
            messageId = R.string.enter_first_verification_code;
        } else if (otp2.getText().toString().trim().equalsIgnoreCase("")) {
            messageId = R.string.enter_second_verification_code;
        } else if (otp3.getText().toString().trim().equalsIgnoreCase("")) {
            messageId = R.string.enter_third_verification_code;
        } else if (otp4.getText().toString().trim().equalsIgnoreCase("")) {
            messageId = R.string.enter_fourth_verification_code;
        }else{
            if (isNetworkAvailable()) {
                verifyOtp();
            } else {
                showNoInternetDialog();
            }
        }
        if (messageId != 0) {
            showToast(getString(messageId));
        }
    }
    /**
     * The resend path; the preference read here is not used, and registerDriver reads the number
     * again itself.
     */
    private void resendOtp() {
        getPreferences().getString("mobileno");
        registerDriver(true);
    }
    /**
     * The network is checked here and again inside loginWithFcmToken.
     */
    public void verifyOtp() {
        if (isNetworkAvailable()) {
          loginWithFcmToken();
        } else {
            showNoInternetDialog();
        }
    }
    /**
     * Opens the system screen for adding a device administrator for DeviceAdmin, with request code
     * 0, which onActivityResult matches.
     */
    public void requestDeviceAdmin() {
        try {
            if (!devicePolicyManager.isAdminActive(adminComponent)) {
                Intent intent = null;
                try {
                    intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Click on Activate button to secure your application.");
                    startActivityForResult(intent, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * RESULT_OK from the admin prompt goes to Main; any other result brings the prompt back as
     * long as admin is still inactive.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    navigateTo(Main.class);
                    finish();
                } else {
                    if (!devicePolicyManager.isAdminActive(adminComponent)) {
                        requestDeviceAdmin();
                    }
                }
                break;
        }
    }
    /**
     * Cancelling the timer stops onTick and onFinish from touching views after destroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Leaving this screen without a completed login resets PREF_LOGIN_VISITED to false.
        if (getPreferences().getBoolean(PreferenceKeys.PREF_LOGIN_VISITED) &&
                !getPreferences().getBoolean(PreferenceKeys.PREF_IS_LOGIN)) {
            getPreferences().putBoolean(PreferenceKeys.PREF_LOGIN_VISITED, false);
        }
    }
    /**
     * Bound by Otp_ViewBinding to the resend button only; it needs a network and a non-empty base
     * URL before it asks for a new code.
     */
    @OnClick(R.id.btn_send_otp)
    public void onViewClicked() {
        if (isNetworkAvailable()) {
            if (getPreferences().getString(PreferenceKeys.PREF_BASE_URL) != null && !getPreferences().getString(PreferenceKeys.PREF_BASE_URL).equals("")) {
                resendOtp();
            } else {
                showToast("Please Contact support team");
            }
        } else {
            showNoInternetDialog();
        }
    }
    /**
     * Handles the verify and back buttons; back clears user data, opens Login with a slide-right
     * animation and closes this screen.
     */
    @OnClick({R.id.btn_verify, R.id.img_back})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_verify:
                validateOtpInput();
                break;
            case R.id.img_back:
                clearUserData();
                navigateTo(Login.class);
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                finish();
                break;
        }
    }
}
