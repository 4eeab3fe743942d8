// Stand-in for the Play services FusedLocationProviderApi: with no fused provider here, it uses
// Android's LocationManager (GPS and network providers) of the client's context directly.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER
    };

    /** One app listener's hook into a LocationManager. */
    private static final class Registration {
        final LocationManager manager;
        final android.location.LocationListener androidListener;

        Registration(LocationManager manager, android.location.LocationListener androidListener) {
            this.manager = manager;
            this.androidListener = androidListener;
        }
    }

    private final Map<LocationListener, Registration> registrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * The newest last known location among the enabled GPS and network providers, or null if
     * none has one. The caller must hold a location permission.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = managerOf(client);
        Location newest = null;
        for (String provider : PROVIDERS) {
            if (!isEnabled(manager, provider)) {
                continue;
            }
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || isNewer(location, newest))) {
                newest = location;
            }
        }
        return newest;
    }

    /**
     * Asks each enabled provider for updates every request interval, delivered on the main
     * looper and forwarded to {@code listener}. Registering the same listener again replaces its
     * earlier registration.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        LocationManager manager = managerOf(client);
        removeLocationUpdates(client, listener);

        android.location.LocationListener androidListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        for (String provider : PROVIDERS) {
            if (!isEnabled(manager, provider)) {
                continue;
            }
            manager.requestLocationUpdates(provider, request.getInterval(), 0f,
                    androidListener, Looper.getMainLooper());
        }
        registrations.put(listener, new Registration(manager, androidListener));
    }

    /** Stops the updates requested for {@code listener}; does nothing if it has none. */
    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Registration registration = registrations.remove(listener);
        if (registration != null) {
            registration.manager.removeUpdates(registration.androidListener);
        }
    }

    private static LocationManager managerOf(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static boolean isEnabled(LocationManager manager, String provider) {
        return manager.isProviderEnabled(provider);
    }

    private static boolean isNewer(Location a, Location b) {
        if (a.getTime() != b.getTime()) {
            return a.getTime() > b.getTime();
        }
        return a.getElapsedRealtimeNanos() > b.getElapsedRealtimeNanos();
    }
}
