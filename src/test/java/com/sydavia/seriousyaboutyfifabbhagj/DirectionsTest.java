/*
 * Robolectric tests for DirectionsActivity, which is started by open with lat and lng string
 * extras. open builds and sets up the activity, then drains the main looper so posted work runs
 * before any assertion. The map view's text shows the marker and camera state. link clicks the
 * directions view and returns the data string of the view intent that click starts, so tests can
 * compare its start and destination coordinates. Location state is arranged on the shadow
 * LocationManager before open, so it is in place when the activity starts.
 */
package com.sydavia.seriousyaboutyfifabbhagj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.sydavia.seriousyaboutyfifabbhagj.fragments.directory.MapsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DirectionsTest extends AppTestBase {
    /**
     * Both extras are passed as strings, so callers can test empty text. lat is always put, even
     * when empty, while lng is left out entirely when null.
     */
    private DirectionsActivity open(String lat, String lng) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DirectionsActivity.class);
        intent.putExtra("lat", lat);
        if (lng != null) {
            intent.putExtra("lng", lng);
        }
        DirectionsActivity activity = Robolectric.buildActivity(DirectionsActivity.class, intent).setup().get();
        // Runs whatever the activity posted to the main looper during setup before the caller
        // inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The tests give the seeded last-known fix time 1000 and the simulated fix time 2000, so the
     * simulated fix is the newer one.
     */
    private static Location fix(double lat, double lng, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        return location;
    }

    private static String link(DirectionsActivity activity) {
        // The click must start a view intent. If it starts none, view is null and the assertion
        // throws before the data string is read.
        activity.findViewById(R.id.tv_directions).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    @Test
    public void showsOurLocationMarkerWithTheCameraOnItAtZoom17() {
        DirectionsActivity activity = open("51.5", "-0.25");

        // The marker and the camera both sit on the destination from the extras, at zoom 17.
        assertEquals("Marker: Our location (51.5, -0.25)\nCamera: 51.5, -0.25 zoom 17.0",
                text(activity, R.id.map));
    }

    @Test
    public void directionsStartFromTheLatestLocationFix() {
        // Granting fine location and enabling GPS lets a last known fix be found. That seeded fix
        // at 1, 2 is then superseded by the simulated one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(1, 2, 1000));

        DirectionsActivity activity = open("51.5", "-0.25");
        assertNull(ShadowToast.getLatestToast()); // the last fix was found
        // The newer fix at 48.75, 2.5 must become the start address, while the destination keeps
        // the extra values.
        shadowOf(manager).simulateLocation(fix(48.75, 2.5, 2000));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("http://maps.google.com/maps?saddr=48.75,2.5&daddr=51.5,-0.25", link(activity));
    }

    @Test
    public void withoutPermissionEmptyExtrasGiveZeroesAndDoneGoesBack() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // An empty lat and a missing lng both come out as 0.0 in the marker, camera and link. No
        // permission is granted here, so the simulated fix does not reach the link either.
        DirectionsActivity activity = open("", null);
        shadowOf(manager).simulateLocation(fix(48.75, 2.5, 2000));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Marker: Our location (0.0, 0.0)\nCamera: 0.0, 0.0 zoom 17.0", text(activity, R.id.map));
        assertEquals("http://maps.google.com/maps?saddr=0.0,0.0&daddr=0.0,0.0", link(activity));
        assertNull(ShadowToast.getLatestToast()); // no location was asked for
        // The done view finishes the activity.
        activity.findViewById(R.id.tv_done).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mapScreenShowsItsHeaderAndMap() {
        MainDirectoryActivity activity = launchDirectory();
        // Screen 10 should put a MapsFragment in the container under the title Map.
        activity.navigate(10);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Map", text(activity, R.id.header_title));
        Fragment maps = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(maps instanceof MapsFragment);
        // The map is a child fragment held by the MapsFragment's own manager, not the activity's.
        // Its camera text reads 0.0, 0.0 zoom 0.0.
        Fragment map = maps.getChildFragmentManager().findFragmentById(R.id.map);
        assertTrue(texts(activity.findViewById(R.id.container)).contains("Camera: 0.0, 0.0 zoom 0.0"));
        assertTrue(map.getView().isShown());
    }
}
