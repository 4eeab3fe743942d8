/*
 * Shows the directory's map screen. When its view is created, it sets the host activity's header
 * image and title, shows the search bar, and asks the map child fragment declared in the layout
 * for its map, with this fragment as the OnMapReadyCallback.
 */
package com.sydavia.seriousyaboutyfifabbhagj.fragments.directory;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sydavia.seriousyaboutyfifabbhagj.MainDirectoryActivity;
import com.sydavia.seriousyaboutyfifabbhagj.R;
import com.sydavia.seriousyaboutyfifabbhagj.adapter.BrowseAppsAdapter;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

public class MapsFragment extends Fragment implements OnMapReadyCallback{

    private View rootView;
    private Activity act;
    private GoogleMap mMap;
    private SharedPreferences sharedPreferences;
    private GoogleApiClient mGoogleApiClient;
    private ListView listView;
    private BrowseAppsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView=inflater.inflate(R.layout.fragment_directory_map, container, false);

        // The casts below assume the host activity is a MainDirectoryActivity.
        act=getActivity();

        ((MainDirectoryActivity)act).setHeaderPlaceHolder(R.drawable.illustration_map);
        ((MainDirectoryActivity)act).setHeaderTitle("Map");
        ((MainDirectoryActivity)act).showSearchBar();

        sharedPreferences= PreferenceManager.getDefaultSharedPreferences(act);

        // The map fragment is found through the child fragment manager, because it is nested in
        // this fragment's layout; getMapAsync later calls onMapReady on the main thread with the
        // map.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        return rootView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

    }
}
