/*
 * Drives the directory activity's navigation: the header menu and heart, the drawer rows, the
 * bottom tabs, back handling and the filter spinner. Before each test, launch creates a fresh
 * activity and finds its search view. click performs a view click, then advances the main looper
 * two seconds so fragment changes and delayed work finish before the header title is read.
 * assertTab wants the tab's indicator visible and its icon tinted with the main colour through a
 * SRC_IN colour filter.
 */
package com.sydavia.seriousyaboutyfifabbhagj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.volley.NetworkDispatcher;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

public class NavigationTest extends AppTestBase {
    private MainDirectoryActivity activity;
    private SearchView search;

    @Before
    public void launch() {
        activity = launchDirectory();
        search = activity.findViewById(R.id.searchview);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        // Advancing by a fixed two seconds also runs tasks posted with a delay, not just those
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void assertTint(int icon, int colour) {
        // Builds the expected filter from the colour resource and compares it with the icon's
        // current colour filter.
        assertEquals(new PorterDuffColorFilter(activity.getResources().getColor(colour), PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(icon)).getColorFilter());
    }

    private void assertTab(int indicator, int icon) {
        assertEquals(View.VISIBLE, activity.findViewById(indicator).getVisibility());
        assertTint(icon, R.color.main_color);
    }

    @Test
    public void headerMenuOpensTheDrawerAndTheHeartOpensFavourites() {
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        click(R.id.header_menu);
        drawer.computeScroll(); // the slide settles when drawn
        idle();
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        // Once the drawer is open, the content view is shifted right by the drawer's width, within
        // one pixel.
        assertEquals(activity.findViewById(R.id.navigation_view).getWidth(), activity.findViewById(R.id.content).getTranslationX(), 1);
        click(R.id.header_favourite);
        assertEquals("Favourites", text(activity, R.id.header_title));
    }

    @Test
    public void drawerRowsAndSettingsOpenTheirScreens() {
        ListView menu = activity.findViewById(R.id.list_menu);
        String[] titles = {"Main Screen", "Favourites", "Browse Apps", "History", "Notification Centre", "About", "Walkthrough"};
        // Rows are clicked as 1 to 6, then 0, so every click changes the screen and row 0 is
        // checked after leaving the main screen. titles is indexed by row.
        for (int row : new int[] {1, 2, 3, 4, 5, 6, 0}) {
            menu.performItemClick(null, row, row);
            idle();
            assertEquals(titles[row], text(activity, R.id.header_title));
        }
        // Settings has no drawer row and is reached through screen index 8.
        activity.navigate(8);
        idle();
        assertEquals("Settings", text(activity, R.id.header_title));
    }

    @Test
    public void bottomTabsMarkTheChosenTabAndChoosingItAgainKeepsTheScreen() {
        // The query is set first so that switching tabs can be shown to clear it.
        search.setQuery("ab", false);
        click(R.id.bottom_hot);
        assertEquals("Hottest", text(activity, R.id.header_title));
        assertEquals("", search.getQuery().toString());
        assertTab(R.id.bottom_indicator_hot, R.id.iv_hot);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bottom_indicator_new).getVisibility());
        assertTint(R.id.iv_new, R.color.light_gray);

        click(R.id.bottom_alerts);
        assertEquals("Notification Centre", text(activity, R.id.header_title));
        assertTab(R.id.bottom_indicator_alerts, R.id.iv_alerts);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bottom_indicator_hot).getVisibility());

        click(R.id.bottom_new);
        assertTab(R.id.bottom_indicator_new, R.id.iv_new);
        Fragment main = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Choosing the current tab again keeps the same fragment instance in the container.
        click(R.id.bottom_new);
        assertSame(main, activity.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    @Test
    public void leftScreensStopTheirRequestThreads() throws Exception {
        // Counts live Volley network dispatcher threads before nine screen switches. Afterwards
        // the count must fall back to at most this number, which means left screens stop their
        // request queues.
        final long before = dispatchers();
        for (int i = 0; i < 3; i++) {
            click(R.id.bottom_hot);
            click(R.id.bottom_alerts);
            click(R.id.bottom_new);
        }
        waitFor(() -> dispatchers() <= before);
    }

    private static long dispatchers() {
        // Counts every live thread in the process that is a Volley NetworkDispatcher.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void backClosesTheSearchResultListFirst() throws Exception {
        search.setQuery("caf", false);
        waitFor(() -> activity.findViewById(R.id.lv_search_bar).getVisibility() == View.VISIBLE);
        // The first back press only hides the visible search result list; the second one finishes
        // the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.lv_search_bar).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void choosingAFilterClearsTheSearchText() {
        search.setQuery("ab", false);
        ((Spinner) activity.findViewById(R.id.sp_filter)).setSelection(2);
        idle();
        assertEquals("", search.getQuery().toString());
    }
}
