// Stand-in for Google Play services' SettingsClient: the location settings check answers from
// whether Android's GPS provider is on. On: a successful Task with a LocationSettingsResponse.
// Off: a failed Task whose exception is a ResolvableApiException with status RESOLUTION_REQUIRED
// (6), resolved on the system's location settings screen (Settings.ACTION_LOCATION_SOURCE_SETTINGS).
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final LocationManager locationManager;

    public SettingsClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return Tasks.forResult(new LocationSettingsResponse());
        }
        return Tasks.forException(new ResolvableApiException(new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                "RESOLUTION_REQUIRED", new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))));
    }
}
