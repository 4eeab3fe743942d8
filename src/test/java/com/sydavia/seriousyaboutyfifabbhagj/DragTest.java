/*
 * Checks that long-pressing a search result and dragging it down reorders only the visible search
 * list. The test stores one favourite and types a query whose results fill three rows. It then
 * sends a down, waits past the long-press timeout, and sends two moves and an up, each through
 * touch. Afterwards the list order has changed, while the stored favourites still hold only the
 * original id.
 */
package com.sydavia.seriousyaboutyfifabbhagj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class DragTest extends AppTestBase {
    @Test
    public void longPressAndDragReordersTheSearchResultsAndLeavesTheFavourites() throws Exception {
        storeFavourites(app("app-city-gym", "City Gym"));
        MainDirectoryActivity activity = launchDirectory();
        ((SearchView) activity.findViewById(R.id.searchview)).setQuery("caf", false);
        ListView list = activity.findViewById(R.id.lv_search_bar);
        // waitFor polls until the three result rows are shown, because touch needs real child
        // views to locate.
        waitFor(() -> list.isShown() && list.getChildCount() == 3);

        // Every event reuses this down time, so together they form one gesture.
        long down = SystemClock.uptimeMillis();
        touch(activity, list, down, MotionEvent.ACTION_DOWN, 0);
        // Advancing the looper 200 ms past the system long-press timeout lets the long press fire
        // before any move is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        // The moves go from row 0 through row 1 to row 2, and the finger lifts on row 2. In the
        // expected order the grabbed result ends up last.
        touch(activity, list, down, MotionEvent.ACTION_MOVE, 1);
        touch(activity, list, down, MotionEvent.ACTION_MOVE, 2);
        touch(activity, list, down, MotionEvent.ACTION_UP, 2);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((SearchResult) list.getItemAtPosition(i)).getName());
        }
        assertEquals("[Cafe Bella, Cafeteria Nord, Cafe Aroma]", names.toString());
        List<String> stored = new ArrayList<>();
        for (SearchResult r : FavouritesHelper.getFavourites(prefs())) {
            stored.add(r.getId());
        }
        assertEquals("[app-city-gym]", stored.toString());
    }

    /** A touch at the middle of the given row, in window coordinates. */
    private static void touch(MainDirectoryActivity activity, ListView list, long down, int action, int row) {
        // Child views are indexed from the first visible position, so the row is shifted to a
        // child index. Without the shift, a scrolled list would hit the wrong view.
        View child = list.getChildAt(row - list.getFirstVisiblePosition());
        int[] at = new int[2];
        child.getLocationInWindow(at);
        // x is a third of the way across the row and y is its vertical middle. Both are window
        // coordinates, matching dispatchTouchEvent on the activity.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                at[0] + child.getWidth() / 3f, at[1] + child.getHeight() / 2f, 0);
        activity.dispatchTouchEvent(event);
        // The event is recycled after dispatch. The looper is then drained so work posted by this
        // touch runs before the next event arrives.
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
