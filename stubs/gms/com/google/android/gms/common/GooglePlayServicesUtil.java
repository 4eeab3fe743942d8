// Stand-in for the Play services class GooglePlayServicesUtil: tells the app whether the
// services it calls are there. This stand-in is compiled into the app, so they always are.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    // Errors the user could fix (install, update or enable the services).
    private static final int SERVICE_MISSING = 1;
    private static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    private static final int SERVICE_DISABLED = 3;

    private GooglePlayServicesUtil() {
    }

    /**
     * Returns ConnectionResult.SUCCESS: the stand-in classes ship inside the app itself, so
     * nothing can be missing, outdated or disabled.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** True for the error codes a user can fix by installing, updating or enabling services. */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == SERVICE_MISSING
                || errorCode == SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == SERVICE_DISABLED;
    }
}
