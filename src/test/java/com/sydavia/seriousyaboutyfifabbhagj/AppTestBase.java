/*
 * Gives every test the same starting state. setUpProcess runs before each test. It starts the
 * back-end server once per class on DEFAULT_PORT, resets it, and clears the static fields the app
 * keeps across screens. Tests run the app on Robolectric's main looper, which advances only when
 * idled, so waitFor is how background replies reach the views. Helpers read on-screen text and
 * store favourites as a Gson JSON list under the key "favourites".
 */
package com.sydavia.seriousyaboutyfifabbhagj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.soloader.SoLoader;
import com.google.gson.Gson;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * What the tests share: the back-end stand-in on its port, a clean process state for each test
 * (the statics a new process would start with) and waiting for replies on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static so it outlives single tests and is stopped once in stopServer. A test that stops it
     * must also set it to null so the next setUp starts a new one.
     */
    protected static BackendServer server;

    @Before
    public void setUpProcess() throws Exception {
        SoLoader.setInTestMode();
        if (server == null) {
            server = BackendServer.start(BackendServer.DEFAULT_PORT);
        }
        server.reset();
        // NAV_MENU_ID is a private static of MainDirectoryActivity, so it is reset to 0 through
        // reflection.
        Field nav = MainDirectoryActivity.class.getDeclaredField("NAV_MENU_ID");
        nav.setAccessible(true);
        nav.setInt(null, 0);
        MainDirectoryActivity.searchResults.clear();
        // With Config.appId null, MainActivity fetches the config for any appId it is given.
        Config.appId = null;
        Config.menuType = null;
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected MainDirectoryActivity launchDirectory() {
        return Robolectric.buildActivity(MainDirectoryActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten-second deadline. The condition is checked after every idle, so a single true result
        // ends the wait.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // The real sleep lets AsyncTask threads and the server get on with their work between
            // idles.
            Thread.sleep(20);
        }
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A hidden view hides its whole subtree, so nothing under a GONE or INVISIBLE view is
        // listed. TextViews with empty text are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    protected static SearchResult app(String id, String name) {
        SearchResult result = new SearchResult();
        result.setId(id);
        result.setName(name);
        result.setIconUrl("");
        return result;
    }

    protected void storeFavourites(SearchResult... apps) {
        // commit writes synchronously, so the favourites are stored before the next launched
        // activity reads them.
        prefs().edit().putString("favourites", new Gson().toJson(new ArrayList<>(Arrays.asList(apps)))).commit();
    }
}
