/*
 * Exercises the app from end to end against BackendServer. Each test launches a screen or a
 * service, lets real WebService calls reach the server, and idles the main looper until the views
 * reflect the reply. It then checks what the views show or what the server recorded, such as
 * registrations and the session log. Expected counts and names come from the server's data, for
 * example eight newest apps and three featured ones. activity.navigate(n) opens directory screens
 * by number: 3 for browse, 5 for notifications and 9 for hottest.
 */
package com.sydavia.seriousyaboutyfifabbhagj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sydavia.seriousyaboutyfifabbhagj.gcm.RegistrationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import backend.BackendServer;

public class BackendJobsTest extends AppTestBase {
    /**
     * Searches only under R.id.container, so it finds the list of the screen shown there and not
     * another view with the same id.
     */
    private static ListView list(MainDirectoryActivity activity, int id) {
        return activity.findViewById(R.id.container).findViewById(id);
    }

    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // The refresh listener is a private field, so it is read by reflection and called
        // directly, as a finished pull would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void mainScreenShowsFeaturedAndNewestApps() throws Exception {
        final MainDirectoryActivity activity = launchDirectory();
        final ListView newest = list(activity, R.id.listview);
        final ViewPager featured = activity.findViewById(R.id.viewpager);
        // The two lists fill from separate replies, so the wait covers both adapters.
        waitFor(() -> newest.getAdapter() != null && featured.getAdapter() != null);

