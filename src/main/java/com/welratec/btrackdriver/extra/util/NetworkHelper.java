/*
 * Checks for a connected or connecting network, and shows a dialog that sends the user to system
 * settings when there is none. The dialog ignores back presses and outside touches, so only its
 * Settings or Cancel button closes it.
 */
package com.welratec.btrackdriver.extra.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.welratec.schoolbusdriver.R;

public class NetworkHelper {

    public static boolean isNetworkAvailable(Context context){
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network still connecting counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static void showNoInternetDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setMessage(context.getString(R.string.no_internet))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.settings), (dialog, id) -> {
                    final Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    // The new-task flag lets the settings screen start even when the context is
                    // not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                })
                .setNegativeButton(context.getString(R.string.cancel), (dialog, id) -> dialog.dismiss());

        AlertDialog alert = builder.create();
        alert.setTitle(context.getString(R.string.network_connection));
        alert.show();
    }
}
