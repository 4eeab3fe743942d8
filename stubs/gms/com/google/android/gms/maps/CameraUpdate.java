// Stand-in for the Play services class CameraUpdate: a camera move made by
// CameraUpdateFactory and carried out by GoogleMap.animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    private final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }

    /** Where the camera ends up when this update is applied. */
    CameraPosition getPosition() {
        return position;
    }
}
