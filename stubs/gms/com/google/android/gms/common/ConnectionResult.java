// Stand-in for the Play services class ConnectionResult: the outcome of connecting a
// GoogleApiClient here, a status code plus an optional PendingIntent that can fix a failure.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ConnectionResult {

    /** The connection worked. */
    public static final int SUCCESS = 0;

    private final int statusCode;
    private final PendingIntent resolution;

    /**
     * @param statusCode SUCCESS or an error code
     * @param resolution what the user can launch to fix the error, or null if nothing can
     */
    public ConnectionResult(int statusCode, PendingIntent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    /** True if this is an error that comes with a PendingIntent to resolve it. */
    public boolean hasResolution() {
        return statusCode != SUCCESS && resolution != null;
    }

    /**
     * Launches the resolution for a result in {@code activity}, which gets it back in
     * onActivityResult with {@code requestCode}. Does nothing if there is no resolution.
     */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (!hasResolution()) {
            return;
        }
        activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode,
                null, 0, 0, 0);
    }
}
