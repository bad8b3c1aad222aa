/*
 * Shared base for the app's screens that supplies toasts, a full-screen progress dialog, toolbar
 * setup, preferences, API access, permission and settings dialogs, and driver logout. onCreate
 * builds the progress dialog and registers a receiver that closes the screen and opens Login when
 * the app's notification action is broadcast. onDestroy unregisters that receiver, so subclasses
 * must call through to both methods. logoutDriver uses most of the other members: it shows
 * progress, calls the API off the main thread, then on the main thread either clears stored user
 * data and moves to Login or StartUpPage, or shows the server's message.
 */
package com.welratec.btrackdriver.widget;

import io.reactivex.Observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.welratec.btrackdriver.network.ApiClient;
import com.welratec.btrackdriver.network.ApiResponse;
import com.welratec.btrackdriver.network.ApiService;
import com.welratec.btrackdriver.extra.AppConstants;
import com.welratec.btrackdriver.extra.AppPreferences;
import com.welratec.btrackdriver.extra.PreferenceKeys;
import com.welratec.btrackdriver.extra.util.DeviceUtils;
import com.welratec.btrackdriver.extra.util.NetworkHelper;
import com.welratec.btrackdriver.service.LocationService;
import com.welratec.btrackdriver.service.UserDataService;
import com.welratec.btrackdriver.ui.activity.Login;
import com.welratec.btrackdriver.ui.activity.StartUpPage;
import com.welratec.schoolbusdriver.R;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Sentinel of -1 that callers can use to mark a value as not set.
     */
    public static int NOT_SET = -1;

    /**
     * Holds the last toast from showToast so the next call can cancel it; showLongToast does not
     * use it.
     */
    public Toast toast;
    private AppCompatActivity activity;
    private Toolbar toolbar;
    private android.support.v7.app.ActionBar actionBar;
    private boolean initialized = false;
    private AppPreferences pref;
    private FullScreenProgress progressDialog;
    /**
     * Starts as "en" and keeps the last lngCode from a FAIL response across logout attempts, so a
     * later response without a code reuses the earlier one.
     */
    private String languageCode = "en";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // Built once per activity and reused by every showProgress call; the transparent window
        // background leaves only the dialog's own layout visible.
        progressDialog = new FullScreenProgress(activity, R.style.FullScreenDialogfilter);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConstants.notificationReceiverAction);
        // Registered for the whole life of the activity and unregistered in onDestroy, so each
        // create pairs with exactly one destroy.
        registerReceiver(logoutReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(logoutReceiver);
    }

    /**
     * Has an effect only after setupToolbar has found a toolbar, because that is where actionBar
     * is set; called earlier, it does nothing.
     */
    public void enableHomeUp() {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public boolean isNetworkAvailable() {
        return NetworkHelper.isNetworkAvailable(activity);
    }

    public void showNoInternetDialog() {
        NetworkHelper.showNoInternetDialog(this);
    }

    /**
     * Created on first use and then reused for the rest of the activity's life.
     */
    public AppPreferences getPreferences() {
        if (pref == null) {
            pref = new AppPreferences(this);
        }
        return pref;
    }

    /**
     * Builds a service from ApiClient's Retrofit instance on each call; logoutDriver gets its
     * request through here.
     */
    public ApiService getApiService() {
        return ApiClient.getRetrofit(activity).create(ApiService.class);
    }

    public void navigateTo(Class<?> clazz) {
        startActivity(new Intent(activity, clazz));
    }

    /**
     * The dialog cannot be closed with back or an outside touch, so the user must choose settings
     * or cancel; the allow-in-settings text is appended to the message after a space.
     */
    public void showPermissionDialog(String areaTitle, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.setTitle(areaTitle);
        builder.setMessage(message + " " + getString(R.string.permission_allow_setting));
        builder.setPositiveButton(R.string.go_to_setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                openAppSettings();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setCancelable(false);
        builder.show();
    }

    public void showServerError() {
        showToast(getString(R.string.oops_something_wrong_server));
    }

    /**
     * Cancelling the previous toast first stops quick successive messages from queuing behind each
     * other; any failure is printed and swallowed.
     */
    public void showToast(String msg) {
        try {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks isShowing in both directions, so repeated show or hide calls are harmless;
     * exceptions, such as one from a window that is already gone, are printed and ignored.
     */
    public void showProgress(boolean show) {
        try {
            if (show) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLongToast(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the system details page for this app's own package; the flags start it as a separate
     * task that leaves no history and no recents entry.
     */
    public void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);

    }

    /**
     * The view with id toolbar becomes the action bar only when the layout has one; otherwise
     * actionBar stays null and enableHomeUp does nothing.
     */
    public void setupToolbar() {
        try {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                actionBar = getSupportActionBar();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void stopServices() {
        stopService(new Intent(this, LocationService.class));
        stopService(new Intent(this, UserDataService.class));
    }

    /**
     * Resets the login and login-visited flags, the stored mobile number and password, the
     * tracking flag and the language (back to "en"), then stops the location and user-data
     * services.
     */
    public void clearUserData() {
        getPreferences().putBoolean(PreferenceKeys.PREF_IS_LOGIN, false);
        getPreferences().putBoolean(PreferenceKeys.PREF_LOGIN_VISITED, false);
        getPreferences().putString("mobileno", "");
        getPreferences().putString("password", "");
        getPreferences().putBoolean("isTracking", false);
        getPreferences().putString("userLanguage", "en");
        stopServices();
    }

    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the app's notification action triggers this; finish runs before Login starts,
            // so this screen does not stay beneath it.
            if (intent.getAction() != null && intent.getAction().matches(AppConstants.notificationReceiverAction)) {
                finish();
                startActivity(new Intent(context, Login.class));
            }
        }
    };

    /**
     * fromLogin decides where a successful logout goes: true clears user data and returns to
     * Login; false also marks the user as not activated, resets the API client and goes to
     * StartUpPage. Progress stays visible until onNext or onError arrives.
     */
    public void logoutDriver(boolean fromLogin) {
        try {
            showProgress(true);
            // The driver id, mobile number, IMEI, password and FCM key come from preferences; the
            // other arguments are fixed values passed as they stand.
            getApiService().logoutDriver("doDriverLogin",
                    getPreferences().getInt("driverid"),
                    getPreferences().getString("mobileno"),
                    getPreferences().getString(PreferenceKeys.PREF_IMEI_NO),
                    getPreferences().getString("password"),
                    null,
                    getPreferences().getString(PreferenceKeys.PREF_FCM_KEY),
                    "android",
                    AppConstants.driverLabel,
                    "com.example.schoolbusdriver",
                    "40",
                    "1.6",
                    true
            ).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<ApiResponse>() {
                @Override
                public void onSubscribe(io.reactivex.disposables.Disposable disposable) {

                }

                @Override
                public void onNext(ApiResponse response) {
                    try {
                        showProgress(false);
                        if (response != null) {
                            // A null result throws here, and the outer catch then hides progress
                            // and shows a plain "error" toast.
                            switch (response.getResult()) {
                                case "SUCCESS":
                                    if (fromLogin) {
                                        getPreferences().putBoolean(PreferenceKeys.PREF_IS_LOGIN, false);
                                        clearUserData();
                                        navigateTo(Login.class);
                                        finish();
                                    } else {
                                        getPreferences().putBoolean(PreferenceKeys.PREF_IS_USER_ACTIVATED, false);
                                        clearUserData();
                                        // Only this path resets the shared API client before
                                        // leaving; the fromLogin path does not.
                                        ApiClient.resetClient(activity);
                                        navigateTo(StartUpPage.class);
                                        finish();
                                    }
                                    break;
                                case "FAIL":
                                    try {
                                        String msg = response.msg;
                                        // An empty server message falls back to the generic
                                        // server-error text.
                                        if (msg.equalsIgnoreCase("")) {
                                            msg = getString(R.string.oops_something_wrong_server);
                                        }
                                        if (response.lngCode != null) {
                                            languageCode = response.lngCode;
                                        }
                                        // Example: with lngCode "hi", an available locale and
                                        // lngMsg set, lngMsg is shown; if the locale is not
                                        // available, the method returns with no toast; for "en",
                                        // msg is shown as sent.
                                        if (!languageCode.equals("en")) {
                                            if (DeviceUtils.isLocaleAvailable(languageCode)) {
                                                if (response.lngMsg != null) {
                                                    msg = response.lngMsg;
                                                }
                                            } else {
                                                return;
                                            }
                                        }
                                        showLongToast(msg);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                default:
                                    // Any other result shows the server message, or the generic
                                    // error text when the message is empty.
                                    String msg = response.getMsg();
                                    msg = msg.equalsIgnoreCase("") ?
                                            activity.getResources().getString(R.string.oops_something_wrong_server) : msg;
                                    showLongToast(msg);
                                    break;
                            }
                        } else {
                            showToast(getString(R.string.oops_something_wrong_server));
                        }
                    } catch (Exception e) {
                        showProgress(false);
                        e.printStackTrace();
                        showToast("error");
                    }

                }

                @Override
                public void onError(Throwable e) {
                    // Network and parsing failures end here: progress is hidden and only the
                    // generic server-error toast appears; no local data is cleared.
                    showProgress(false);
                    showToast(getString(R.string.oops_something_wrong_server));
                }

                @Override
                public void onComplete() {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