        assertEquals(8, newest.getAdapter().getCount());
        assertEquals("Green Garden Nursery", ((SearchResult) newest.getAdapter().getItem(0)).getName());
        assertEquals("8 new apps", text(activity, R.id.new_apps_count));
        assertEquals(3, featured.getAdapter().getCount());
        // With featured apps present their count label is hidden. The last test checks that it
        // shows when the back-end is down.
        assertEquals(View.GONE, activity.findViewById(R.id.featured_apps_count).getVisibility());
    }

    @Test
    public void searchBarAsksTheBackEndFromThreeCharacters() throws Exception {
        final MainDirectoryActivity activity = launchDirectory();
        SearchView searchView = activity.findViewById(R.id.searchview);
        final ListView results = activity.findViewById(R.id.lv_search_bar);

        // "caf" has three characters, so the query goes to the server and the result list appears
        // with three cafes.
        searchView.setQuery("caf", false);
        waitFor(() -> results.getVisibility() == View.VISIBLE);
        assertEquals(3, results.getAdapter().getCount());
        assertEquals("Cafe Aroma", ((SearchResult) results.getAdapter().getItem(0)).getName());

        // Two characters hide the list and drop its adapter at once, with no wait needed.
        searchView.setQuery("ca", false);
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(null, results.getAdapter());

        // A query with no matches shows the info text instead of a list, with the count 0 and the
        // query in quotes.
        searchView.setQuery("xyz", false);
        final TextView info = activity.findViewById(R.id.search_info);
        waitFor(() -> info.getVisibility() == View.VISIBLE);
        assertEquals("0 'xyz' apps found", info.getText().toString());
    }

    @Test
    public void browseScreenListsTheSearchAndRefreshRepeatsIt() throws Exception {
        final MainDirectoryActivity activity = launchDirectory();
        activity.navigate(3);
        // Idling lets the switch to the browse screen finish before the query is set.
        shadowOf(Looper.getMainLooper()).idle();
        ((SearchView) activity.findViewById(R.id.searchview)).setQuery("cafe", false);
        final ListView browse = list(activity, R.id.listview);
        waitFor(() -> browse.getVisibility() == View.VISIBLE);
        assertEquals(3, browse.getAdapter().getCount());
        assertEquals("3 'cafe' apps found", text(activity.findViewById(R.id.container), R.id.tv_info));

        pullToRefresh((SwipeRefreshLayout) activity.findViewById(R.id.container).findViewById(R.id.swiperefresh));
        // Right after the refresh the list is hidden while the request runs. It then comes back
        // with the same three results.
        assertEquals(View.GONE, browse.getVisibility());
        waitFor(() -> browse.getVisibility() == View.VISIBLE);
        assertEquals(3, browse.getAdapter().getCount());
    }

    @Test
    public void heartStoresTheFavouriteAndRegistersTheDeviceForIt() throws Exception {
        // The stored token is what the server must receive as deviceToken for the favourite's
        // registration.
        prefs().edit().putString("pref_gcm_token", "token-1").commit();
        final MainDirectoryActivity activity = launchDirectory();
        final ListView newest = list(activity, R.id.listview);
        waitFor(() -> newest.getAdapter() != null);
        // The row is built straight from the adapter, so its heart can be clicked without laying
        // out the list.
        View row = newest.getAdapter().getView(0, null, newest);

        row.findViewById(R.id.iv_favourite).performClick();
        assertTrue(FavouritesHelper.isInFavourites("app-green-garden", prefs()));
        assertEquals("1 favourites", text(activity, R.id.tv_favourites));
        waitFor(() -> server.registrations.size() == 1);
        assertEquals("app-green-garden", server.registrations.get(0).applicationId);
        assertEquals("token-1", server.registrations.get(0).deviceToken);

        // A fresh row is taken so the second click sees the app as a favourite. It removes the
        // app, and the same registration must then be marked deregistered.
        row = newest.getAdapter().getView(0, null, newest);
        row.findViewById(R.id.iv_favourite).performClick();
        assertFalse(FavouritesHelper.isInFavourites("app-green-garden", prefs()));
        assertEquals("0 favourites", text(activity, R.id.tv_favourites));
        waitFor(() -> server.registrations.get(0).deregistered);
    }

    @Test
    public void hottestScreenSplitsOneReplyByTag() throws Exception {
        final MainDirectoryActivity activity = launchDirectory();
        // The hottest screen fills three lists from one reply: two apps today, five this week and
        // five this month.
        activity.navigate(9);
        shadowOf(Looper.getMainLooper()).idle();
        final ListView month = list(activity, R.id.listview);
        waitFor(() -> month.getAdapter() != null);

        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewpager_today)).getAdapter().getCount());
        assertEquals(5, ((ViewPager) activity.findViewById(R.id.viewpager_week)).getAdapter().getCount());
        assertEquals(5, month.getAdapter().getCount());
        assertEquals("5 new apps", text(activity, R.id.month_apps_count));
        assertEquals("City Gym", ((SearchResult) month.getAdapter().getItem(0)).getName());
    }

    @Test
    public void notificationCentreShowsThePushesOfEachFavourite() throws Exception {
        prefs().edit().putString("pref_gcm_token", "token-1").commit();
        // Two favourites together give four notification rows. The first belongs to Cafe Aroma and
        // the fourth to Cafe Bella.
        storeFavourites(app("app-cafe-aroma", "Cafe Aroma"), app("app-cafe-bella", "Cafe Bella"));
        final MainDirectoryActivity activity = launchDirectory();
        activity.navigate(5);
        shadowOf(Looper.getMainLooper()).idle();
        final ListView rows = list(activity, R.id.listview);
        waitFor(() -> rows.getAdapter() != null);

        assertEquals(4, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("Cafe Aroma", text(first, R.id.tv_name));
        assertEquals("Happy hour starts now: two coffees for one", text(first, R.id.tv_message));
        // The sent time is shown relative to now, e.g. "12 minutes ago".
        assertEquals("12 minutes ago", text(first, R.id.tv_sent));
        assertEquals("Cafe Bella", text(rows.getAdapter().getView(3, null, rows), R.id.tv_name));
    }

    @Test
    public void notificationCentreWithoutFavouritesFindsNoApps() {
        MainDirectoryActivity activity = launchDirectory();
        // With no favourites the empty text is there after one idle, with no wait for a reply.
        activity.navigate(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No apps found", text(activity.findViewById(R.id.container), R.id.tv_info));
    }

    @Test
    public void sessionIsLoggedWithTheCountryAfterOneAndAHalfSecondsInTheBackground() throws Exception {
        ActivityController<MainDirectoryActivity> controller = Robolectric.buildActivity(MainDirectoryActivity.class).setup();
        // Paused for 1000 ms and then resumed: after another 1000 ms and 300 ms of real time
        // nothing is logged, because the app came back before 1.5 seconds had passed.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.sessionLog.isEmpty());

        // The second pause lasts the full 1500 ms, so one session is logged with country AU,
        // applicationId YOUR_APP_ID and a start time.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        waitFor(() -> !server.sessionLog.isEmpty());
        Map<String, String> session = server.sessionLog.get(0);
        assertEquals("AU", session.get("country"));
        assertEquals("YOUR_APP_ID", session.get("applicationId"));
        assertNotNull(session.get("start"));
    }

    @Test
    public void turningOrLeavingTheDirectoryLogsTheSessionAndTheNextStartShowsTheMainScreen() throws Exception {
        ActivityController<MainDirectoryActivity> controller = Robolectric.buildActivity(MainDirectoryActivity.class).setup();
        // Recreating the activity, as a rotation does, logs one session after 1500 ms, and the
        // recreated activity still loads its list.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        waitFor(() -> server.sessionLog.size() == 1);
        final MainDirectoryActivity turned = controller.get();
        waitFor(() -> list(turned, R.id.listview).getAdapter() != null);

        // Finishing and destroying it logs a second session. The extra 1500 ms and ten real waits
        // then show that no third one follows, and a new launch loads the main list again.
        turned.finish();
        controller.pause().stop().destroy();
        waitFor(() -> server.sessionLog.size() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, server.sessionLog.size());
        final MainDirectoryActivity again = launchDirectory();
        waitFor(() -> list(again, R.id.listview).getAdapter() != null);
    }

    @Test
    public void refusedRegistrationIsTriedAgainOnTheNextRun() throws Exception {
        // The first run asks for an app id the test expects the server to refuse. The run with
        // YOUR_APP_ID must then bring the recorded registrations to one.
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent().putExtra("appId", "no-such-app")).create().handleIntent();
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent().putExtra("appId", "YOUR_APP_ID")).create().handleIntent();
        waitFor(() -> server.registrations.size() == 1);
    }

    @Test
    public void registrationStoresTheTokenAndRegistersTheAppThenEachFavourite() throws Exception {
        // Two favourites plus the app itself give three registrations, in the order YOUR_APP_ID,
        // Cafe Aroma, City Gym. Each must carry the token the service stored under pref_gcm_token.
        storeFavourites(app("app-cafe-aroma", "Cafe Aroma"), app("app-city-gym", "City Gym"));
        Intent intent = new Intent().putExtra("appId", "YOUR_APP_ID");
        Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().handleIntent();
        waitFor(() -> server.registrations.size() == 3);

        String token = prefs().getString("pref_gcm_token", null);
        assertNotNull(token);
        String[] expected = {"YOUR_APP_ID", "app-cafe-aroma", "app-city-gym"};
        for (int i = 0; i < 3; i++) {
            BackendServer.Registration registration = server.registrations.get(i);
            assertEquals(expected[i], registration.applicationId);
            assertEquals(token, registration.deviceToken);
        }
    }

    @Test
    public void backEndDownShowsTheNoInternetDialogAndTheEmptyState() throws Exception {
        // Nulling the field makes the next test's setUp start a new server. Here every request
        // fails to connect.
        server.stop();
        server = null;
        final MainDirectoryActivity activity = launchDirectory();
        // The wait ends only when the newest-apps progress bar is gone and an alert dialog has
        // been shown.
        waitFor(() -> activity.findViewById(R.id.new_apps_progress).getVisibility() == View.GONE
                && ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No internet connection", shadowOf(dialog).getTitle().toString());
        // The empty state shows "0 new apps", and the featured count label is visible, unlike when
        // featured apps load.
        assertEquals("0 new apps", text(activity, R.id.new_apps_count));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.featured_apps_count).getVisibility());
    }
}
