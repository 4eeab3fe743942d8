/*
 * Shows three rankings of apps fetched by one request: items tagged daily go to a swipeable today
 * pager, items tagged weekly go to a week pager, and all other items go to a month list.
 * onCreateView wires the views and touch handling, creates a Volley queue and calls callApi.
 * callApi cancels any pending request, then getHottestApps resets the three sections, shows their
 * spinners and sends the request with this fragment as the callback. notifySuccess parses the JSON
 * array, marks favourites from shared preferences, sorts the items into the three lists and builds
 * a fresh adapter for each. notifyError and onDestroy hide the spinners and cancel the request.
 */
package com.sydavia.seriousyaboutyfifabbhagj.fragments.directory;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.sydavia.seriousyaboutyfifabbhagj.MainDirectoryActivity;
import com.sydavia.seriousyaboutyfifabbhagj.R;
import com.sydavia.seriousyaboutyfifabbhagj.SearchResult;
import com.sydavia.seriousyaboutyfifabbhagj.adapter.HottestMonthAdapter;
import com.sydavia.seriousyaboutyfifabbhagj.adapter.HottestTodayAdapter;
import com.sydavia.seriousyaboutyfifabbhagj.adapter.HottestWeekAdapter;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing IResult lets the request report back through notifySuccess and notifyError, keyed
 * by request code.
 */
public class HottestFragment extends Fragment implements CustomVolleyRequest.IResult{

    private View rootView;
    /**
     * Host activity, cast to MainDirectoryActivity for header, search bar and navigation calls, so
     * this fragment only works inside that activity.
     */
    private Activity act;
    /**
     * Default preferences, used to check which fetched apps are favourites and passed to the today
     * and week adapters.
     */
    private SharedPreferences sharedPreferences;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Created in onCreateView and stopped in onDestroy; cancelApi checks it for null because it is
     * unset until then.
     */
    private RequestQueue requestQueue;

    private ViewPager todayViewPager;
    private CircleIndicator todayIndicator;
    private HottestTodayAdapter hottestTodayAdapter;
    /**
     * The lists are kept for the fragment's life, cleared before each request and refilled in
     * notifySuccess, and these same list objects are passed to the adapters.
     */
    private ArrayList<SearchResult> todayList=new ArrayList<>();

    private ViewPager weekViewPager;
    private CircleIndicator weekIndicator;
    private HottestWeekAdapter hottestWeekAdapter;
    private ArrayList<SearchResult> weekList=new ArrayList<>();

    private HottestMonthAdapter hottestMonthAdapter;
    /**
     * The month row click handler uses the tapped position as an index into this list.
     */
    private ArrayList<SearchResult> monthList=new ArrayList<>();
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView=inflater.inflate(R.layout.fragment_directory_hottest, container, false);

        act=getActivity();

        ((MainDirectoryActivity)act).setHeaderPlaceHolder(R.drawable.illustration_hottest);
        ((MainDirectoryActivity)act).setHeaderTitle("Hottest");
        ((MainDirectoryActivity)act).hideSearchBar();

        sharedPreferences= PreferenceManager.getDefaultSharedPreferences(act);

        todayViewPager=(ViewPager)rootView.findViewById(R.id.viewpager_today);
        weekViewPager=(ViewPager)rootView.findViewById(R.id.viewpager_week);

        todayIndicator=(CircleIndicator) rootView.findViewById(R.id.indicator_today);
        weekIndicator =(CircleIndicator) rootView.findViewById(R.id.indicator_week);

