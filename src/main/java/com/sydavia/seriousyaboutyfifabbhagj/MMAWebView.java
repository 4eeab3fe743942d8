/*
 * Hosts an opened app's page and reports its load state to the surrounding layout and the
 * activity. The constructor wires everything. A JsHandler bridge is added when the context is a
 * JsHandler.Listener. A WebViewClient tracks main-frame failure in loadFailed between page start
 * and finish. A WebChromeClient drives the progress bar and swaps to the full-screen container.
 * The owner sets the progress bar and container through the two setters, and an unset progress bar
 * is simply skipped.
 */
package com.sydavia.seriousyaboutyfifabbhagj;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The web view of an opened app. Its page's JavaScript reaches the hosting activity through a
 * JsHandler named "JsHandler". It drives the given progress bar, shows the error view beside it
 * when the page fails to load, ends the host's loading state when the page has loaded, and shows a
 * page's full-screen view in the custom view container.
 */
public class MMAWebView extends WebView {
    /**
     * Set to true by MainActivity once the page has sent a menu that it keeps.
     */
    public boolean isMenuLoaded;
    public JsHandler jsHandler;
    private ProgressBar progressBar;
    private FrameLayout customViewContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Reset at each page start and set only for main-frame errors, so a failed image or script
     * inside a page that did load does not bring up the error view.
     */
    private boolean loadFailed;

    public MMAWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With a context that is not a listener no bridge is added and jsHandler stays null.
        if (context instanceof JsHandler.Listener) {
            jsHandler = new JsHandler((JsHandler.Listener) context);
            addJavascriptInterface(jsHandler, "JsHandler");
        }
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadFailed = false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    loadFailed = true;
                }
            }

            // Also called after a failed load, so the error view's visibility is settled here from
            // loadFailed. The web view's parent must be a View that holds R.id.error_view.
            @Override
            public void onPageFinished(WebView view, String url) {
                ((View) getParent()).findViewById(R.id.error_view).setVisibility(loadFailed ? VISIBLE : GONE);
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).hideLoading();
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progressBar != null) {
                    progressBar.setProgress(newProgress);
                    // The bar stays shown below 100. For example, progress 40 shows the bar filled
                    // to 40, and 100 hides it.
                    progressBar.setVisibility(newProgress < 100 ? VISIBLE : GONE);
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Kept so onHideCustomView can tell the page its full-screen view was closed. It
                // is cleared after that call so the page is told only once.
                customViewCallback = callback;
                customViewContainer.addView(view);
                customViewContainer.setVisibility(VISIBLE);
                setVisibility(GONE);
            }

            @Override
            public void onHideCustomView() {
                customViewContainer.removeAllViews();
                customViewContainer.setVisibility(GONE);
                setVisibility(VISIBLE);
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                }
            }
        });
    }

    public void setProgressbar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setCustomViewContainer(FrameLayout customViewContainer) {
        this.customViewContainer = customViewContainer;
    }
}
