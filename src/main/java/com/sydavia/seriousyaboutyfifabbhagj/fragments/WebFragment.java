/*
 * Hosts one page in an MMAWebView, using the URL and title given to newInstance or navigateToPage,
 * and lets a long-pressed image be saved to external storage. onCreateView configures the view,
 * picks its progress bar, and either loads mUrl or restores saved web state. Saving an image goes
 * through a permission flow. The context menu stores the hit-test result. proceedToDownload then
 * runs at once if write permission is held, or after the permission result, or after the user
 * returns from the settings page, which onResume detects through the hasGoToSettings and
 * isRequestDialogOpen flags.
 */
package com.sydavia.seriousyaboutyfifabbhagj.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sydavia.seriousyaboutyfifabbhagj.Config;
import com.sydavia.seriousyaboutyfifabbhagj.MMAWebView;
import com.sydavia.seriousyaboutyfifabbhagj.MainActivity;
import com.sydavia.seriousyaboutyfifabbhagj.R;

import java.io.File;

public class WebFragment extends Fragment implements View.OnClickListener{
    private static final String TAG = "WebFragment";
    public MMAWebView webView;
    private String mUrl;
    private String mTitle;
    private FrameLayout customViewContainer;
    /**
     * Hit-test result of the last context-menu press. It is kept in a field because the download
     * may run later, from the permission callback or from onResume.
     */
    private WebView.HitTestResult result;
    /**
     * True while the permission explanation dialog is showing, so onResume does not open a second
     * one on top of it.
     */
    private boolean isRequestDialogOpen;
    private boolean hasRequestPermission;
    /**
     * Set when the user is sent to the settings page, so onResume rechecks the permission on
     * return. proceedToDownload clears it so a later resume does not download again.
     */
    private boolean hasGoToSettings;

