// Stand-in for the Play services class GoogleMap: keeps the map's markers and camera. No
// renderer runs here, so it writes them as text into its SupportMapFragment's TextView on every
// change, e.g. "Marker: Our location (1.5, 2.5)\nCamera: 1.5, 2.5 zoom 17.0".
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).build();
    private TextView view;

    GoogleMap() {
    }

    /** Places a marker at the options' position and shows it. */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        render();
        return marker;
    }

    /** Moves the camera; with nothing to animate, the move happens at once. */
    public void animateCamera(CameraUpdate update) {
        camera = update.getPosition();
        render();
    }

    /** Shows the map in {@code view} (or nowhere, if null). */
    void attach(TextView view) {
        this.view = view;
        render();
    }

    private void render() {
        if (view == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (Marker marker : markers) {
            text.append("Marker: ");
            if (marker.getTitle() != null) {
                text.append(marker.getTitle()).append(' ');
            }
            text.append(marker.getPosition()).append('\n');
        }
        text.append("Camera: ").append(camera.target.latitude).append(", ")
                .append(camera.target.longitude).append(" zoom ").append(camera.zoom);
        view.setText(text.toString());
    }
}
