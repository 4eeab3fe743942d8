/*
 * Builds the directory's main screen from three sources: a recent-app card read from shared
 * preferences, a featured-apps pager and a newest-apps list, each list filled by its own Volley
 * request. onCreateView wires the views, creates a request queue and calls callApis, which cancels
 * pending requests and then starts both fetches. Each fetch clears its list and shows its spinner
 * first. notifySuccess tells the replies apart by request code, so they can arrive in either
 * order, and turns each JSON array into SearchResult items with favourite flags before building a
 * new adapter. The item field carries the recent app from setRecentApp to the card's click
 * handler.
 */
package com.sydavia.seriousyaboutyfifabbhagj.fragments.directory;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.sydavia.seriousyaboutyfifabbhagj.CustomVolleyRequest;
import com.sydavia.seriousyaboutyfifabbhagj.FavouritesHelper;
import com.sydavia.seriousyaboutyfifabbhagj.HistoryHelper;
import com.sydavia.seriousyaboutyfifabbhagj.MainDirectoryActivity;
import com.sydavia.seriousyaboutyfifabbhagj.OnControlledClickListener;
import com.sydavia.seriousyaboutyfifabbhagj.R;
import com.sydavia.seriousyaboutyfifabbhagj.SearchResult;
import com.sydavia.seriousyaboutyfifabbhagj.TimeAgo;
import com.sydavia.seriousyaboutyfifabbhagj.adapter.FeaturedAppAdapter;
import com.sydavia.seriousyaboutyfifabbhagj.adapter.NewAppsAdapter;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewMainScreenFragment extends Fragment implements CustomVolleyRequest.IResult{

    private View rootView;
    private Activity act;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SharedPreferences sharedPreferences;
    private RequestQueue requestQueue;
    /**
     * One SearchResult is reused for the recent-app card: setRecentApp overwrites its icon, name
     * and id, and the card's click handler adds it to history.
     */
    private SearchResult item;

    private ViewPager viewPager;
    private CircleIndicator indicator;
    private FeaturedAppAdapter featuredAppAdapter;
    /**
     * Cleared by getFeaturedApps, appended to in notifySuccess, and passed to the pager adapter.
     */
    private ArrayList<SearchResult> featuredApps=new ArrayList<>();

    private NewAppsAdapter newAppsAdapter;
    /**
     * The list's click handler indexes this list by the tapped row's position.
     */
    private ArrayList<SearchResult> newApps=new ArrayList<>();
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView=inflater.inflate(R.layout.fragment_directory_main_screen, container, false);

        act=getActivity();

        ((MainDirectoryActivity)act).setHeaderPlaceHolder(R.drawable.illustration_main_screen);
        ((MainDirectoryActivity)act).setHeaderTitle("Main Screen");
        ((MainDirectoryActivity)act).showSearchBar();

        // Must be created before setRecentApp, which writes into it.
        item=new SearchResult();

        // Most recent app used
        setRecentApp();

        // Used by notifySuccess and the featured adapter; setRecentApp fetches the default
        // preferences itself, so it can run before this line.
        sharedPreferences= PreferenceManager.getDefaultSharedPreferences(act);

        rootView.findViewById(R.id.holder_recent_app).setOnClickListener(new OnControlledClickListener() {
            @Override
            public void onControlledClick(View view) {
                SharedPreferences stickyPreference = PreferenceManager.getDefaultSharedPreferences(act);
                // The id is read before anything changes and is passed to getConfig at the end.
                String packageName=stickyPreference.getString("recent_app_id", "");
                SharedPreferences.Editor editor=stickyPreference.edit();
                // commit writes synchronously, so the setRecentApp call below reads the new time
                // and shows a fresh "Last used" text.
                editor.putLong("recent_time",System.currentTimeMillis()).commit();

                // The card is visible only when recent_app_id is set, so setRecentApp has already
                // filled item with that app's id, name and icon.
                HistoryHelper.addToHistory(act, stickyPreference,item);
                setRecentApp();
                ((MainDirectoryActivity)act).getConfig(packageName);
            }
        });

        swipeRefreshLayout=(SwipeRefreshLayout)rootView.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh reruns both fetches, and the refresh spinner stops at the first reply
                // or error from either request.
                callApis();
            }
        });

        viewPager=(ViewPager)rootView.findViewById(R.id.viewpager);

        // Setting ontouch Listener for the view pager, making the swipe to refresh false while
        // swiping on the viewpager.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Only a drag disables pull-to-refresh; lifting or cancelling turns it back on,
                // and returning false lets the pager still scroll.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        swipeRefreshLayout.setEnabled(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        swipeRefreshLayout.setEnabled(false);
                        break;
                }
                return false;
            }
        });

        indicator=(CircleIndicator) rootView.findViewById(R.id.indicator);

        listView=(ListView) rootView.findViewById(R.id.listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ((MainDirectoryActivity)act).goToAppAndAddToRecentAndHistory(newApps.get(i));
                // Re-reads the recent-app keys so the card shows whatever values the activity call
                // left in preferences.
                setRecentApp();
            }
        });

        // Setting ontouch Listener for the listview, making the swipe to refresh false while
        // swiping on the listview.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Same rule as the pager, so dragging the list can't start a refresh.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        swipeRefreshLayout.setEnabled(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        swipeRefreshLayout.setEnabled(false);
                        break;
                }
                return false;
            }
        });

        // Must exist before callApis, which hands it to both requests.
        requestQueue=Volley.newRequestQueue(act);
        callApis();

        return rootView;
    }

    private void callApis(){
       // Cancelling first keeps a reply from the previous round from appending to lists that the
       // fetches below clear, which would duplicate items.
       cancelApis();

        // Both requests share the queue and run at the same time; their replies are told apart by
        // request code.
        getFeaturedApps();
        getNewestApps();
    }

    private void cancelApis(){
        rootView.findViewById(R.id.featured_apps_progress).setVisibility(View.GONE);
        rootView.findViewById(R.id.new_apps_progress).setVisibility(View.GONE);

        if (requestQueue!=null) {
            // cancelAll drops queued requests whose tag equals the code's name, so there is one
            // call for each request kind.
            requestQueue.cancelAll(CustomVolleyRequest.RequestCode.GetFeaturedApps.toString());
            requestQueue.cancelAll(CustomVolleyRequest.RequestCode.GetNewestApps.toString());
        }
    }

    // Setting most recent app
    public void setRecentApp(){
        SharedPreferences stickyPreference = PreferenceManager.getDefaultSharedPreferences(act);
        // An empty id, which is also the value when the key was never written, hides the card.
        String packageName=stickyPreference.getString("recent_app_id", "");
        if (packageName.equals(""))
            rootView.findViewById(R.id.holder_recent_app).setVisibility(View.GONE);
        else {
            rootView.findViewById(R.id.holder_recent_app).setVisibility(View.VISIBLE);
            item.setIconUrl(stickyPreference.getString("recent_app_icon", ""));
            item.setName(stickyPreference.getString("recent_app_name", ""));
            // The last-used text comes from recent_time, which falls back to 0 when it was never
            // stored.
            item.setId(packageName);

            ((SimpleDraweeView)rootView.findViewById(R.id.iv_recent_app_icon)).setImageURI(item.getIconUrl());
            ((TextView)rootView.findViewById(R.id.tv_recent_app_name)).setText(item.getName());
            ((TextView)rootView.findViewById(R.id.tv_last_used)).setText("Last used:\n"+ TimeAgo.getTimeAgo(stickyPreference.getLong("recent_time",0L)));
        }
    }

    @Override
    public void notifySuccess(CustomVolleyRequest.RequestCode requestCode, String response) {
        // Runs once per request, so the refresh spinner stops at whichever reply comes first.
        swipeRefreshLayout.setRefreshing(false);
        switch (requestCode) {
            case GetNewestApps:
                rootView.findViewById(R.id.new_apps_progress).setVisibility(View.GONE);

                try {
                    // A reply that isn't a JSON array throws, and the catch then leaves the list
                    // without an adapter and the count as getNewestApps set it.
                    JSONArray jsonArray=new JSONArray(response);

                    // Adding response's JSONObject items to the arrayList accordingly
                    // * set as favourite if already in favourites, then added into the list
                    for (int i=0; i<jsonArray.length(); i++){
                        JSONObject jsonObject=jsonArray.getJSONObject(i);
                        SearchResult item=new SearchResult(jsonObject);
                        if (FavouritesHelper.isInFavourites(item.getId(),sharedPreferences))
                            item.setFavourite(true);
                        newApps.add(item);
                    }

                    // Setting new apps count text and its listview accordingly
                    ((TextView)rootView.findViewById(R.id.new_apps_count)).setText(newApps.size()+" new apps");
                    // Example: a 12-item reply sets the text to "12 new apps" before the adapter
                    // is attached.
                    newAppsAdapter=new NewAppsAdapter(act,0,newApps);
                    listView.setAdapter(newAppsAdapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case GetFeaturedApps:
                rootView.findViewById(R.id.featured_apps_progress).setVisibility(View.GONE);
                try {
                    // A parse failure here skips the adapter, leaving the pager blank and its
                    // empty text showing.
                    JSONArray jsonArray=new JSONArray(response);

                    // Adding response's JSONObject items to the arrayList accordingly
                    // * set as favourite if already in favourites, then added into the list
                    for (int i=0; i<jsonArray.length(); i++){
                        JSONObject jsonObject=jsonArray.getJSONObject(i);
                        SearchResult item=new SearchResult(jsonObject);
                        if (FavouritesHelper.isInFavourites(item.getId(),sharedPreferences))
                            item.setFavourite(true);
                        featuredApps.add(item);
                    }

                    // Hide featured app empty text if featuredList isn't 0 and setting its viewpager and indicator accordingly
                    if (featuredApps.size()!=0)
                        rootView.findViewById(R.id.featured_apps_count).setVisibility(View.GONE);
                    // The empty text stays when the reply has no items; the new adapter and
                    // indicator replace the ones cleared in getFeaturedApps.
                    featuredAppAdapter=new FeaturedAppAdapter(act,featuredApps,sharedPreferences);
                    viewPager.setAdapter(featuredAppAdapter);
                    indicator.setVisibility(View.VISIBLE);
                    indicator.setViewPager(viewPager);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void notifyError(CustomVolleyRequest.RequestCode requestCode, VolleyError error) {
        // The failed section keeps the cleared state its fetch method set up.
        swipeRefreshLayout.setRefreshing(false);
        // Only the failed request's spinner is hidden; the other request keeps running.
        rootView.findViewById(requestCode == CustomVolleyRequest.RequestCode.GetFeaturedApps
                ? R.id.featured_apps_progress : R.id.new_apps_progress).setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.v("sak","destroy");

        swipeRefreshLayout.setRefreshing(false);

        cancelApis();
        // The queue made with the view is stopped, which ends its dispatcher threads.
        requestQueue.stop();
    }

    // Getting Newest Apps via API
    private void getNewestApps(){
        // Clearing before the request is sent means the reply fills an empty list, and the count
        // reads "0 new apps" until then.
        newApps.clear();
        listView.setAdapter(null);
        rootView.findViewById(R.id.new_apps_progress).setVisibility(View.VISIBLE);
        ((TextView)rootView.findViewById(R.id.new_apps_count)).setText(newApps.size()+" new apps");

        new CustomVolleyRequest(act, getString(R.string.sydavia_json_get_newest_apps),
                this, CustomVolleyRequest.HttpMethod.JSON, CustomVolleyRequest.RequestCode.GetNewestApps,null,requestQueue);
    }

    // Getting Featured Apps via API
    private void getFeaturedApps(){
        // The pager stays blank, with its indicator hidden and its empty text shown, until a reply
        // arrives.
        featuredApps.clear();
        viewPager.setAdapter(null);
        indicator.setVisibility(View.GONE);
        rootView.findViewById(R.id.featured_apps_progress).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.featured_apps_count).setVisibility(View.VISIBLE);

        // The reply returns to notifySuccess or notifyError under GetFeaturedApps.
        new CustomVolleyRequest(act, getString(R.string.sydavia_json_get_featured_apps),
                this, CustomVolleyRequest.HttpMethod.JSON, CustomVolleyRequest.RequestCode.GetFeaturedApps,null,requestQueue);
    }

    // Updating state of favourites in the adapters
    public void updateAdapters(){
        // Adapters exist only after a successful reply, so each one is null-checked before
        // updateList refreshes its favourite state.
        if (newAppsAdapter!=null)
            newAppsAdapter.updateList();
        if (featuredAppAdapter!=null)
        featuredAppAdapter.updateList();
    }
}