        swipeRefreshLayout=(SwipeRefreshLayout)rootView.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh reruns the whole fetch, and notifySuccess or notifyError stops
                // the refresh spinner.
                callApi();
            }
        });

        listView=(ListView) rootView.findViewById(R.id.listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Opens the tapped month entry through the activity, using position i as an index into
            // monthList.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ((MainDirectoryActivity)act).goToAppAndAddToRecentAndHistory(monthList.get(i));
            }
        });

        // Setting ontouch Listener for the view pagers, making the swipe to refresh false while
        // swiping on the viewpagers.
        weekViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // ACTION_DOWN and other actions leave the refresh layout as it is; only a drag
                // disables it, and lifting or cancelling turns it back on.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        swipeRefreshLayout.setEnabled(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        swipeRefreshLayout.setEnabled(false);
                        break;
                }
                // Returning false leaves the event unconsumed, so the pager still receives it and
                // scrolls.
                return false;
            }
        });
        todayViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Same rule as the week pager, so a sideways drag on today's pager can't start a
                // refresh.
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

        // Setting ontouch Listener for the listview, making the swipe to refresh false while
        // swiping on the listview.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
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

        // The queue must exist before callApi, because getHottestApps hands it to the request.
        requestQueue=Volley.newRequestQueue(act);
        callApi();

        return rootView;
    }

    private void callApi(){
        // Cancelling first stops a reply from an earlier refresh from appending items to the lists
        // that getHottestApps is about to clear, which would duplicate entries.
        cancelApi();

        getHottestApps();
    }

    private void cancelApi(){
        // All three spinners are hidden, because they all belong to the single request being
        // dropped.
        rootView.findViewById(R.id.today_apps_progress).setVisibility(View.GONE);
        rootView.findViewById(R.id.week_apps_progress).setVisibility(View.GONE);
        rootView.findViewById(R.id.month_apps_progress).setVisibility(View.GONE);

        // cancelAll drops queued requests whose tag equals the request code's name.
        if (requestQueue!=null)
            requestQueue.cancelAll(CustomVolleyRequest.RequestCode.GetHottestApps.toString());
    }

    // Getting Hottest Apps via API
    private void getHottestApps(){

        // Clear today list, reset today's view pager and hide its indicator
        todayList.clear();
        // Removing the adapter blanks the pager until a new one is built from the reply, and the
        // empty-text view stays shown until the reply has items.
        todayViewPager.setAdapter(null);
        todayIndicator.setVisibility(View.GONE);
        rootView.findViewById(R.id.today_apps_progress).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.today_apps_count).setVisibility(View.VISIBLE);

        // Clear week list, reset week's view pager and hide its indicator
        weekList.clear();
        weekViewPager.setAdapter(null);
        weekIndicator.setVisibility(View.GONE);
        rootView.findViewById(R.id.week_apps_progress).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.week_apps_count).setVisibility(View.VISIBLE);

        // Clear month list and reset the listview
        monthList.clear();
        listView.setAdapter(null);
        // The month count reads "0 new apps" here, because monthList was just cleared.
        rootView.findViewById(R.id.month_apps_progress).setVisibility(View.VISIBLE);
        ((TextView)rootView.findViewById(R.id.month_apps_count)).setText(monthList.size()+" new apps");

        // The queue and this fragment are handed to the request, and the reply arrives in
        // notifySuccess or notifyError under GetHottestApps.
        new CustomVolleyRequest(act, getString(R.string.sydavia_json_get_hottest_apps),
                this, CustomVolleyRequest.HttpMethod.JSON, CustomVolleyRequest.RequestCode.GetHottestApps,null,requestQueue);
    }

    // Updating state of favourites in the adapters
    public void updateAdapters(){
        // Adapters exist only after the first successful reply, so each one is null-checked before
        // updateList refreshes its favourite state.
        if (hottestTodayAdapter!=null)
        hottestTodayAdapter.updateList();

        if (hottestWeekAdapter!=null)
        hottestWeekAdapter.updateList();

        if (hottestMonthAdapter!=null)
        hottestMonthAdapter.updateList();
    }

    @Override
    public void notifySuccess(CustomVolleyRequest.RequestCode requestCode, String response) {
        // Stops the pull-to-refresh spinner whatever the request code.
        swipeRefreshLayout.setRefreshing(false);
        switch (requestCode) {
            case GetHottestApps:
                rootView.findViewById(R.id.month_apps_progress).setVisibility(View.GONE);
                rootView.findViewById(R.id.week_apps_progress).setVisibility(View.GONE);
                rootView.findViewById(R.id.today_apps_progress).setVisibility(View.GONE);

                try {
                    // If the reply isn't a JSON array or an item lacks a Tag field, a
                    // JSONException is thrown and the catch skips building all three adapters,
                    // leaving any items already added in the lists.
                    JSONArray jsonArray=new JSONArray(response);

                    // Adding response's JSONObject items to the arrayList accordingly
                    // * set as favourite if already in favourites, then added into the list by its tag
                    for (int i=0; i<jsonArray.length(); i++){
                        JSONObject jsonObject=jsonArray.getJSONObject(i);
                        SearchResult item=new SearchResult(jsonObject);
                        // Favourite state comes from local preferences, looked up by item id, not
                        // from the server.
                        if (FavouritesHelper.isInFavourites(item.getId(),sharedPreferences))
                            item.setFavourite(true);

                        // Lowercasing makes the match case-insensitive: "Daily" goes to today,
                        // "WEEKLY" goes to week, and any other tag, such as "monthly", goes to the
                        // month list.
                        String tag=jsonObject.getString("Tag").toLowerCase();
                        if (tag.equals("daily"))
                            todayList.add(item);
                        else if (tag.equals("weekly"))
                            weekList.add(item);
                        else
                            monthList.add(item);
                    }

                    // Hide today apps empty text if todayList isn't 0 and setting its viewpager and indicator accordingly
                    if (todayList.size()!=0)
                        rootView.findViewById(R.id.today_apps_count).setVisibility(View.GONE);
                    // A new adapter is made on every reply, and the indicator is bound after
                    // setAdapter so it draws one dot per page of that adapter.
                    hottestTodayAdapter=new HottestTodayAdapter(act,todayList,sharedPreferences);
                    todayViewPager.setAdapter(hottestTodayAdapter);
                    todayIndicator.setVisibility(View.VISIBLE);
                    todayIndicator.setViewPager(todayViewPager);

                    // Hide week apps empty text if weekList isn't 0 and setting its viewpager and indicator accordingly
                    if (weekList.size()!=0)
                        rootView.findViewById(R.id.week_apps_count).setVisibility(View.GONE);
                    hottestWeekAdapter=new HottestWeekAdapter(act,weekList,sharedPreferences);
                    weekViewPager.setAdapter(hottestWeekAdapter);
                    weekIndicator.setVisibility(View.VISIBLE);
                    weekIndicator.setViewPager(weekViewPager);

                    ((TextView)rootView.findViewById(R.id.month_apps_count)).setText(monthList.size()+" new apps");
                    // Example: a reply with five items, one tagged daily and one weekly, leaves
                    // three here and sets the text to "3 new apps".
                    hottestMonthAdapter =new HottestMonthAdapter(act,0,monthList);
                    listView.setAdapter(hottestMonthAdapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void notifyError(CustomVolleyRequest.RequestCode requestCode, VolleyError error) {
        // On failure the sections keep their cleared state, with no adapters and the empty-text
        // views still showing, and cancelApi hides every spinner.
        swipeRefreshLayout.setRefreshing(false);
        cancelApi();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling on destroy keeps a reply from reaching this fragment after it is gone, and
        // stopping the queue ends its dispatcher threads.
        cancelApi();
        requestQueue.stop();
    }
}
