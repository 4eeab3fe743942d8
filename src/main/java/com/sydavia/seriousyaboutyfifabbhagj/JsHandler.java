/*
 * Bridges a WebView's JavaScript and web-service replies to one Listener. The three
 * @JavascriptInterface methods forward directly to the listener, and onData passes any reply on as
 * a menu string. parseJson walks a menu JSON tree, adds a sub-menu item for each visible page
 * without a module, and appends the same JSON object to jsonObjects. Item ids therefore line up
 * with list positions when the first call starts at 0.
 */
package com.sydavia.seriousyaboutyfifabbhagj;

import android.util.Log;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsHandler implements WebService.Listener {
    private static final String TAG = "JsHandler";

    private Listener mListener;

    public JsHandler(Listener listener) {
        mListener = listener;
    }

    /**
     * WebView invokes these from a background thread rather than the UI thread, so a listener that
     * touches views must switch to the main thread.
     */
    @JavascriptInterface
    public void onHtmlProcessed() {
        mListener.onHtmlProcessed();
    }

    @JavascriptInterface
    public void onMenuRetrieved(String menu) {
        mListener.onMenuRetrieved(menu);
    }

    @JavascriptInterface
    public void getMenuViaApi() {
        mListener.getMenuViaApi();
    }

    public List<JSONObject> jsonObjects = new ArrayList<>();
    /**
     * Returns the next free item id. Entries with a non-empty moduleId other than "null" are
     * skipped together with their subPages. A hidden entry adds no item, but its subPages are
     * still walked. Example: [{title:"Home"}, {hide:true, subPages:[{title:"A"}]}, {moduleId:"7"}]
     * starting at 0 adds Home as 0 and A as 1, then returns 2.
     */
    public int parseJson(MenuItem parent, JSONArray menuArray, int menuCount) {
        try {
            for (int a = 0; a < menuArray.length(); a++) {
                JSONObject object = menuArray.getJSONObject(a);
                String moduleId = object.optString("moduleId");
                if (moduleId.isEmpty() || moduleId.equalsIgnoreCase("null")) {
                    String url = object.optString("url");
                    boolean hide = object.optBoolean("hide");
                    if (!hide) {
                        String title = object.optString("title");
                        // A visible page without a title is skipped together with its sub pages
                        if (title.isEmpty()) {
                            continue;
                        }
                        parent.getSubMenu().add(0, menuCount, menuCount, title);
                        // jsonObjects is never cleared here, so calling parseJson again appends
                        // after the earlier entries.
                        jsonObjects.add(object);
                        menuCount++;
                    }
                    if (object.optJSONArray("subPages") != null) {
                        // Recursion keeps one running id across all levels, so ids stay unique
                        // within one walk.
                        menuCount = parseJson(parent, object.optJSONArray("subPages"), menuCount);
                    }
                }
            }
        } catch (Exception e) {
            // On an error the walk at this level stops. Items already added remain, and the count
            // reached so far is returned.
            Log.e(TAG, e.toString());
        }
        return menuCount;
    }

    @Override
    public void onData(String result, WebService.RequestCode requestCode) {
        // Every reply is treated as a menu, whatever its request code.
        mListener.onMenuRetrieved(result);
    }

    public interface Listener {
        void onHtmlProcessed();
        void onMenuRetrieved(String menu);
        void getMenuViaApi();
    }
}
