package com.welratec.btrackdriver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welratec.btrackdriver.extra.AppPreferences;
import com.welratec.btrackdriver.extra.PreferenceKeys;
import com.welratec.btrackdriver.service.LocationService;
import com.welratec.btrackdriver.service.UserDataService;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("BootCompletedReceiver", "starting service...");
        AppPreferences prefs = new AppPreferences(context);
        // Accepts three boot actions, compared case-insensitively. Any other non-null action
        // changes nothing.
        if (intent.getAction() != null && (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equalsIgnoreCase("android.intent.action.REBOOT")
                || (intent.getAction().equalsIgnoreCase("android.intent.action.QUICKBOOT_POWERON")))) {
            if (prefs.getBoolean(PreferenceKeys.PREF_IS_LOGIN)) {
                context.startService(new Intent(context, UserDataService.class));
                context.startService(new Intent(context, LocationService.class));
            }
            // These resets run after every accepted boot, even when logged out. shutDown 0 marks a
            // completed boot.
            prefs.putBoolean("isTracking", false);
            prefs.putInt("shutDown", 0);

        } else if (intent.getAction() == null) {
            prefs.putInt("shutDown", 1);
        }

    }
}
