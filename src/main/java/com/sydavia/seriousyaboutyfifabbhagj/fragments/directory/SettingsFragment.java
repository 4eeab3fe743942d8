/*
 * Settings screen: it sets the host activity's header to the "Settings" title with no placeholder
 * image, hides the search bar and loads the default shared preferences. It returns the inflated
 * layout without attaching any list or adapter.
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
import com.sydavia.seriousyaboutyfifabbhagj.SearchResult;
import com.sydavia.seriousyaboutyfifabbhagj.adapter.BrowseAppsAdapter;

import java.util.ArrayList;

public class SettingsFragment extends Fragment {

    private View rootView;
    private Activity act;

    private ArrayList<SearchResult> list = new ArrayList<SearchResult>();
    private ListView listView;
    private BrowseAppsAdapter adapter;
    private SharedPreferences sharedPreferences;

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The fields list, listView and adapter are left unassigned here, so the layout shows only
        // what it defines itself.
        rootView = inflater.inflate(R.layout.fragment_directory_settings, container, false);
        act = getActivity();
        ((MainDirectoryActivity) act).setHeaderPlaceHolder(0);
        ((MainDirectoryActivity) act).setHeaderTitle("Settings");
        ((MainDirectoryActivity) act).hideSearchBar();

        // setups:
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(act);


        return rootView;
    }

}
