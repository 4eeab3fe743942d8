/*
 * Shows the viewing history read from default shared preferences through HistoryHelper, in a
 * HistoryAdapter. It sets the activity's header to the history illustration and title and hides
 * the search bar.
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

import com.sydavia.seriousyaboutyfifabbhagj.HistoryHelper;
import com.sydavia.seriousyaboutyfifabbhagj.MainDirectoryActivity;
import com.sydavia.seriousyaboutyfifabbhagj.R;
import com.sydavia.seriousyaboutyfifabbhagj.SearchResult;
import com.sydavia.seriousyaboutyfifabbhagj.adapter.HistoryAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class HistoryFragment extends Fragment {
    private ListView listView;
    private HistoryAdapter adapter;

    private Activity act;
    private View rootView;
    private SharedPreferences sharedPreferences;

    private ArrayList<SearchResult> list = new ArrayList<>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_directory_history, container, false);
        act = getActivity();

        ((MainDirectoryActivity)act).setHeaderPlaceHolder(R.drawable.illustration_history);
        ((MainDirectoryActivity)act).setHeaderTitle("History");
        ((MainDirectoryActivity)act).hideSearchBar();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(act);
        // Loaded again each time the view is made, so new history shows on the next visit.
        list = HistoryHelper.getHistory(sharedPreferences);

        listView = (ListView) rootView.findViewById(R.id.listview);
        // Collections.reverse reorders the returned list object in place before the adapter
        // receives it.
        Collections.reverse(list);  //Shows the latest added app to be first.

        // No item-click listener is set on the list here, unlike the browse and favourites lists.
        adapter = new HistoryAdapter(act, 0, list);
        listView.setAdapter(adapter);
        return rootView;
    }

}
