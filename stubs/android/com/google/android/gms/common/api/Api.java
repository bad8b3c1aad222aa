// Stand-in for Google Play services' Api: names a Play services API a GoogleApiClient is built
// with (LocationServices.API).
package com.google.android.gms.common.api;

public final class Api {
    public final String name;

    public Api(String name) {
        this.name = name;
    }
}
