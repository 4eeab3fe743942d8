/*
 * Tests the screens that read local data: favourites, history, about and walkthrough. open writes
 * the given SearchResult list as Gson JSON under the given preference key, launches the directory
 * and navigates to a screen index, so each screen starts from known stored data. list has the
 * shadow ListView build its rows so that they can be read. answer taps a row's close icon and then
 * a button of the confirmation dialog. Changes are checked both in the list and in preferences.
 */
package com.sydavia.seriousyaboutyfifabbhagj;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.sydavia.seriousyaboutyfifabbhagj.customview.KKViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import backend.BackendServer;

public class LocalScreensTest extends AppTestBase {
    /**
     * lastUsed is an epoch time in milliseconds. The history screen renders it relative to now, so
     * now minus 5 × 60000 shows as 5 minutes ago.
     */
    private SearchResult app(String id, String name, long lastUsed) {
        SearchResult r = new SearchResult();
        r.setId(id);
        r.setName(name);
        r.setIconUrl("");
        r.setLastUsed(lastUsed);
        return r;
    }

    private MainDirectoryActivity open(int screen, String key, SearchResult... stored) {
        // commit writes synchronously, so the list is stored before the activity launches. With no
        // stored items the key holds an empty JSON array.
        prefs().edit().putString(key, new Gson().toJson(asList(stored))).commit();
        MainDirectoryActivity activity = launchDirectory();
        activity.navigate(screen);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ListView list(MainDirectoryActivity activity) {
        ListView list = activity.findViewById(R.id.listview);
        // populateItems makes the shadow list create its row views, so getChildAt returns rows
        // without a layout pass.
        shadowOf(list).populateItems();
        return list;
    }

    private static void answer(View close, int button) {
        // The looper is advanced two seconds first, so delayed work from navigation settles before
        // the close icon is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        close.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
    }

    @Test
    public void removingAFavouriteAsksThenDeregistersAndDropsIt() throws Exception {
        MainDirectoryActivity activity = open(4, "favourites", app("app-cafe-bella", "Cafe Bella", 0), app("app-city-gym", "City Gym", 0));
        // With a token stored, the positive answer must lead to the first past registration on the
        // test server being deregistered.
        prefs().edit().putString(activity.getString(R.string.pref_gcm_token), "past-01").commit();
        View close = list(activity).getChildAt(0).findViewById(R.id.iv_close);
        // A negative answer keeps both favourites, in preferences and in the list.
        answer(close, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Are you sure you want to remove this from your favourites?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(2, FavouritesHelper.getFavourites(prefs()).size());
        assertEquals(2, list(activity).getCount());

        answer(close, AlertDialog.BUTTON_POSITIVE);
        BackendServer.Registration past = server.pastRegistrations.get(0);
        waitFor(() -> past.deregistered);
        assertEquals(asList("City Gym"), texts(list(activity)));
        // The remaining stored entry equals an app with an empty name, even though the list shows
        // its name.
        assertEquals(asList(app("app-city-gym", "", 0)), FavouritesHelper.getFavourites(prefs()));
    }

    @Test
    public void tappingAFavouriteOpensTheApp() throws Exception {
        MainDirectoryActivity activity = open(4, "favourites", app("app-city-gym", "City Gym", 0));
        ListView list = list(activity);
        // The tap shows the progress holder while the config loads. MainActivity is then started,
        // Config.appId is set and the progress is hidden again.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_holder).getVisibility());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A second read returns null, so exactly one activity was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("app-city-gym", Config.appId);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_holder).getVisibility());
    }

    @Test
    public void historyShowsNewestFirstAndMovesAReopenedAppToTheTop() throws Exception {
        long now = System.currentTimeMillis();
        MainDirectoryActivity activity = open(2, "history", app("app-city-gym", "City Gym", now - 5 * 60000), app("app-cafe-bella", "Cafe Bella", now - 3 * 3600000));
        ListView list = list(activity);
        // Times 5 minutes and 3 hours before now render as 5 minutes ago and 3 hours ago.
        assertEquals(asList("Cafe Bella", "Last used:\n3 hours ago", "City Gym", "Last used:\n5 minutes ago"), texts(list));
        // Clicking the second row reopens City Gym, which moves to the top reading just now.
        // Config.appId changes once its config has loaded.
        list.getChildAt(1).performClick();
        assertEquals(asList("City Gym", "Last used:\njust now", "Cafe Bella", "Last used:\n3 hours ago"), texts(list(activity)));
        waitFor(() -> "app-city-gym".equals(Config.appId));
    }

    @Test
    public void aboutListsItsFiveEntries() {
        // The about screen needs no stored data, so the history key just receives an empty list.
        MainDirectoryActivity activity = open(6, "history");
        ListView list = list(activity);
        assertEquals(5, list.getCount());
        assertEquals("The My Mobile App Directory", text(list.getChildAt(0), R.id.tv_heading));
        assertTrue(text(list.getChildAt(0), R.id.tv_body).startsWith("The Directory is the perfect place"));
        assertEquals("Issues with the Directory or your app", text(list.getChildAt(4), R.id.tv_heading));
    }

    @Test
    public void walkthroughPagesCarryTheirTextsAndSkipGoesToTheMainScreen() {
        // Screen 7 is the walkthrough, and it hides the bottom navigation.
        MainDirectoryActivity activity = open(7, "history");
        KKViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_navigation).getVisibility());
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Step 2: Set an App as Favorite", text(activity, R.id.tv_title));
        assertTrue(text(activity, R.id.tv_info).startsWith("Press the heart icon"));
        assertEquals(0.4f, pager.getChildAt(0).getAlpha(), 0.01f); // faded by 0.6
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() / 2f); // halfway to the next page
        assertEquals(0.875f, pager.getChildAt(2).getScaleX(), 0.01f);
        // The neighbour rests at alpha 0.4, and half a page of drag takes it halfway to 1, giving
        // 0.4 + 0.6 × 0.5 = 0.7.
        assertEquals(0.7f, pager.getChildAt(2).getAlpha(), 0.01f);
        pager.endFakeDrag();

        // Skip returns to the main screen and shows the bottom navigation again.
        activity.findViewById(R.id.tv_skip).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Main Screen", text(activity, R.id.header_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_navigation).getVisibility());
    }
}