    /**
     * Sets the fields directly rather than through arguments. onCreateView reads the URL and title
     * when it builds the view.
     */
    public static WebFragment newInstance(String url, String title){
        WebFragment fragment = new WebFragment();
        fragment.mUrl = url;
        fragment.mTitle = title;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Remote debugging of WebView content is turned on only from KitKat up, and only when the
        // app is marked debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (0 != (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity)getContext()).showLoading();
        if (((MainActivity)getContext()).isDirectory()){
            ((MainActivity)getContext()).setBackHolderTitle(mTitle);
        }

        getActivity().setTitle(mTitle);
        View view = inflater.inflate(R.layout.fragment_web, container, false);

        customViewContainer = (FrameLayout) view.findViewById(R.id.customViewContainer);

        webView = (MMAWebView) view.findViewById(R.id.webview);
        webView.setCustomViewContainer(customViewContainer);
        WebSettings ws = webView.getSettings();
        ws.setUseWideViewPort(true);
        ws.setJavaScriptEnabled(true);
        String customUserAgent = ws.getUserAgentString();
        // Removes every occurrence of the substring "wv" from the default user agent, so a token
        // such as "; wv)" becomes "; )".
        customUserAgent = customUserAgent.replace("wv", "");
        ws.setUserAgentString(customUserAgent);
        Button tryAgainButton = (Button) view.findViewById(R.id.button_try_again);
        tryAgainButton.setOnClickListener(this);

        if (Config.menuType != Config.MenuType.Toolbar) {
            //Only the toolbar menu type has a menu to load
            webView.isMenuLoaded = true;
        }

        ProgressBar pb = null;

        // With a support action bar, the progress bar is looked up from the root view that holds
        // the container. Otherwise it comes from this fragment's own layout.
        if (((MainActivity) getActivity()).getSupportActionBar() != null) {
            pb = (ProgressBar) container.getRootView().findViewById(R.id.progressBar);
        } else {
            pb = (ProgressBar) view.findViewById(R.id.progressBar);
        }

        webView.setProgressbar(pb);

        // A fresh start loads mUrl. A recreated view restores the WebView's saved state instead.
        if (savedInstanceState == null) {
            webView.loadUrl(mUrl);
        } else {
            webView.restoreState(savedInstanceState);
        }

        registerForContextMenu(webView);
        return view;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        result = webView.getHitTestResult();
        if (result.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            // Set the header title of the context menu.
            menu.setHeaderTitle("MENU");
            // Add save image menu option.
            menu.add(0, 1, 0, "Save Image").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        // We have permission to write external storage. Proceed to download now.
                        proceedToDownload();
                    } else {
                        // We need to request permission to write external storage here.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1024);
                    }
                    // Returning false leaves the item unconsumed, so normal menu handling
                    // continues after this listener.
                    return false;
                }
            });
        }
    }

    /**
     * Queues the image URL from the last hit test with DownloadManager, writing to the root of
     * external storage under the name from getFileName. The toast appears once the request is
     * queued, not when the file is written. An invalid URL only shows a toast.
     */
    private void proceedToDownload(){
        // Cleared first so that onResume, which downloads whenever this flag is set and permission
        // is held, does not repeat the download.
        hasGoToSettings = false;
        String url = result.getExtra();
        if (URLUtil.isValidUrl(url)) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            request.setDestinationUri(Uri.fromFile(
                    new File(Environment.getExternalStorageDirectory(), getFileName(url))));
            dm.enqueue(request);

            Toast.makeText(getActivity(), "Image saved.",
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), "Invalid image url.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    public String getFileName(String url) {
        String filename = url.substring(url.lastIndexOf('/') + 1);
        filename += ".jpg";
        return filename;
    }

    /**
     * Only stores the URL and title. Nothing loads until onCreateView next runs and reads them.
     */
    public void navigateToPage(String url, String title){
        mUrl = url;
        mTitle = title;
    }

    /**
     * False before the view exists, when there is no WebView yet.
     */
    public boolean isMenuLoaded(){
        if (webView != null){
            return webView.isMenuLoaded;
        }
        return false;
    }

    // Web Chrome Client
    class UriChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            // Each popup request gets its own WebView, with JavaScript on and password saving off,
            // sized to fill its parent.
            WebView newWebView = new WebView(view.getContext());
            newWebView.setVerticalScrollBarEnabled(false);
            newWebView.setHorizontalScrollBarEnabled(false);
            newWebView.setWebViewClient(new UriWebViewClient());
            newWebView.getSettings().setJavaScriptEnabled(true);
            newWebView.getSettings().setSavePassword(false);
            newWebView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // add the newly create WebView to the UI
            RelativeLayout rl = (RelativeLayout) view.getParent();
            // The cast requires the calling WebView's parent to be a RelativeLayout. The popup is
            // added as a new child of that layout.
            rl.addView(newWebView);

            // Notify the host application that a new browser window is required to display a page
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            // Passing the new view back through the transport and sending the message completes
            // window creation. Returning true tells WebView that a window was made.
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView w) {
            Log.d("onCloseWindow", "called");
        }
    }

    private class UriWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is loaded in the same view, and returning true marks the navigation as
            // handled here.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d("onReceivedSslError", error.toString());

            // The base WebViewClient cancels the load on an SSL error, so such pages stop loading
            // after the error is logged.
            super.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public void onClick(View view) {
        ((MainActivity)getActivity()).showLoading();
        // The try-again button is the only view given this listener, so any click shows the
        // loading state and reloads the page.
        webView.reload();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 1024 matches the request code used by the save-image menu item. Anything other than
        // exactly one granted result counts as denial, including an empty array from a cancelled
        // request.
        if (requestCode == 1024) {
            // request for WRITE_EXTERNAL_STORAGE
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                proceedToDownload();
            } else {
                // Permission not granted, show permission explanation dialog.
                showRequestDialog();

            }
        }
    }

    public void showRequestDialog() {
        // The dialog is not cancelable, so it closes only through OK. OK clears this flag, sets
        // hasGoToSettings and opens this app's details page in settings.
        isRequestDialogOpen = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Permission is required to allow your app to function properly.")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        hasGoToSettings = true;
                        isRequestDialogOpen = false;
                        //Open the app's settings page so the user can grant the permission.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                        // These flags keep the settings screen out of the back stack and the
                        // recents list.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent);
                        dialog.cancel();

                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Check if user granted permission in onResume.
        if (hasGoToSettings){
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                if (!isRequestDialogOpen){
                    showRequestDialog();
                }
            }else{
                proceedToDownload();
            }
        }

    }
}
