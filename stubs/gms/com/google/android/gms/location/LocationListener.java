// Stand-in for the Play services interface LocationListener: receives the fixes that
// FusedLocationProviderApi forwards from Android's LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
