// Stand-in for the Play services class Marker: a marker GoogleMap.addMarker has placed on the
// map (which shows it as a line of text).
package com.google.android.gms.maps.model;

public final class Marker {

    private final String title;
    private final LatLng position;

    /** Made by GoogleMap.addMarker from the options the app passed. */
    public Marker(MarkerOptions options) {
        this.title = options.getTitle();
        this.position = options.getPosition();
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }
}
