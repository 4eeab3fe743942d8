/*
 * Tests opening a directory app in MainActivity, either from a list tap in the directory or the
 * way a push notification tap does, and what the opened page does next. openFromPush starts
 * MainActivity with appId and gcm_message extras and waits until its WebFragment exposes a web
 * view. webView reads that web view from the container. toolbarMenu rebuilds the options menu into
 * a fresh PopupMenu menu. mainFrame fakes a main-frame request for the error callback. Other tests
 * cover the JsHandler bridge that fills the toolbar menu, the error view with its retry button,
 * and saving an image through the context menu and the storage permission.
 */
package com.sydavia.seriousyaboutyfifabbhagj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.sydavia.seriousyaboutyfifabbhagj.fragments.WebFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

public class OpenedAppTest extends AppTestBase {
    /**
     * Base of the test site the app pages load from. Each app's page is this base plus its id and
     * a slash.
     */
    private static final String SITE = "http://127.0.0.1:8089/site/";

    /** Opens the app screen as a push notification's tap does. */
    private MainActivity openFromPush(String appId, String message) throws Exception {
        Intent intent = new Intent().putExtra("appId", appId).putExtra("gcm_message", message);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> webView(activity) != null);
        return activity;
    }

    private static MMAWebView webView(MainActivity activity) {
        WebFragment fragment = (WebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Returns null while no fragment is in the container, which lets waitFor poll until it
        // appears.
        return fragment == null ? null : fragment.webView;
    }

    private static SubMenu toolbarMenu(MainActivity activity) {
        // A fresh menu goes to onCreateOptionsMenu on every call, so the result reflects the menu
        // at that moment. The first item's sub menu holds the pages, and null means no menu has
        // been built yet.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu.size() == 0 ? null : menu.getItem(0).getSubMenu();
    }

    private static WebResourceRequest mainFrame() {
        // Reports a main-frame GET with no URL or headers. The error callback thus sees a failure
        // of the page itself rather than of a sub-resource.
        return new WebResourceRequest() {
            public Uri getUrl() { return null; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void unreadableConfigHidesTheProgressAndOpensNothing() {
        MainDirectoryActivity directory = launchDirectory();
        // Feeding HTML instead of config data as the GetConfig response must hide the progress and
        // start no activity.
        directory.getConfig("no-such-app");
        directory.onData("<html>busy</html>", WebService.RequestCode.GetConfig);
        assertEquals(View.GONE, directory.findViewById(R.id.progress_holder).getVisibility());
        assertEquals(null, shadowOf(directory).peekNextStartedActivity());
    }

    @Test
    public void appOpenedFromTheDirectoryShowsItsPageTitleAndBackBar() throws Exception {
        final MainDirectoryActivity directory = launchDirectory();
        final ListView newest = directory.findViewById(R.id.container).findViewById(R.id.listview);
        waitFor(() -> newest.getAdapter() != null);
        // Positions 1 and 2 of the newest list open Cafeteria Nord and Sunset Yoga. The tap shows
        // the progress holder until the config arrives and an activity is started.
        newest.performItemClick(null, 1, 0);
        assertEquals(View.VISIBLE, directory.findViewById(R.id.progress_holder).getVisibility());
        waitFor(() -> shadowOf(directory).peekNextStartedActivity() != null);
        assertEquals(View.GONE, directory.findViewById(R.id.progress_holder).getVisibility());
        // The opened app is recorded first in history and shown as the recent app.
        assertEquals("app-cafeteria-nord", HistoryHelper.getHistory(prefs()).get(0).getId());
        assertEquals("Cafeteria Nord", text(directory, R.id.tv_recent_app_name));

        // The intent the directory started is used to build MainActivity, so its extras are
        // exactly what the activity receives.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(directory).getNextStartedActivity()).setup().get();
        MMAWebView webView = webView(activity);
        assertEquals(SITE + "app-cafeteria-nord/", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Cafeteria Nord", activity.getTitle().toString());
        assertEquals("Cafeteria Nord", text(activity, R.id.back_holder_title));
        // The loading holder stays visible until onPageFinished, which is called here directly on
        // the web view client.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_holder).getVisibility());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, SITE + "app-cafeteria-nord/");
        assertEquals(View.GONE, activity.findViewById(R.id.loading_holder).getVisibility());
        // The back bar finishes the app screen.
        activity.findViewById(R.id.back_holder).performClick();
        assertTrue(activity.isFinishing());

        // A second app opens in the same process.
        shadowOf(directory).clearNextStartedActivities();
        newest.performItemClick(null, 2, 0);
        waitFor(() -> shadowOf(directory).peekNextStartedActivity() != null);
        MainActivity second = Robolectric.buildActivity(MainActivity.class, shadowOf(directory).getNextStartedActivity()).setup().get();
        // The second app loads its own page, so the first app's id does not carry over.
        assertEquals(SITE + "app-sunset-yoga/", shadowOf(webView(second)).getLastLoadedUrl());
    }

    @Test
    public void pushOpensItsAppAndShowsTheMessage() throws Exception {
        MainActivity activity = openFromPush("app-cafe-bella", "Live music tonight");

        // The push message appears in an alert dialog, while the app's page loads and its name
        // becomes the title.
        assertEquals("Live music tonight", shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(SITE + "app-cafe-bella/", shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals("Cafe Bella", activity.getTitle().toString());
    }

    @Test
    public void bridgeBuildsTheToolbarMenuAndAChosenItemLoadsItsPage() throws Exception {
        MainActivity activity = openFromPush("app-cafe-aroma", null);
        JsHandler bridge = (JsHandler) shadowOf(webView(activity)).getJavascriptInterface("JsHandler");
        // This JSON holds five titles, including a sub page marked hide and an entry with a
        // moduleId. The built sub menu keeps three items, with Home at index 0 and Drinks at index
        // 2.
        bridge.onMenuRetrieved("[{\"title\":\"Home\",\"url\":\"" + SITE + "home\"},"
                + "{\"title\":\"Menu\",\"url\":\"" + SITE + "menu\",\"subPages\":[{\"title\":\"Drinks\",\"url\":\"" + SITE + "drinks\"},"
                + "{\"title\":\"Staff\",\"url\":\"" + SITE + "staff\",\"hide\":true}]},"
                + "{\"title\":\"Specials\",\"url\":\"" + SITE + "specials\",\"moduleId\":\"specials\"}]");
        // Draining the looper runs any work the bridge queued before the menu is read.
        shadowOf(Looper.getMainLooper()).idle();

        SubMenu menu = toolbarMenu(activity);
        assertEquals(3, menu.size());
        assertEquals("Drinks", menu.getItem(2).getTitle().toString());
        // Choosing an item loads its url and takes its title. Choosing Home afterwards switches
        // the page back.
        activity.onOptionsItemSelected(menu.getItem(2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SITE + "drinks", shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals("Drinks", activity.getTitle().toString());

        activity.onOptionsItemSelected(menu.getItem(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SITE + "home", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void bridgeFetchesTheMenuFromTheBackEnd() throws Exception {
        final MainActivity activity = openFromPush("app-cafe-aroma", null);
        ((JsHandler) shadowOf(webView(activity)).getJavascriptInterface("JsHandler")).getMenuViaApi();
        waitFor(() -> toolbarMenu(activity) != null);

        SubMenu menu = toolbarMenu(activity);
        assertEquals(3, menu.size());
        assertEquals("Our Menu", menu.getItem(1).getTitle().toString());
        assertTrue(webView(activity).isMenuLoaded);
    }

    @Test
    public void failedLoadShowsTheErrorViewAndTryAgainReloads() throws Exception {
        MainActivity activity = openFromPush("app-city-gym", null);
        MMAWebView webView = webView(activity);
        // A main-frame error followed by onPageFinished must leave the error view shown and the
        // loading holder hidden. Try again then shows loading and reloads exactly once.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, mainFrame(), null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, SITE);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_holder).getVisibility());
        activity.findViewById(R.id.button_try_again).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_holder).getVisibility());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    private static ShadowActivity.PermissionsRequest saveImage(MainActivity activity, String image) {
        MMAWebView webView = webView(activity);
        // The hit test result makes the long-pressed spot an image at this URL. Item 0 of the
        // context dialog is the save choice, and it asks for storage permission.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
        activity.openContextMenu(webView);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void savingAnImageAsksForStorageAndQueuesTheDownloadWhenGranted() throws Exception {
        MainActivity activity = openFromPush("app-cafe-aroma", null);
        String image = SITE + "app-cafe-aroma/icon.png";
        ShadowActivity.PermissionsRequest request = saveImage(activity, image);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // The grant is recorded before the result callback, which must then queue exactly one
        // download for the image URL.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(image, shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    @Test
    public void savingAnImageWithoutStorageExplainsAndOpensTheSettings() throws Exception {
        MainActivity activity = openFromPush("app-cafe-aroma", null);
        ShadowActivity.PermissionsRequest request = saveImage(activity, SITE + "app-cafe-aroma/icon.png");
        // A denied result shows an explanation dialog, and its positive button opens the app
        // details settings.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission is required to allow your app to function properly.", shadowOf(dialog).getMessage().toString());
        // Earlier started activities are cleared, so the next one read is the settings intent.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
