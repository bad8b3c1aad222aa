package com.welratec.btrackdriver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welratec.btrackdriver.extra.AppPreferences;
import com.welratec.btrackdriver.extra.PreferenceKeys;
import com.welratec.btrackdriver.service.LocationService;

public class GPSEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any non-null action restarts the location service, but only while the driver is logged
        // in.
        if (intent.getAction() != null) {
            AppPreferences prefs = new AppPreferences(context);
            if (prefs.getBoolean(PreferenceKeys.PREF_IS_LOGIN)) {
                Intent serviceIntent = new Intent(context, LocationService.class);
                context.startService(serviceIntent);
            }
        }
    }
}
