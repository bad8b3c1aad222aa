// Stand-in for Google Play services' Status: a status code and message, and (for codes a user can
// resolve) the plain Intent of the screen that resolves it.
package com.google.android.gms.common.api;

import android.content.Intent;

public final class Status {
    private final int statusCode;
    private final String statusMessage;
    final Intent resolution;

    public Status(int statusCode, String statusMessage, Intent resolution) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
