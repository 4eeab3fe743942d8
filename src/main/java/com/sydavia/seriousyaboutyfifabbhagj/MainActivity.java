/*
 * Shows one opened app's page and its optional toolbar menu. When the intent's appId differs from
 * Config.appId, onCreate fetches that app's config through WebService, and onData parses it into
 * Config before calling showPage. Otherwise it shows the page at once. The page's JavaScript calls
 * back through JsHandler.Listener. onHtmlProcessed hides the loading view, onMenuRetrieved stores
 * the menu JSON so invalidateOptionsMenu rebuilds it in onCreateOptionsMenu, and getMenuViaApi
 * asks the back-end with the web view's JsHandler as the reply's listener. onResume and onPause
 * keep VisibilityManager's foreground flag current.
 */
package com.sydavia.seriousyaboutyfifabbhagj;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sydavia.seriousyaboutyfifabbhagj.fragments.WebFragment;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the opened app's page (Config.url) in a WebFragment. Started from a push notification for
 * an app whose config is not in memory, it loads that config first, and it shows the message.
 */
public class MainActivity extends AppCompatActivity implements JsHandler.Listener, WebService.Listener {
    private WebFragment webFragment;
    /**
     * Raw JSON array of pages. It is null until the page sends a menu while Config.menuType is
     * Toolbar.
     */
    private String menuJson;
    // The bridge whose list built the shown menu; a choice re-attaches the fragment with a new one.
    private JsHandler menuHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.back_holder).setOnClickListener(new OnControlledClickListener() {
            @Override
            public void onControlledClick(View v) {
                // When this is the only screen in its task, for example opened from a
                // notification, the directory is started first so that going back does not leave
                // the app.
                if (isTaskRoot()) {
                    startActivity(new Intent(MainActivity.this, MainDirectoryActivity.class));
                }
                finish();
            }
        });

        String message = getIntent().getStringExtra("gcm_message");
        if (message != null) {
            new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(message).setPositiveButton("OK", null).show();
        }
        String appId = getIntent().getStringExtra("appId");
        // Config is static, so a push for the app already loaded skips the fetch. A different
        // appId triggers GetConfig, and the loading view stays up until the page finishes or the
        // reply fails.
        if (appId != null && !appId.equals(Config.appId)) {
            showLoading();
            new WebService(this, getString(R.string.sydavia_json_get_app_config), this, WebService.HttpMethod.JSON, WebService.RequestCode.GetConfig)
                    .execute(new BasicNameValuePair("applicationId", appId));
        } else {
            showPage();
        }
    }

    private void showPage() {
        // replace swaps out any earlier fragment in the container, so a second call shows a fresh
        // page instead of stacking two.
        webFragment = WebFragment.newInstance(Config.url, Config.name);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, webFragment).commit();
    }

    @Override
    public void onData(String result, WebService.RequestCode requestCode) {
        // A reply that is not a config leaves Config as it was and only hides the loading view, so
        // no page is shown. A failed request never reaches onData at all.
        try {
            Config.parseConfig(result, this);
            showPage();
        } catch (JSONException e) {
            hideLoading();
        }
    }

    public void showLoading() {
        findViewById(R.id.loading_holder).setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        findViewById(R.id.loading_holder).setVisibility(View.GONE);
    }

    public boolean isDirectory() {
        return getResources().getBoolean(R.bool.is_directory);
    }

    public void setBackHolderTitle(String title) {
        findViewById(R.id.back_holder).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.back_holder_title)).setText(title);
    }

    // The page's JavaScript calls these on its own thread.
    @Override
    public void onHtmlProcessed() {
        // The bridge calls arrive off the main thread, so each posts its view work to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
    }

    @Override
    public void onMenuRetrieved(final String menu) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With MenuType None or no config, the menu is dropped and no options menu is ever
                // built.
                if (Config.menuType == Config.MenuType.Toolbar) {
                    menuJson = menu;
                    webFragment.webView.isMenuLoaded = true;
                    invalidateOptionsMenu();
                }
            }
        });
    }

    @Override
    public void getMenuViaApi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The reply goes to the web view's JsHandler rather than this activity. In this
                // class, GetConfig is the only request whose reply reaches onData.
                new WebService(MainActivity.this, getString(R.string.sydavia_json_get_menu), webFragment.webView.jsHandler,
                        WebService.HttpMethod.JSON, WebService.RequestCode.GetMenu).execute(new BasicNameValuePair("applicationId", Config.appId));
            }
        });
    }

    /**
     * The pages go flat into one submenu; item id n is the page at menuHandler.jsonObjects.get(n).
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menuJson != null && webFragment.isMenuLoaded()) {
            menuHandler = webFragment.webView.jsHandler;
            MenuItem parent = menu.addSubMenu(Menu.NONE, Menu.NONE, Menu.NONE, "Menu").getItem();
            parent.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // Cleared before parsing so the list parseJson fills lines up with this menu's item
            // ids and keeps no pages from an earlier build.
            menuHandler.jsonObjects.clear();
            try {
                menuHandler.parseJson(parent, new JSONArray(menuJson), 0);
            } catch (JSONException e) {
                // A malformed menu removes everything added so far, including the Menu submenu.
                menu.clear();
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Tapping the Menu parent only opens its submenu.
        if (item.hasSubMenu()) {
            return super.onOptionsItemSelected(item);
        }
        JSONObject page = menuHandler.jsonObjects.get(item.getItemId());
        webFragment.navigateToPage(page.optString("url"), page.optString("title"));
        // Detaching and reattaching makes the fragment rebuild its view after navigateToPage.
        getSupportFragmentManager().beginTransaction().detach(webFragment).attach(webFragment).commit();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause so the flag is true only between resume and pause.
        VisibilityManager.setIsVisible(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        VisibilityManager.setIsVisible(false);
    }
}
