// Stand-in for the Play services class LocationRequest: the interval, fastest interval and
// priority an app asks location updates with. FusedLocationProviderApi passes the interval on
// to Android's LocationManager; the other two are only kept (every enabled provider is used).
package com.google.android.gms.location;

public final class LocationRequest {

    /** Ask for the most precise fixes. Kept only: every enabled provider is used anyway. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    // Until set, updates are asked for once an hour.
    private long interval = 60L * 60L * 1000L;
    private long fastestInterval = interval;
    private int priority = PRIORITY_HIGH_ACCURACY;

    public LocationRequest() {
    }

    /** Wanted time between updates, in milliseconds. */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** Shortest time between updates the app can handle, in milliseconds. */
    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    long getInterval() {
        return interval;
    }
}
