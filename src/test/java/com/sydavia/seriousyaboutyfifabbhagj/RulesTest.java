/*
 * Robolectric tests of app rules. They cover the wording TimeAgo picks for each age range and how
 * it parses back-end timestamps, and search filtering on the favourites and notification centre
 * screens. They also cover a guard that ignores a second tap made right after the first, and the
 * order HistoryHelper and FavouritesHelper keep in the stored lists. Lists are seeded as JSON
 * arrays in preferences before the directory activity starts. The search helper reads names back
 * from either item type a list may hold.
 */
package com.sydavia.seriousyaboutyfifabbhagj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.widget.ListView;

import com.sydavia.seriousyaboutyfifabbhagj.model.AppPushNotification;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RulesTest extends AppTestBase {
    /**
     * JSON objects shaped like the entries stored under the favourites and history preference
     * keys; the tests join them into arrays.
     */
    private static final String AROMA = "{\"id\":\"app-cafe-aroma\",\"name\":\"Cafe Aroma\",\"iconUrl\":\"\"}";
    private static final String BELLA = "{\"id\":\"app-cafe-bella\",\"name\":\"Cafe Bella\",\"iconUrl\":\"\"}";
    private static final String GYM = "{\"id\":\"app-city-gym\",\"name\":\"City Gym\",\"iconUrl\":\"\"}";

    @Test
    public void timeAgoRangesAndBackEndDates() {
        long now = System.currentTimeMillis();
        long min = 60000, hour = 60 * min, day = 24 * hour;
        String[] texts = {"never", "just now", "just now", "a minute ago", "59 minutes ago", "an hour ago",
                "23 hours ago", "yesterday", "2 days ago"};
        // Each time sits on the edge of a range. Five seconds in the future and 59 s ago both give
        // just now, while exactly 60 s gives a minute ago. One second short of an hour still
        // counts as 59 minutes, and a day less one minute gives 23 hours. A time of 0 gives never.
        long[] times = {0, now + 5000, now - 59000, now - min, now - 59 * min - 59000, now - hour,
                now - day + min, now - day, now - 2 * day};
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i], TimeAgo.getTimeAgo(times[i]));
        }
        // Adding .517 yields the same milliseconds, so fractions of a second are dropped. A
        // day-first form with slashes, and null, both give 0 instead of throwing.
        assertEquals(1709317800000L, TimeAgo.convertStringToMillis("2024-03-01T18:30:00"));
        assertEquals(1709317800000L, TimeAgo.convertStringToMillis("2024-03-01T18:30:00.517"));
        assertEquals(0, TimeAgo.convertStringToMillis("01/03/2024 18:30"));
        assertEquals(0, TimeAgo.convertStringToMillis(null));
    }

    @Test
    public void searchBarFiltersTheFavouritesAndTheNotificationCentre() throws Exception {
        // Three favourites, two of which share the word Cafe, so a query can match one, two, none
        // or all of them.
        prefs().edit().putString("favourites", "[" + AROMA + "," + BELLA + "," + GYM + "]").commit();
        MainDirectoryActivity activity = launchDirectory();
        // In these tests, position 4 opens the favourites screen and position 5 the notification
        // centre.
        activity.navigate(4);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.listview);
        // BELL finds Cafe Bella, so matching ignores case and also finds the query inside the
        // name, not only at its start.
        assertEquals("[Cafe Bella]", search(activity, list, "BELL"));
        assertEquals("[Cafe Aroma, Cafe Bella]", search(activity, list, "cafe"));
        // A query with no match shows No apps found in tv_info. Clearing the query restores the
        // full list and empties that message.
        assertEquals("[]", search(activity, list, "pizza"));
        assertEquals("No apps found", text(activity, R.id.tv_info));
        assertEquals("[Cafe Aroma, Cafe Bella, City Gym]", search(activity, list, ""));
        assertEquals("", text(activity, R.id.tv_info));

        activity.navigate(5);
        shadowOf(Looper.getMainLooper()).idle();
        ListView alerts = activity.findViewById(R.id.listview);
        waitFor(() -> alerts.getAdapter() != null);
        // The centre's rows show relative times from TimeAgo, so pushes 12 minutes and 5 hours old
        // must both appear.
        assertTrue(texts(alerts).containsAll(Arrays.asList("12 minutes ago", "5 hours ago")));
        assertEquals("[Cafe Bella]", search(activity, alerts, "Bella"));
        assertEquals("[]", search(activity, alerts, "gym"));
        assertEquals("No apps found", text(activity, R.id.tv_info));
        // The centre lists one row per push, so an app appears once for each push it sent, and
        // City Gym has none.
        assertEquals("[Cafe Aroma, Cafe Aroma, Cafe Aroma, Cafe Bella]", search(activity, alerts, ""));
    }

    @Test
    public void aSecondTapRightAfterTheFirstIsNotPassedOn() {
        prefs().edit().putString("favourites", "[" + AROMA + "]").commit();
        MainDirectoryActivity activity = launchDirectory();
        activity.navigate(4);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.listview);
        // Two clicks with no looper time between them count as a double tap, so only one dialog
        // may open. After 1100 ms of idled main-looper time, a third click opens a second dialog.
        list.getChildAt(0).findViewById(R.id.iv_close).performClick();
        list.getChildAt(0).findViewById(R.id.iv_close).performClick();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        list.getChildAt(0).findViewById(R.id.iv_close).performClick();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void historyMovesARepeatAndFavouritesRemoveOnlyTheFirstMatch() {
        // History starts with Aroma first, and the favourites hold Aroma twice, at the first and
        // third positions.
        prefs().edit().putString("history", "[" + AROMA + "," + BELLA + "," + GYM + "]")
                .putString("favourites", "[" + AROMA + "," + BELLA + "," + AROMA + "]").commit();
        MainDirectoryActivity activity = launchDirectory();
        SearchResult aroma = FavouritesHelper.getFavourites(prefs()).get(0);
        // Adding an entry already in the history moves it to the end rather than storing a second
        // copy.
        HistoryHelper.addToHistory(activity, prefs(), aroma);
        assertEquals("[app-cafe-bella, app-city-gym, app-cafe-aroma]", ids(HistoryHelper.getHistory(prefs())));
        // Removal drops only the first matching Aroma, leaving Bella and the later Aroma in their
        // order.
        FavouritesHelper.removeFromFavourites(activity, prefs(), aroma);
        assertEquals("[app-cafe-bella, app-cafe-aroma]", ids(FavouritesHelper.getFavourites(prefs())));
    }

    /** Types the query into the search bar and gives the names the list then shows. */
    private static String search(MainDirectoryActivity activity, ListView list, String query) {
        ((SearchView) activity.findViewById(R.id.searchview)).setQuery(query, false);
        // setQuery with submit false only changes the text. Idling the main looper lets the work
        // queued by that change run before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // The favourites list holds SearchResult items and the notification centre holds
            // AppPushNotification items. For the latter, the app's name is reached through
            // getItem().
            names.add(item instanceof SearchResult ? ((SearchResult) item).getName()
                    : ((AppPushNotification) item).getItem().getName());
        }
        return names.toString();
    }

    /**
     * Collects the ids in list order, so the assertions check both membership and ordering.
     */
    private static String ids(List<SearchResult> list) {
        List<String> out = new ArrayList<>();
        for (SearchResult r : list) {
            out.add(r.getId());
        }
        return out.toString();
    }
}
