// Stand-in for the Play services class MarkerOptions: the title and position of a marker the
// app wants GoogleMap.addMarker to place.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private String title;
    private LatLng position;

    public MarkerOptions() {
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }
}
