/*
 * Shows a list of app search results that the directory activity supplies from outside. The view
 * starts with the list hidden, the progress bar hidden, the info text "No apps found" and
 * pull-to-refresh off. The activity then drives it through showList, clearList, the progress
 * methods, setInfoText and enabledSwipe. Tapping a row hands its result to the activity. Pulling
 * to refresh hides the list and asks the activity to refresh.
 */
package com.sydavia.seriousyaboutyfifabbhagj.fragments.directory;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydavia.seriousyaboutyfifabbhagj.MainDirectoryActivity;
import com.sydavia.seriousyaboutyfifabbhagj.R;
import com.sydavia.seriousyaboutyfifabbhagj.SearchResult;
import com.sydavia.seriousyaboutyfifabbhagj.adapter.BrowseAppsAdapter;

import java.util.ArrayList;

public class BrowseAppsFragment extends Fragment {
    private ListView listView;
    private BrowseAppsAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    private Activity act;
    private View rootView;
    private SharedPreferences sharedPreferences;

    /**
     * showList replaces this list wholesale. Row clicks index into it, so it must stay the same
     * list the adapter shows.
     */
    private ArrayList<SearchResult> list = new ArrayList<>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_directory_browse_apps, container, false);
        act = getActivity();

        ((MainDirectoryActivity)act).setHeaderPlaceHolder(R.drawable.illustration_main_screen);
        ((MainDirectoryActivity)act).setHeaderTitle("Browse Apps");
        ((MainDirectoryActivity)act).showSearchBar();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(act);

        listView = (ListView) rootView.findViewById(R.id.listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MainDirectoryActivity)act).goToAppAndAddToRecentAndHistory(list.get(position));
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped and the list hidden at once, before the activity is
                // asked to refresh.
                swipeRefreshLayout.setRefreshing(false);
                clearList();
                ((MainDirectoryActivity)act).refreshBrowseFragment();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Refresh is allowed only when row 0 is first and its top is at 0 or below,
                // meaning it is not partly scrolled off. With no children the top counts as 0, so
                // an empty list allows the swipe.
                int topRowVerticalPosition =
                        (listView == null || listView.getChildCount() == 0) ?
                                0 : listView.getChildAt(0).getTop();
                swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

        // Empty starting state, kept until the activity calls showList.
        hideProgressBar();
        clearList();
        setInfoText("No apps found");
        enabledSwipe(false);
        return rootView;
    }

    public void showList(ArrayList<SearchResult> data){
        // The given list is used as is, not copied, and a new adapter is built on every call.
        list = data;
        listView.setVisibility(View.VISIBLE);
        adapter = new BrowseAppsAdapter(act, 0, list);
        listView.setAdapter(adapter);
    }

    public void clearList(){
        listView.setVisibility(View.GONE);
        // Removing the adapter drops the shown rows. The list field keeps its old contents until
        // showList replaces it.
        listView.setAdapter(null);
    }

    public void hideProgressBar(){
        rootView.findViewById(R.id.progress).setVisibility(View.GONE);
    }

    public void showProgressBar(){
        rootView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    public void setInfoText(String text){
        TextView tv = (TextView) rootView.findViewById(R.id.tv_info);
        tv.setText(text);
    }

    public void enabledSwipe(boolean enabled){
        swipeRefreshLayout.setEnabled(enabled);
    }
}
