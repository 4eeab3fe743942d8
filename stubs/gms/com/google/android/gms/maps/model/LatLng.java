// Stand-in for the Play services class LatLng: a latitude/longitude pair in degrees.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** E.g. "(1.5, 2.5)". */
    @Override
    public String toString() {
        return "(" + latitude + ", " + longitude + ")";
    }
}
