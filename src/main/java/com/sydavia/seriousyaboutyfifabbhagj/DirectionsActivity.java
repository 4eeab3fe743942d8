/*
 * Shows a map marker at a destination given by the "lat" and "lng" extras and follows the device's
 * own position through the fused location API, so that tv_directions can open a maps route from
 * the current position to the destination. onCreate parses the extras, builds and connects a
 * GoogleApiClient when Play services are available, and requests the map. onConnected then starts
 * one-second high-accuracy updates that fill cLat and cLng. onPause clears a shared visibility
 * flag and onResume sets it; if the flag is still clear 1.5 s after a pause, the country is looked
 * up by IP and a LogSession record is posted through WebService.
 */
package com.sydavia.seriousyaboutyfifabbhagj;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectionsActivity extends AppCompatActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, WebService.Listener {

    private CameraUpdate mUserLocation;
    /**
     * Destination for the marker and camera, built in onCreate from the parsed extras.
     */
    private LatLng mLatLng;
    /**
     * lat and lng keep the extras as strings (or "0.0") for the directions address.
     */
    private String mAddress, lat, lng;

    /**
     * Passed to startResolutionForResult and matched in onActivityResult to reconnect after the
     * user resolves a Play services problem.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    private Context context;
    private GoogleMap mMap;

    /**
     * Both intervals are in milliseconds, so updates arrive about once per second.
     */
    private static int UPDATE_INTERVAL = 1000;
    private static int FASTEST_INTERVAL = 1000;
    private static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 2;
    private static final int PERMISSION_REQUEST_ACCESS_COARSE_LOCATION = 3;

    private Location mLastLocation;
    /**
     * Device position from the latest update. It stays 0.0 until the first onLocationChanged, so
     * tapping directions before a fix sends saddr=0.0,0.0.
     */
    private double cLat, cLng;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private boolean hasRequestPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_directions);

        context = this;

        // The extras are expected as decimal strings.
        lat = getIntent().getStringExtra("lat");
        lng = getIntent().getStringExtra("lng");

        // Missing or empty extras become "0.0". Any other non-numeric text makes parseDouble below
        // throw NumberFormatException inside onCreate.
        if(lat == null || lat.isEmpty()) lat = "0.0";
        if(lng == null || lng.isEmpty()) lng = "0.0";

        mLatLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));

        //Google play services
        if (checkPlayServices()) {
            // The location request must exist before connect, because onConnected passes it to
            // requestLocationUpdates.
            buildGoogleApiClient();
            createLocationRequest();
        }

        // Without Play services no client is built, so no location updates arrive and cLat and
        // cLng stay 0.0.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }

        // The layout must contain a SupportMapFragment with id map; onMapReady runs once the map
        // is loaded.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        findViewById(R.id.tv_done).setOnClickListener(new OnControlledClickListener() {
            @Override
            public void onControlledClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.tv_directions).setOnClickListener(new OnControlledClickListener() {
            @Override
            public void onControlledClick(View v) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?saddr=" + cLat + "," + cLng + "&daddr=" + lat + "," + lng));
                startActivity(intent);
            }
        });
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. A user-recoverable error also returns false,
     * but without any message; only other errors show the toast.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Registers this activity for connection callbacks and failures, so onConnected or
     * onConnectionFailed follows connect().
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
    }

    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onConnected(Bundle bundle) {

        // Needs either fine or coarse permission. If neither is granted it returns silently, so no
        // location is read and no updates start. This activity does not ask for the permission
        // itself.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The last known location can be null, for example when location is off; displayLocation
        // reports that case.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        displayLocation();
        startLocationUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        // A resolvable failure opens the Play services resolution screen. Its result returns to
        // onActivityResult with code 9000.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this,
                        CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, getString(R.string.error_location), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The client is reconnected only when the resolution ended with RESULT_OK; otherwise location
     * stays unavailable.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CONNECTION_FAILURE_RESOLUTION_REQUEST:
                if (resultCode == RESULT_OK) {
                    mGoogleApiClient.connect();
                }
                break;
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Only reports a missing last location with a toast; a found location is not shown or stored
     * here.
     */
    private void displayLocation() {

        if (mLastLocation == null) {
            Toast.makeText(this, "(Couldn't get the location. Make sure location is enabled on the device)", Toast.LENGTH_SHORT).show();
            return;
        }
    }

    /**
     * The permission check is repeated here before the fused API call. Updates are delivered to
     * onLocationChanged.
     */
    protected void startLocationUpdates() {

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    /**
     * Adds the marker and moves the camera. Any exception here is swallowed, leaving the map
     * without a marker.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;
        try {

            if (mLatLng == null) {
                Geocoder coder = new Geocoder(this);
                List<Address> address = coder.getFromLocationName(mAddress, 1);
                Address location = address.get(0);

                mLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            }

            MarkerOptions markerOptions = new MarkerOptions().title("Our location").position(mLatLng);
            mMap.addMarker(markerOptions);

            // Zoom 17 frames a street-level view around the destination.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(mLatLng)
                    .zoom(17)
                    .build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } catch (Exception ex) {

        }
    }

    /**
     * Only the latest fix is kept, overwriting the previous one.
     */
    @Override
    public void onLocationChanged(Location location) {
        cLat = location.getLatitude();
        cLng = location.getLongitude();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Updates can only be removed through a connected client, so both steps are skipped when
        // it never connected.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag is checked again 1500 ms later. If something such as onResume here sets it back
        // in that time, no session is logged.
        VisibilityManager.setIsVisible(false);

        // A Handler made without a looper uses the current one, the main thread's in onPause, so
        // run executes on the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!VisibilityManager.getIsVisible()) {
                    getCountry();
                }
            }
        }, 1500);
    }

    public void onResume() {
        super.onResume();
        VisibilityManager.setIsVisible(true);
    }

    private void getCountry() {
        // Looks up the country code by IP with a new queue on each call, stopped once the reply or
        // error is in. On error, or if "countryCode" is absent, no session is logged.
        final RequestQueue queue = Volley.newRequestQueue(this);
        String url = getString(R.string.ip_lookup_url);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        queue.stop();
                        try {
                            logSession(response.getString("countryCode"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                    }
                });
        queue.add(jsObjRequest);
    }

    /**
     * Sends one LogSession POST through WebService with six fields. deviceId is the stored GCM
     * token, or an empty string when none is saved.
     */
    private void logSession(String country) {
        WebService webService = new WebService(this, getString(R.string.sydavia_json_log_session), this, WebService.HttpMethod.POST, WebService.RequestCode.LogSession);
        NameValuePair nameValuePairs[] = new NameValuePair[]{
                new BasicNameValuePair("applicationId", Config.appId),
                new BasicNameValuePair("start", VisibilityManager.getStartTime()),
                new BasicNameValuePair("end", VisibilityManager.getDateTimeNow()),
                new BasicNameValuePair("deviceId", PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_gcm_token), "")),
                new BasicNameValuePair("deviceType", "Android"),
                new BasicNameValuePair("country", country)
        };
        // The start time is reset right after execute is called, without waiting for the reply, so
        // the next session is timed from this moment.
        webService.execute(nameValuePairs);
        VisibilityManager.setStartTime();
    }

    /**
     * Replies to the session log are not used.
     */
    @Override
    public void onData(String result, WebService.RequestCode requestCode) {
    }

}
