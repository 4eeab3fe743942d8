// Stand-in for the Play services interface OnMapReadyCallback: gets the GoogleMap from
// SupportMapFragment.getMapAsync once the map's view exists.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
