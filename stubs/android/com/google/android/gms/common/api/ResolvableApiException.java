// Stand-in for Google Play services' ResolvableApiException: a failure the user can resolve on a
// system screen; startResolutionForResult starts that screen (the Status's Intent) for a result.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

public class ResolvableApiException extends ApiException {
    public ResolvableApiException(Status status) {
        super(status);
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startActivityForResult(mStatus.resolution, requestCode);
    }
}
