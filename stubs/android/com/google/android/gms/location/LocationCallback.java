// Stand-in for Google Play services' LocationCallback: receives fixes from
// FusedLocationProviderClient.requestLocationUpdates; both methods do nothing unless overridden.
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
