/*
 * Builds a single feed of push-notification history for every app in the saved favourites, then
 * shows it in a filterable list. It requests one app's history at a time and chains the requests:
 * each reply (success or error) goes to setNotification. That method adds the parsed items, moves
 * appIdCtr forward and sends the next request. After the last app it builds the adapter. The
 * appIdList, list and appIdCtr fields are shared across these steps, and reset restarts the chain
 * from the first app.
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

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.sydavia.seriousyaboutyfifabbhagj.CustomVolleyRequest;
import com.sydavia.seriousyaboutyfifabbhagj.FavouritesHelper;
import com.sydavia.seriousyaboutyfifabbhagj.MainDirectoryActivity;
import com.sydavia.seriousyaboutyfifabbhagj.R;
import com.sydavia.seriousyaboutyfifabbhagj.SearchResult;
import com.sydavia.seriousyaboutyfifabbhagj.adapter.AppPushNotificationAdapter;
import com.sydavia.seriousyaboutyfifabbhagj.model.AppPushNotification;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends Fragment implements CustomVolleyRequest.IResult {

    private View rootView;
    private Activity act;

    /**
     * Favourites read from preferences, in the same order as appIdList, so one index points to
     * both an app id and its SearchResult.
     */
    private ArrayList<SearchResult> list = new ArrayList<SearchResult>();
    private ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AppPushNotificationAdapter adapter;
    private SharedPreferences sharedPreferences;
    private RequestQueue requestQueue;

    private ArrayList<AppPushNotification> notificationList = new ArrayList<AppPushNotification>();
    /**
     * Index of the app whose request is in flight. getAppPushNotificationHistory reads it to build
     * the request, and setNotification reads it to tag items and decide what comes next.
     */
    private int appIdCtr;
    private ArrayList<String> appIdList = new ArrayList<String>();

    public NotificationsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_directory_notifications, container, false);
        act = getActivity();
        ((MainDirectoryActivity) act).setHeaderPlaceHolder(R.drawable.illustration_notifications);
        ((MainDirectoryActivity) act).setHeaderTitle("Notification Centre");
        ((MainDirectoryActivity) act).showSearchBar();


        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(act);
        list = FavouritesHelper.getFavourites(sharedPreferences);
        listView = (ListView) rootView.findViewById(R.id.listview);

        // prepare app ids, starting over when the view is created again:
        appIdList.clear();
        appIdCtr = 0;
        notificationList.clear();
        for (int a = 0; a < list.size(); a++) {
            SearchResult searchResult = list.get(a);
            appIdList.add(searchResult.getId());
        }

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        requestQueue = Volley.newRequestQueue(act);

        // Only start the chain when there is at least one id, because
        // getAppPushNotificationHistory reads appIdList.get(appIdCtr) without a bounds check.
        if (appIdList.size() != 0) {
            setInfoText("");
            getAppPushNotificationHistory();
        } else {
            rootView.findViewById(R.id.progress).setVisibility(View.GONE);
            setInfoText("No apps found");
        }

        // setups:
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                ((MainDirectoryActivity) act).goToAppAndAddToRecentAndHistory(adapter.getSearchResultItem(position));
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is dismissed at once; the layout's own progress view shows the
                // reload instead.
                swipeRefreshLayout.setRefreshing(false);
                reset();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is enabled only when the list sits at its very top. If item 0 is
                // visible but its top is at -12px (partly scrolled off), swipe stays disabled.
                int top = (listView == null || listView.getChildCount() == 0) ? 0 : listView.getChildAt(0).getTop();
                swipeRefreshLayout.setEnabled((firstVisibleItem == 0 && top >= 0));
            }
        });


        return rootView;
    }

    /**
     * Restarts the chain from index 0 with an empty result list, keeping the app ids gathered in
     * onCreateView.
     */
    public void reset() {
        appIdCtr = 0;
        notificationList.clear();
        if (appIdList.size() == 0) {
            setInfoText("No apps found");
            return;
        }
        setInfoText("");
        getAppPushNotificationHistory();
    }

    private void getAppPushNotificationHistory() {
        // Drops any request still in flight, so an old reply cannot move appIdCtr during a
        // restart.
        cancelApis();
        rootView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("applicationId", appIdList.get(appIdCtr)));
        // Sent as null when no token has been stored under that preference key.
        params.add(new BasicNameValuePair("deviceToken", sharedPreferences.getString(getString(R.string.pref_gcm_token), null)));
        new CustomVolleyRequest(act, getResources().getString(R.string.sydavia_json_get_alert_history), this, CustomVolleyRequest.HttpMethod.JSON, CustomVolleyRequest.RequestCode.GetAppPushNotificationHistory, params, requestQueue);
    }

    @Override
    public void notifySuccess(CustomVolleyRequest.RequestCode requestType, String response) {
        setNotification(requestType, response);
    }

    private void setNotification(CustomVolleyRequest.RequestCode requestType, String response) {
        // A null response comes from notifyError, so a failed app adds nothing and the chain still
        // moves on.
        if (response != null) {
            switch (requestType) {
                case GetAppPushNotificationHistory:
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        for (int a = 0; a < jsonArray.length(); a++) {
                            JSONObject obj = jsonArray.getJSONObject(a);
                            // Each item is paired with the favourite at the same index as the
                            // requested app id.
                            notificationList.add(new AppPushNotification(list.get(appIdCtr), obj));
                        }
                    } catch (JSONException e) {
                        // Items parsed before the bad element stay in the list, and the chain
                        // continues.
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }

        // Once the view is gone, stop chaining and leave the UI alone.
        if (getView() != null) {
            // With 3 ids, requests go out for indexes 0, 1 and 2. After the reply for 2, 2+1 == 3,
            // so the list is shown.
            if (appIdCtr + 1 != appIdList.size()) {
                appIdCtr++;
                getAppPushNotificationHistory();
            } else {
                swipeRefreshLayout.setRefreshing(false);
                rootView.findViewById(R.id.progress).setVisibility(View.GONE);
                if (notificationList.size() == 0) {
                    setInfoText("No apps found");
                } else {
                    setInfoText("");
                }
                // A new adapter is built only after the last app has replied, so filter does
                // nothing until then.
                adapter = new AppPushNotificationAdapter(act, 0, notificationList);
                listView.setAdapter(adapter);
            }
        }
    }

    @Override
    public void notifyError(CustomVolleyRequest.RequestCode requestType, VolleyError error) {
        setNotification(requestType, null);
    }

    /**
     * Cancels queued requests whose tag equals the RequestCode's name, and hides the progress
     * view.
     */
    private void cancelApis() {
        rootView.findViewById(R.id.progress).setVisibility(View.GONE);
        if (requestQueue != null) {
            requestQueue.cancelAll(CustomVolleyRequest.RequestCode.GetAppPushNotificationHistory.toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelApis();
        // Each view creation starts its own queue; its dispatcher threads end here.
        requestQueue.stop();
    }

    public void setInfoText(String txt){
        ((TextView)rootView.findViewById(R.id.tv_info)).setText(txt);
    }

    /**
     * Passes the search key to the adapter once it exists.
     */
    public void filter(String key) {
        if (adapter != null) {
            adapter.filter(key);
        }
    }
}
