/*
 * Shows the favourites stored in default shared preferences, loaded through FavouritesHelper into
 * a FavouritesAdapter. Tapping a row sends that adapter's item to the directory activity. The
 * activity can filter the rows with a search query or swap the data through resetList.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydavia.seriousyaboutyfifabbhagj.FavouritesHelper;
import com.sydavia.seriousyaboutyfifabbhagj.MainDirectoryActivity;
import com.sydavia.seriousyaboutyfifabbhagj.R;
import com.sydavia.seriousyaboutyfifabbhagj.SearchResult;
import com.sydavia.seriousyaboutyfifabbhagj.adapter.FavouritesAdapter;

import java.util.ArrayList;

public class FavouritesFragment extends Fragment {
    private ListView listView;
    private FavouritesAdapter adapter;

    private Activity act;
    private View rootView;
    private SharedPreferences sharedPreferences;

    private ArrayList<SearchResult> list = new ArrayList<>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_directory_favourites, container, false);
        act = getActivity();

        ((MainDirectoryActivity)act).setHeaderPlaceHolder(R.drawable.illustration_favourites);
        ((MainDirectoryActivity)act).setHeaderTitle("Favourites");
        ((MainDirectoryActivity)act).showSearchBar();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(act);
        // Read once per view creation. Favourites changed elsewhere show up only when the view is
        // made again or resetList is called.
        list = FavouritesHelper.getFavourites(sharedPreferences);

        listView = (ListView) rootView.findViewById(R.id.listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MainDirectoryActivity)act).goToAppAndAddToRecentAndHistory(adapter.getItem(position));
            }
        });

        adapter = new FavouritesAdapter(act, 0, list);
        listView.setAdapter(adapter);

        // The empty message is set only here, from the initial load. resetList and filter do not
        // update it.
        if (list.size() == 0)
            setInfoText("No apps found");
        else
            setInfoText("");
        return rootView;
    }

    public void setInfoText(String text){
        TextView tv = (TextView) rootView.findViewById(R.id.tv_info);
        tv.setText(text);
    }

    public void resetList(ArrayList<SearchResult> data){
        adapter.setList(data);
    }

    public void filter(String query){
        // Does nothing before onCreateView has built the adapter.
        if(adapter != null){
            adapter.filter(query);
        }
    }
}
