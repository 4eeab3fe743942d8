/*
 * Hosts the app directory: a side drawer, a bottom bar and a search view switch between screen
 * fragments shown in one container. Typed queries either filter the favourites or notifications
 * screen in place, or fetch matching apps from the server into a drop-down list or the browse
 * screen. Picking an app records it as recent and in history and requests its config, whose reply
 * through onData starts MainActivity. navigate keeps the current screen in a static field and
 * skips rebuilding when that screen is chosen again. Sessions are logged with an IP-derived
 * country, and a receiver registered only while resumed lights the notification dot.
 */
package com.sydavia.seriousyaboutyfifabbhagj;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.sydavia.seriousyaboutyfifabbhagj.adapter.ItemMenuListAdapter;
import com.sydavia.seriousyaboutyfifabbhagj.adapter.SearchBarResultAdapter;
import com.sydavia.seriousyaboutyfifabbhagj.fragments.directory.AboutFragment;
import com.sydavia.seriousyaboutyfifabbhagj.fragments.directory.BrowseAppsFragment;
import com.sydavia.seriousyaboutyfifabbhagj.fragments.directory.FavouritesFragment;
import com.sydavia.seriousyaboutyfifabbhagj.fragments.directory.HistoryFragment;
import com.sydavia.seriousyaboutyfifabbhagj.fragments.directory.HottestFragment;
import com.sydavia.seriousyaboutyfifabbhagj.fragments.directory.MapsFragment;
import com.sydavia.seriousyaboutyfifabbhagj.fragments.directory.NewMainScreenFragment;
import com.sydavia.seriousyaboutyfifabbhagj.fragments.directory.NotificationsFragment;
import com.sydavia.seriousyaboutyfifabbhagj.fragments.directory.SettingsFragment;
import com.sydavia.seriousyaboutyfifabbhagj.fragments.directory.WalkthroughFragment;
import com.sydavia.seriousyaboutyfifabbhagj.gcm.RegistrationIntentService;
import com.sydavia.seriousyaboutyfifabbhagj.model.ItemMenu;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainDirectoryActivity extends AppCompatActivity implements WebService.Listener {
    /**
     * Id of the screen now shown, compared by navigate to tell a new screen from a repeat. Being
     * static, it outlives the activity instance; it starts at 0, which matches no screen constant,
     * so the first navigate always builds a fragment.
     */
    private static int NAV_MENU_ID;
    /**
     * Screen ids passed to navigate; they are not side-menu positions, which the click handler in
     * onCreate maps onto these ids by its own switch.
     */
    public static final int NEW_MAIN_SCREEN = 1;
    private final static int HISTORY = 2;
    private final static int BROWSE_APPS = 3;
    private final static int FAVOURITES = 4;
    private final static int NOTIFICATIONS = 5;
    private final static int ABOUT = 6;
    private final static int WALKTHROUGH = 7;
    private final static int SETTINGS = 8;
    private final static int HOTTEST = 9;
    private final static int MAP = 10;
    /**
     * Results of the latest server search, shared statically. The drop-down click handler reads it
     * by row position, so it must stay the same list the result adapter was built on; a new search
     * clears and refills it in place rather than replacing it.
     */
    public static ArrayList<SearchResult> searchResults = new ArrayList<>();
    /**
     * Reloaded from shared preferences on each search reply and used only to flag results that are
     * already favourites.
     */
    public static ArrayList<SearchResult> favouriteList = new ArrayList<>();
    private ArrayList<ItemMenu> menuList = new ArrayList<>();

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ItemMenuListAdapter adapter;
    private ImageView headerFavourite, headerMenu, headerPlaceholder, headerPlaceholderBg;
    private TextView headerTitle;
    private ListView lvMenu;
    private ListView lvSearchBar;
    private SearchBarResultAdapter resultAdapter;
    private SearchView searchView;
    private SharedPreferences sharedPreferences;
    /**
     * Volley queue for name searches, created at the end of onCreate; the cancel steps check it
     * for null before calling cancelAll.
     */
    private RequestQueue getAppsByNameRequest;
    private Spinner spFilter;

    /**
     * Routes one search text. If the notifications or favourites screen is attached, the text is
     * passed to its filter and no request is made. Otherwise texts under three characters reset
     * the search UI, and longer ones start a server search.
     */
    private void doQuery(String query) {
        BrowseAppsFragment browseAppFragment = (BrowseAppsFragment) getSupportFragmentManager().findFragmentByTag("BrowseAppsFragment");
        NotificationsFragment alertsFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag("NotificationsFragment");
        FavouritesFragment favouritesFragment = (FavouritesFragment) getSupportFragmentManager().findFragmentByTag("FavouritesFragment");

        if (alertsFragment == null && favouritesFragment == null) {
            // Example: "ab" has length 2 and takes this reset branch, while "abc" goes to
            // getAppsByName. The empty text also lands here, which is what happens when the nav
            // handlers call setText("") on the query field.
            if (query.equals("") || query.length() < 3) {
                if (browseAppFragment != null) {
                    browseAppFragment.setInfoText("No apps found");
                    browseAppFragment.hideProgressBar();
                    browseAppFragment.clearList();
                    browseAppFragment.enabledSwipe(false);
                } else {
                    findViewById(R.id.container_top).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.search_info)).setText(searchResults.size() + " '" + searchView.getQuery().toString() + "' apps found");
                }

                // Cancels a search still in flight so a late reply for a longer, earlier text
                // cannot refill the list after the reset.
                if (getAppsByNameRequest != null) {
                    getAppsByNameRequest.cancelAll(CustomVolleyRequest.RequestCode.GetAppsByName.toString());
                }

                lvSearchBar.setAdapter(null);
                findViewById(R.id.search_info).setVisibility(View.GONE);
                hideSearchBarResult();
            } else {
                getAppsByName(query);
            }
        } else {
            // Both checks are separate, so either screen found by its tag gets the text.
            if (alertsFragment != null)
                alertsFragment.filter(query);

            if (favouritesFragment != null)
                favouritesFragment.filter(query);
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_directory);

        Fresco.initialize(this);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        RelativeLayout content = (RelativeLayout) findViewById(R.id.content);
        headerMenu = (ImageView) findViewById(R.id.header_menu);
        headerFavourite = (ImageView) findViewById(R.id.header_favourite);
        headerTitle = (TextView) findViewById(R.id.header_title);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        lvMenu = (ListView) findViewById(R.id.list_menu);
        lvSearchBar = (ListView) findViewById(R.id.lv_search_bar);
        headerPlaceholder = (ImageView) findViewById(R.id.header_placeholder);
        headerPlaceholderBg = (ImageView) findViewById(R.id.header_placeholder_bg);
        searchView = (SearchView) findViewById(R.id.searchview);

        // The search text field is styled and its clear button is disabled, hidden and stripped of
        // its image, so text is cleared only by editing it or by the navigation handlers below.
        searchView.setFocusable(false);
        final EditText searchEditText = (EditText) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        searchEditText.setTextColor(getResources().getColor(R.color.text_color));
        searchEditText.setHintTextColor(getResources().getColor(R.color.light_gray));
        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen._13sdp));
        ImageView searchClearButton = (ImageView) searchView.findViewById(android.support.v7.appcompat.R.id.search_close_btn);
        searchClearButton.setEnabled(false);
        searchClearButton.setVisibility(View.GONE);
        searchClearButton.setImageDrawable(null);

        spFilter = (Spinner) findViewById(R.id.sp_filter);
        String[] items = getResources().getStringArray(R.array.array_filter_main_screen);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, R.layout.item_spinner, items);
        spinnerAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        spFilter.setAdapter(spinnerAdapter);
        // Hides the keyboard on any touch of the filter; returning false leaves the touch to the
        // spinner so the drop-down still opens.
        spFilter.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard();
                return false;
            }
        });

        spFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing any filter other than the first entry clears the search text, which
                // through the query listener resets the search results.
                if (position > 0)
                    searchEditText.setText("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Each bottom-bar button clears the search text before navigating, so no stale query or
        // result list carries over to the new screen.
        findViewById(R.id.bottom_new).setOnClickListener(new OnControlledClickListener() {
            @Override
            public void onControlledClick(View v) {
                searchEditText.setText("");
                navigate(NEW_MAIN_SCREEN);
            }
        });
        findViewById(R.id.bottom_hot).setOnClickListener(new OnControlledClickListener() {
            @Override
            public void onControlledClick(View v) {
                searchEditText.setText("");
                navigate(HOTTEST);
            }
        });
        findViewById(R.id.bottom_alerts).setOnClickListener(new OnControlledClickListener() {
            @Override
            public void onControlledClick(View v) {
                searchEditText.setText("");
                navigate(NOTIFICATIONS);
            }
        });

        // Submit and every text change both run doQuery, so a search request is made on each
        // keystroke once the text has three characters; returning false leaves default handling in
        // place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                doQuery(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                doQuery(newText);
                return false;
            }
        });

        menuList.add(new ItemMenu(getString(R.string.main_screen), R.drawable.side_main_screen));
        menuList.add(new ItemMenu(getString(R.string.favourites), R.drawable.side_favourite));
        menuList.add(new ItemMenu(getString(R.string.browse_apps), R.drawable.side_browse));
        menuList.add(new ItemMenu(getString(R.string.history), R.drawable.side_history));
        menuList.add(new ItemMenu(getString(R.string.notifications), R.drawable.side_notifications));
        menuList.add(new ItemMenu(getString(R.string.about), R.drawable.side_about));
        menuList.add(new ItemMenu(getString(R.string.walkthrough), R.drawable.side_walkthrough));

        adapter = new ItemMenuListAdapter(this, 0, menuList);
        lvMenu.setAdapter(adapter);

        // Clears the search, marks the row, then maps the row position to a screen id. Positions 0
        // to 6 match the seven entries added above.
        lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                searchEditText.setText("");
                adapter.setCheckedItem(position);
                switch (position) {
                    case 0:
                        navigate(NEW_MAIN_SCREEN);
                        break;
                    case 1:
                        navigate(FAVOURITES);
                        break;
                    case 2:
                        navigate(BROWSE_APPS);
                        break;
                    case 3:
                        navigate(HISTORY);
                        break;
                    case 4:
                        navigate(NOTIFICATIONS);
                        break;
                    case 5:
                        navigate(ABOUT);
                        break;
                    case 6:
                        navigate(WALKTHROUGH);
                        break;
                    case 7:
                        navigate(SETTINGS);
                        break;
                }
            }
        });

        headerFavourite.setOnClickListener(new OnControlledClickListener() {
            @Override
            public void onControlledClick(View v) {
                hideSoftKeyboard();
                navigate(FAVOURITES);
            }
        });

        headerMenu.setOnClickListener(new OnControlledClickListener() {
            @Override
            public void onControlledClick(View v) {
                hideSoftKeyboard();
                openSideMenu();
            }
        });

        // Opening an app from the drop-down: the row position indexes searchResults, so the
        // adapter on lvSearchBar must be the one built from that list. The last-used time is set
        // first because it is stored as recent_time below.
        lvSearchBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchResult searchResult = searchResults.get(position);
                String appId = searchResult.getId();
                searchResult.setLastUsed(System.currentTimeMillis());

                // Starts the config request; the overlay it shows stays until onData handles the
                // reply.
                getConfig(appId);

                // Each line is a separate edit committed synchronously, so all four recent-app
                // keys are written before the main screen is asked to refresh below.
                sharedPreferences.edit().putString("recent_app_id", appId).commit();
                sharedPreferences.edit().putString("recent_app_icon", searchResult.getIconUrl()).commit();
                sharedPreferences.edit().putString("recent_app_name", searchResult.getName()).commit();
                sharedPreferences.edit().putLong("recent_time", searchResult.getLastUsed()).commit();
                HistoryHelper.addToHistory(getApplicationContext(), sharedPreferences, searchResult);

                hideSearchBarResult();

                NewMainScreenFragment mainFragment = (NewMainScreenFragment) getSupportFragmentManager().findFragmentByTag("NewMainScreenFragment");
                if (mainFragment != null)
                    mainFragment.setRecentApp();
            }
        });

        // Drawer listener that slides the main content with the drawer. Example: a 300 px drawer
        // at slideOffset 0.5 moves the content 150 px to the right.
        final ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Move the main content along with the opening drawer
                float moveFactor = (drawerView.getWidth() * slideOffset);
                content.setTranslationX(moveFactor);
            }
        };

        ImageView logo = (ImageView) findViewById(R.id.image);
        logo.setImageResource(R.drawable.icon);

        TextView title = (TextView) findViewById(R.id.tv_name);
        title.setText(getString(R.string.app_name));

        setDrawerFavourites();
        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        // Starts the push-registration service once per activity creation.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        intent.putExtra("appId", "YOUR_APP_ID");
        startService(intent);

        hideSearchBarResult();
        hideSoftKeyboard();

        // Shows the main screen first. If the activity is recreated without finishing, NAV_MENU_ID
        // keeps its value, so this call only clears the back stack when the main screen was the
        // last one shown.
        navigate(NEW_MAIN_SCREEN);

        getAppsByNameRequest = Volley.newRequestQueue(this);
    }

    /**
     * Switches the container to the screen for ID. The drawer is closed in every case. A different
     * ID updates the menu check mark, bottom-bar tint and visibility, and builds a new fragment.
     * The same ID builds nothing and only pops the back stack.
     */
    public void navigate(int ID) {
        drawerLayout.closeDrawer(Gravity.LEFT);
        String tag = "";
        Fragment fragment = null;
        FragmentManager fragmentManager = getSupportFragmentManager();

        //disable going to same menu
        if (NAV_MENU_ID != ID) {
            // Sets check position 100 first for screens other than main and notifications. The
            // switch below replaces it for screens with a menu entry; for HOTTEST and MAP it sets
            // nothing, so 100 stays.
            if (ID != NEW_MAIN_SCREEN && ID != NOTIFICATIONS)
                adapter.setCheckedItem(100);

            // Remove bottom indicators
            removeBottomIndicator();

            // Stored before the switch, so the switch and any later repeat check see the new
            // screen.
            NAV_MENU_ID = ID;

            // The walkthrough hides the bottom bar and its indicator line; every other screen
            // shows them again.
            if (NAV_MENU_ID == WALKTHROUGH) {
                findViewById(R.id.bottom_navigation).setVisibility(View.GONE);
                findViewById(R.id.bottom_indicator).setVisibility(View.GONE);
            } else {
                findViewById(R.id.bottom_navigation).setVisibility(View.VISIBLE);
                findViewById(R.id.bottom_indicator).setVisibility(View.VISIBLE);
            }

            switch (NAV_MENU_ID) {
                case NEW_MAIN_SCREEN:
                    adapter.setCheckedItem(0);

                    findViewById(R.id.bottom_indicator_new).setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(R.id.iv_new)).setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_IN);
                    fragment = new NewMainScreenFragment();
                    tag = "NewMainScreenFragment";
                    break;
                case HISTORY:
                    adapter.setCheckedItem(3);
                    fragment = new HistoryFragment();
                    tag = "HistoryFragment";
                    break;
                case BROWSE_APPS:
                    adapter.setCheckedItem(2);
                    fragment = new BrowseAppsFragment();
                    tag = "BrowseAppsFragment";
                    break;
                case FAVOURITES:
                    adapter.setCheckedItem(1);
                    fragment = new FavouritesFragment();
                    tag = "FavouritesFragment";
                    break;
                case NOTIFICATIONS:
                    // Opening notifications clears the dot on the bottom bar and in the side menu
                    // and writes pendingNotification false, so onResume does not light the dot
                    // again.
                    showNotificationIndicator(false);
                    adapter.setNotificationIndicator(false);
                    sharedPreferences.edit().putBoolean("pendingNotification", false).commit();

                    adapter.setCheckedItem(4);

                    findViewById(R.id.bottom_indicator_alerts).setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(R.id.iv_alerts)).setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_IN);
                    fragment = new NotificationsFragment();
                    tag = "NotificationsFragment";
                    break;
                case WALKTHROUGH:
                    adapter.setCheckedItem(6);
                    fragment = new WalkthroughFragment();
                    tag = "WalkthroughFragment";
                    break;
                case SETTINGS:
                    adapter.setCheckedItem(7);
                    fragment = new SettingsFragment();
                    tag = "SettingsFragment";
                    break;
                case ABOUT:
                    adapter.setCheckedItem(5);
                    fragment = new AboutFragment();
                    tag = "AboutFragment";
                    break;
                case MAP:
                    fragment = new MapsFragment();
                    tag = "MapsFragment";
                    break;
                case HOTTEST:
                    findViewById(R.id.bottom_indicator_hot).setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(R.id.iv_hot)).setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_IN);
                    fragment = new HottestFragment();
                    tag = "HottestFragment";
                    break;
            }
        }
        // The current item was selected again: clear the back stack.
        else {
            // popBackStack is asynchronous, so the entry count does not drop during the loop; it
            // runs once per entry and pops the whole stack.
            if (fragmentManager.getBackStackEntryCount() > 0) {
                for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                    fragmentManager.popBackStack();
                }
            }
        }

        // Only a new screen has a fragment here; the container is emptied before the replace, and
        // a repeat selection skips both steps.
        if (fragment != null) {
            FrameLayout container = (FrameLayout) findViewById(R.id.container);
            container.removeAllViews();
            goToFragment(fragment, tag);
        }
    }

    /**
     * Replaces the container content without adding to the back stack, then pops each existing
     * entry, so a screen reached this way leaves no back history behind it. Fragments may call it
     * directly, bypassing navigate and its NAV_MENU_ID bookkeeping.
     */
    public void goToFragment(Fragment fragment, String tag) {
        hideSoftKeyboard();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, tag)
                .commit();
        for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the indicator lines' space, so the bottom bar layout does
     * not shift when one is shown.
     */
    private void hideLineBottomIndicator() {
        findViewById(R.id.bottom_indicator_new).setVisibility(View.INVISIBLE);
        findViewById(R.id.bottom_indicator_hot).setVisibility(View.INVISIBLE);
        findViewById(R.id.bottom_indicator_alerts).setVisibility(View.INVISIBLE);
    }

    /**
     * Resets the three bottom-bar icons to light gray and hides their lines; navigate then tints
     * and shows only the one for the new screen.
     */
    private void removeBottomIndicator() {
        hideLineBottomIndicator();
        ((ImageView) findViewById(R.id.iv_new)).setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.SRC_IN);
        ((ImageView) findViewById(R.id.iv_hot)).setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.SRC_IN);
        ((ImageView) findViewById(R.id.iv_alerts)).setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.SRC_IN);
    }

    public void openSideMenu() {
        hideSoftKeyboard();
        // Scrolls the menu back to its first row each time the drawer is opened.
        lvMenu.smoothScrollToPosition(0);
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    public void hideSoftKeyboard() {
        // With no focused view there is no window token to pass, so nothing is done.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Sends one name-prefix search for query, asking for page 0 with 20 results. While it runs,
     * the progress is shown either in the browse screen, when attached, or in the drop-down area
     * under the search view. The reply is handled in the listener below.
     */
    private void getAppsByName(final String query) {
        final BrowseAppsFragment browseAppFragment = (BrowseAppsFragment) getSupportFragmentManager().findFragmentByTag("BrowseAppsFragment");

        if (browseAppFragment != null) {
            browseAppFragment.showProgressBar();
            browseAppFragment.clearList();
            browseAppFragment.setInfoText("");
            browseAppFragment.enabledSwipe(true);
        } else {
            lvSearchBar.setAdapter(null);
            findViewById(R.id.search_info).setVisibility(View.GONE);
            findViewById(R.id.search_divider).setVisibility(View.VISIBLE);
            findViewById(R.id.search_progress).setVisibility(View.VISIBLE);
            findViewById(R.id.container_top).setVisibility(View.VISIBLE);
        }

        // Cancels earlier searches with the same request tag, so only the newest text gets a reply
        // shown.
        if (getAppsByNameRequest != null) {
            getAppsByNameRequest.cancelAll(CustomVolleyRequest.RequestCode.GetAppsByName.toString());
        }

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("nameStart", query));
        params.add(new BasicNameValuePair("page", "0"));
        params.add(new BasicNameValuePair("pageSize", "20"));
        new CustomVolleyRequest(this, getString(R.string.sydavia_json_get_apps_by_name), new CustomVolleyRequest.IResult() {
            @Override
            public void notifySuccess(CustomVolleyRequest.RequestCode requestCode, String response) {
                findViewById(R.id.search_progress).setVisibility(View.GONE);

                // Favourites are reloaded from preferences before parsing, so each new result is
                // flagged by favouriteList.contains, which compares by equals.
                favouriteList = FavouritesHelper.getFavourites(sharedPreferences);

                // Cleared in place; resultAdapter is then built on this same list object, which
                // the drop-down click handler indexes.
                searchResults.clear();

                try {
                    JSONArray array = new JSONArray(response);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        SearchResult searchResult = new SearchResult(object);

                        if (favouriteList.contains(searchResult))
                            searchResult.setFavourite(true);

                        searchResults.add(searchResult);
                    }
                    resultAdapter = new SearchBarResultAdapter(MainDirectoryActivity.this, 0, searchResults, false);

                    final BrowseAppsFragment browseAppFragment = (BrowseAppsFragment) getSupportFragmentManager().findFragmentByTag("BrowseAppsFragment");

                    // Checks the search view's current text, not the query sent, since the user
                    // may have shortened it while the request ran. Example: a reply for "abc"
                    // after the text became "ab" takes the else branch and only shows a count.
                    if (searchView.getQuery().length() >= 3 && searchResults.size() != 0) {
                        if (browseAppFragment != null) {
                            browseAppFragment.hideProgressBar();
                            browseAppFragment.showList(searchResults);
                            browseAppFragment.setInfoText(searchResults.size() + " '" + searchView.getQuery().toString() + "' apps found");
                        } else {
                            lvSearchBar.setAdapter(resultAdapter);

                            showSearchBarResult();
                        }
                    } else {
                        // No results, or text now too short: the count text is shown, e.g. "0
                        // 'xyz' apps found", and the drop-down is emptied and hidden.
                        if (browseAppFragment != null) {
                            browseAppFragment.hideProgressBar();
                            browseAppFragment.setInfoText(searchResults.size() + " '" + searchView.getQuery().toString() + "' apps found");
                            browseAppFragment.clearList();
                        } else {
                            findViewById(R.id.search_info).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.search_info)).setText(searchResults.size() + " '" + searchView.getQuery().toString() + "' apps found");
                        }

                        lvSearchBar.setAdapter(null);
                        findViewById(R.id.search_progress).setVisibility(View.GONE);
                        findViewById(R.id.lv_search_bar).setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    // Any results parsed before the exception stay in searchResults, and the error
                    // handler reports that count.
                    e.printStackTrace();
                    // A reply that is not a list is shown like a failed search.
                    notifyError(requestCode, new ParseError(e));
                }

            }

            @Override
            public void notifyError(CustomVolleyRequest.RequestCode requestCode, VolleyError error) {
                final BrowseAppsFragment browseAppFragment = (BrowseAppsFragment) getSupportFragmentManager().findFragmentByTag("BrowseAppsFragment");

                if (browseAppFragment != null) {
                    browseAppFragment.hideProgressBar();
                    browseAppFragment.setInfoText(searchResults.size() + " '" + searchView.getQuery().toString() + "' apps found");
                    browseAppFragment.clearList();
                } else {
                    findViewById(R.id.search_info).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.search_info)).setText(searchResults.size() + " '" + searchView.getQuery().toString() + "' apps found");
                    lvSearchBar.setAdapter(null);
                    findViewById(R.id.search_progress).setVisibility(View.GONE);
                    findViewById(R.id.lv_search_bar).setVisibility(View.GONE);
                }
            }
        }, CustomVolleyRequest.HttpMethod.JSON, CustomVolleyRequest.RequestCode.GetAppsByName, params, getAppsByNameRequest);
    }

    /**
     * Registers the device token for the chosen app with a GET request marked as coming from the
     * directory; the reply goes to onData, which handles only GetConfig.
     */
    public void registerWithSydaVia(String gcmToken, SearchResult searchResult) {
        WebService webService = new WebService(this, getString(R.string.sydavia_gcm_registration), this, WebService.HttpMethod.GET, WebService.RequestCode.GCM_Register);
        webService.execute(new NameValuePair[] {
                new BasicNameValuePair("applicationId", searchResult.getId()),
                new BasicNameValuePair("deviceToken", gcmToken),
                new BasicNameValuePair("isDirectory", String.valueOf(true)),
                new BasicNameValuePair("externalKey", ""),
                new BasicNameValuePair("deviceType", "Android"),
                new BasicNameValuePair("messagingService", "GCM")
        });
    }

    /**
     * Sends the same app and token as a POST to the deregistration endpoint; onData ignores the
     * reply.
     */
    public void deregisterDevice(String gcmToken, SearchResult searchResult) {
        WebService webService = new WebService(this, getString(R.string.sydavia_gcm_deregistration), this, WebService.HttpMethod.POST, WebService.RequestCode.GCM_Deregister);
        webService.execute(new NameValuePair[] {
                new BasicNameValuePair("applicationId", searchResult.getId()),
                new BasicNameValuePair("deviceToken", gcmToken),
                new BasicNameValuePair("messagingService", "GCM")
        });
    }

    /**
     * Removes one favourite. The app at position is read for deregistration and for the
     * stored-favourites removal before it is taken out of the list. The shortened list is then
     * handed to the favourites screen, found by its tag and used without a null check. The token
     * passed may be null if none is stored.
     */
    public void deleteFromFavourites(ArrayList<SearchResult> searchResults, int position) {
        FavouritesFragment favouritesFragment = (FavouritesFragment) getSupportFragmentManager().findFragmentByTag("FavouritesFragment");
        deregisterDevice(sharedPreferences.getString(getString(R.string.pref_gcm_token), null), searchResults.get(position));
        FavouritesHelper.removeFromFavourites(this, sharedPreferences, searchResults.get(position));
        searchResults.remove(position);
        favouritesFragment.resetList(searchResults);
    }

    /**
     * Asks before deleting; the caller's list and position are captured and passed to
     * deleteFromFavourites only on Yes.
     */
    public void showDeleteAlert(final ArrayList<SearchResult> searchResults, final int position) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage("Are you sure you want to remove this from your favourites?");
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteFromFavourites(searchResults, position);
                dialogInterface.cancel();
            }
        });

        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // On No, the side menu list is redrawn and nothing is removed.
                adapter.notifyDataSetChanged();
                dialogInterface.cancel();
            }
        });

        AlertDialog alert11 = alertDialog.create();
        alert11.show();
    }

    /**
     * Registered for "NOTIF-MMA" in onResume and unregistered in onPause, so it only lights the
     * dot while the activity is in the foreground.
     */
    public BroadcastReceiver notifReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showNotificationIndicator(true);
        }
    };

    @Override
    public void onDestroy() {
        // Removes the shown notification with id 0 when the activity is destroyed.
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(0);

        VisibilityManager.setIsVisible(false);
        // Logs the session on destroy; onPause's delayed check skips a finishing activity so the
        // session is not sent twice.
        getCountry();
        // The process stays, so a later launch after leaving must start from the main screen.
        if (isFinishing())
            NAV_MENU_ID = 0;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        VisibilityManager.setIsVisible(false);
        // Paired with registerReceiver in onResume; each pause must follow a resume or the
        // unregister has nothing to remove.
        unregisterReceiver(notifReceiver);

        // Created on the main thread, so the delayed check runs there after 1500 ms; a resume
        // within that time sets visible again and skips the log.
        Handler delay = new Handler();
        // Log the session if the app is still in the background after the delay. A finishing
        // activity has logged it in onDestroy already.
        Runnable didWeExit = new Runnable() {
            @Override
            public void run() {
                if (!VisibilityManager.getIsVisible() && !isFinishing()) {
                    getCountry();
                }
            }
        };

        delay.postDelayed(didWeExit, 1500);
    }

    @Override
    public void onResume() {
        super.onResume();
        VisibilityManager.setIsVisible(true);
        registerReceiver(notifReceiver, new IntentFilter("NOTIF-MMA"));
        // A push that came while no screen listened lights it when the app is next opened.
        if (sharedPreferences.getBoolean("pendingNotification", false))
            showNotificationIndicator(true);
    }

    /**
     * Sets the bottom-bar dot image. A fresh GradientDrawable is made on each call and left blank
     * unless a red oval is drawn, so show false, or show true while the notifications screen is
     * attached, clears the dot. In that case the screen is reset instead. The side-menu indicator
     * is only switched on here; navigate switches it off.
     */
    public void showNotificationIndicator(boolean show) {
        GradientDrawable drawable = new GradientDrawable();

        NotificationsFragment fragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag("NotificationsFragment");
        if (fragment != null && show) {
            fragment.reset();
        } else if (fragment == null && show) {
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(Color.rgb(255, 0, 0));
            drawable.setCornerRadius(5);
            // A white 4 px stroke rings the red fill.
            drawable.setStroke(4, Color.rgb(255, 255, 255));

            adapter.setNotificationIndicator(true);
        }

        ((ImageView) findViewById(R.id.iv_alerts_indicator)).setImageDrawable(drawable);
    }

    /**
     * The country code for the session log comes from the IP-country lookup at ip_lookup_url. If
     * the lookup fails, no session is logged.
     */
    private void getCountry() {
        // Each lookup has its own queue, stopped once the reply or error is in.
        final RequestQueue queue = Volley.newRequestQueue(this);
        // The JSON reply must have a countryCode string. If it is missing, the exception is
        // printed and no session is logged.
        queue.add(new JsonObjectRequest(Request.Method.GET, getString(R.string.ip_lookup_url), null,
                new Response.Listener<JSONObject>() {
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
        }));
    }

    /**
     * Posts the session from the stored start time to now, with the push token as device id (empty
     * if none is stored). The start time is then reset, so the next session starts here. This runs
     * only after a successful lookup, so after a failed one the old start is kept and the next log
     * spans both periods.
     */
    private void logSession(String country) {
        String appId = "";
        // The application id sent depends on the is_production boolean resource.
        if (getResources().getBoolean(R.bool.is_production))
            appId = "YOUR_PRODUCTION_APP_ID";
        else
            appId = "YOUR_APP_ID";

        WebService webService = new WebService(this, getString(R.string.sydavia_json_log_session), this, WebService.HttpMethod.POST, WebService.RequestCode.LogSession);
        webService.execute(new NameValuePair[]{
                new BasicNameValuePair("applicationId", appId),
                new BasicNameValuePair("start", VisibilityManager.getStartTime()),
                new BasicNameValuePair("end", VisibilityManager.getDateTimeNow()),
                new BasicNameValuePair("deviceId", PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_gcm_token), "")),
                new BasicNameValuePair("deviceType", "Android"),
                new BasicNameValuePair("country", country)
        });

        VisibilityManager.setStartTime();
    }

    /**
     * Shows the progress overlay, then asks for the app's config. The overlay is hidden only in
     * onData's GetConfig case.
     */
    public void getConfig(String applicationId) {
        findViewById(R.id.progress_holder).setVisibility(View.VISIBLE);
        WebService webService = new WebService(this, getString(R.string.sydavia_json_get_app_config), this, WebService.HttpMethod.JSON, WebService.RequestCode.GetConfig);
        webService.execute(new NameValuePair[]{new BasicNameValuePair("applicationId", applicationId)});
    }

    @Override
    public void onData(String response, WebService.RequestCode requestCode) {
        // Only GetConfig replies are acted on; replies for registration, deregistration and
        // session logging pass through with no effect.
        switch (requestCode) {
            case GetConfig:
                try {
                    // The config is parsed before the progress overlay is hidden and MainActivity
                    // is started. If parsing throws, MainActivity is not started and the overlay
                    // is hidden, so the directory can be used again.
                    Config.parseConfig(response, this);
                    findViewById(R.id.progress_holder).setVisibility(View.GONE);
                    startActivity(new Intent(this, MainActivity.class));
                } catch (Exception e) {
                    findViewById(R.id.progress_holder).setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Hides the drop-down, its divider and progress; search_info is left as is.
     */
    public void hideSearchBarResult() {
        findViewById(R.id.lv_search_bar).setVisibility(View.GONE);
        findViewById(R.id.search_divider).setVisibility(View.GONE);
        findViewById(R.id.search_progress).setVisibility(View.GONE);
    }

    /**
     * Shows the drop-down with its divider, and hides the progress and the count text, which only
     * appear when there are no results.
     */
    public void showSearchBarResult() {
        findViewById(R.id.lv_search_bar).setVisibility(View.VISIBLE);
        findViewById(R.id.search_divider).setVisibility(View.VISIBLE);
        findViewById(R.id.search_progress).setVisibility(View.GONE);
        findViewById(R.id.search_info).setVisibility(View.GONE);
    }

    /**
     * Hides the search area and shrinks both header images to 50sdp; showSearchBar sets them back
     * to 100sdp.
     */
    public void hideSearchBar() {
        findViewById(R.id.holder_search).setVisibility(View.GONE);
        headerPlaceholderBg.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen._50sdp);
        headerPlaceholder.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen._50sdp);
    }

    public void showSearchBar() {
        findViewById(R.id.holder_search).setVisibility(View.VISIBLE);
        findViewById(R.id.search_progress).setVisibility(View.GONE);
        findViewById(R.id.search_info).setVisibility(View.GONE);
        headerPlaceholderBg.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen._100sdp);
        headerPlaceholder.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen._100sdp);
    }

    public void setHeaderPlaceHolder(int imageResource) {
        headerPlaceholder.setImageResource(imageResource);
    }

    public void setHeaderTitle(String text) {
        ((TextView) findViewById(R.id.header_title)).setText(text);
    }

    /**
     * Re-runs the server search with the current text, without doQuery's three-character check or
     * its filter routing.
     */
    public void refreshBrowseFragment() {
        getAppsByName(searchView.getQuery().toString());
    }

    /**
     * Counts stored favourites, e.g. three gives "3 favourites".
     */
    public void setDrawerFavourites() {
        ((TextView) findViewById(R.id.tv_favourites)).setText(FavouritesHelper.getFavourites(sharedPreferences).size() + " favourites");
    }

    /**
     * Same steps as a drop-down pick: set last used, request the config, write the four recent
     * keys, add to history. It neither hides the drop-down nor refreshes the main screen's recent
     * app.
     */
    public void goToAppAndAddToRecentAndHistory(SearchResult searchResult) {
        searchResult.setLastUsed(System.currentTimeMillis());
        String appId = searchResult.getId();
        getConfig(appId);
        sharedPreferences.edit().putString("recent_app_id", appId).commit();
        sharedPreferences.edit().putString("recent_app_icon", searchResult.getIconUrl()).commit();
        sharedPreferences.edit().putString("recent_app_name", searchResult.getName()).commit();
        sharedPreferences.edit().putLong("recent_time", searchResult.getLastUsed()).commit();
        HistoryHelper.addToHistory(this, sharedPreferences, searchResult);
    }

    @Override
    public void onBackPressed() {
        // The first back press only hides a visible drop-down; only when it is hidden does back
        // reach the default handling.
        if (findViewById(R.id.lv_search_bar).getVisibility() == View.VISIBLE) {
            findViewById(R.id.lv_search_bar).setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }
}
