// Stand-in for the Play services class Api: names one service API (e.g. LocationServices.API)
// that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    /** @param name a readable name of the API, e.g. "LocationServices.API" */
    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
