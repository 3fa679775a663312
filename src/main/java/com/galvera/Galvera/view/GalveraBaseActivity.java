/*
 * Shows one web page per activity behind a splash screen that tracks each load: load resets the
 * failure flag, shows the splash and arms a 30-second timeout, and onPageFinished cancels the
 * timeout and fades the splash out unless a timeout or main-frame error has set loadFailed, in
 * which case the failure stays on screen until onRetry reloads. Requests are first offered to
 * RequestInterceptor for prefetched files. Each instance joins openPages in onCreate and leaves it
 * in onDestroy, which also tears down the timer, the bridge and the web view.
 */
package com.galvera.Galvera.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvera.Galvera.R;
import com.galvera.Galvera.appsupport.ToolbarConfig;
import com.galvera.Galvera.communication.ActivityHolder;
import com.galvera.Galvera.communication.JsBridge;
import com.galvera.Galvera.communication.WebViewListener;
import com.galvera.Galvera.communication.requests.RequestInterceptor;
import com.galvera.Galvera.communication.upload.ToolbarRegistry;
import com.galvera.Galvera.config.WebAppSettings;
import com.galvera.Galvera.view.auth.PageLayout;
import com.galvera.Galvera.view.splash.SplashListener;
import com.galvera.Galvera.view.splash.SplashScreenView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The SDK's web page activity, opened by Navigator. The splash screen covers the page until it has
 * loaded; the page's script reaches the activity through a JsBridge named "galvera".
 */
public class GalveraBaseActivity extends BaseActivity implements JsBridge.JsBridgeListener, WebViewListener, SplashListener {

    /**
     * Intent extra keys read by load; an absent header flag shows the header and an absent back
     * flag hides the back button.
     */
    static final String EXTRA_URL = "url";
    static final String EXTRA_SHOW_HEADER = "show_header";
    static final String EXTRA_SHOW_BACK_BUTTON = "show_back_button";

    /** How long the splash screen waits for a page before it shows the timeout. */
    static final long LOAD_TIMEOUT_MS = 30000;

    /** The page activities that are open, oldest first. */
    private static final ArrayList<GalveraBaseActivity> openPages = new ArrayList<GalveraBaseActivity>();

    private PageLayout pageLayout = null;
    private SplashScreenView splash = null;
    private JsBridge jsBridge = null;
    private ToolbarConfig toolbarConfig = null;
    /**
     * Set by the timeout or a main-frame error and cleared by load and onRetry; while it is set,
     * onPageFinished leaves the splash showing the failure instead of fading it out.
     */
    private boolean loadFailed = false;

    private final Runnable loadTimeout = new Runnable() {
        @Override
        public void run() {
            // Setting the flag first keeps a finish callback that may follow stopLoading from
            // hiding the timeout screen.
            loadFailed = true;
            pageLayout.webView.stopLoading();
            splash.setState(SplashScreenView.SplashState.TIMEOUT);
        }
    };

    /**
     * Closes every open page activity; each hands RESULT_OK to its listener.
     */
    public static void closeAll() {
        // Iterates over a copy, so changes to openPages while pages close cannot disturb the loop.
        for (GalveraBaseActivity page : new ArrayList<GalveraBaseActivity>(openPages)) {
            page.close();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, which happens near the end of
        // onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        pageLayout = new PageLayout(this);
        pageLayout.hideLoading();
        splash = new SplashScreenView(this);
        splash.listener = this;
        pageLayout.root.addView(splash.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        jsBridge = new JsBridge(pageLayout.webView);
        jsBridge.listener = this;
        // This name must match the one unbound in onDestroy.
        WebViewUtils.bindJsBridge(pageLayout.webView, jsBridge, "galvera");
        pageLayout.webView.setListener(this);
        pageLayout.webView.setMode(GalveraWebView.Mode.PAGE);
        pageLayout.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                WebViewUtils.prepareWebView(view);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                WebViewUtils.prepareWebView(view);
                // The bridge's init script, then this build's settings for the web app, built afresh at each load.
                pageLayout.webView.executeJs(jsBridge.initScript + " window.Galvera.settings = " + WebAppSettings.buildWebAppSettings() + ";");
                // The timeout is cancelled on every finish, failed loads included.
                pageLayout.webView.removeCallbacks(loadTimeout);
                if (!loadFailed) {
                    // The splash shows success, then fades out over the page.
                    splash.setState(SplashScreenView.SplashState.SUCCESS);
                    splash.getView().animate().alpha(0f).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            splash.getView().setVisibility(View.GONE);
                            // Alpha is reset after hiding, so the splash is opaque when the next
                            // load or error makes it visible again.
                            splash.getView().setAlpha(1f);
                        }
                    });
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a main-frame error fails the page; a failed image or script inside it does
                // not.
                if (request.isForMainFrame()) {
                    loadFailed = true;
                    pageLayout.webView.removeCallbacks(loadTimeout);
                    splash.setState(SplashScreenView.SplashState.FAILED);
                    // Shown again in case it had already faded out after an earlier finish.
                    splash.getView().setVisibility(View.VISIBLE);
                }
                super.onReceivedError(view, request, error);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // A null result lets the web view fetch the url from the network as usual.
                return RequestInterceptor.intercept(request.getUrl().toString());
            }
        });

        pageLayout.toolbar.backClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        };
        pageLayout.toolbar.closeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        };

        setContentView(pageLayout.root);
        // Added here and removed in onDestroy, so closeAll reaches every page still alive.
        openPages.add(this);
        load(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The page now answers to the listener of the new intent; the old one is dropped.
        ActivityLauncher.takeListener(getIntent());
        // Later takeListener calls in setResultAndFinish and onDestroy read the id from this new
        // intent.
        setIntent(intent);
        load(intent);
    }

    /**
     * Applies the intent's header flags to the toolbar and loads its url behind the splash screen.
     */
    private void load(Intent intent) {
        // The config is rebuilt on every load, so a title set by an earlier page falls back to the
        // app name.
        toolbarConfig = new ToolbarConfig(null);
        toolbarConfig.style = ToolbarConfig.ToolbarStyle.LABEL;
        toolbarConfig.title = getResources().getString(R.string.galvera_app_name);
        toolbarConfig.showHeader = intent.getBooleanExtra(EXTRA_SHOW_HEADER, true);
        toolbarConfig.showDivider = true;
        toolbarConfig.showBackButton = intent.getBooleanExtra(EXTRA_SHOW_BACK_BUTTON, false);
        toolbarConfig.closeAction = "close";
        toolbarConfig.closeText = getResources().getString(R.string.galvera_close);
        pageLayout.toolbar.setConfig(toolbarConfig);

        loadFailed = false;
        splash.setState(SplashScreenView.SplashState.LOADING);
        splash.getView().setVisibility(View.VISIBLE);
        pageLayout.webView.loadUrl(intent.getStringExtra(EXTRA_URL));
        startLoadTimer();
    }

    /** Shows the timeout on the splash screen unless the page finishes loading in time. */
    private void startLoadTimer() {
        // Removing first leaves at most one pending timeout, so a retry during a slow load
        // restarts the 30 seconds instead of adding a second timer.
        pageLayout.webView.removeCallbacks(loadTimeout);
        pageLayout.webView.postDelayed(loadTimeout, LOAD_TIMEOUT_MS);
    }

    private void goBack() {
        // Back walks the page history; on the first page it closes the activity with RESULT_OK.
        if (pageLayout.webView.canGoBack()) {
            pageLayout.webView.goBack();
        } else {
            close();
        }
    }

    private void close() {
        setResultAndFinish(RESULT_OK, new Bundle());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key keeps the system from finishing the activity directly, which
        // would let onDestroy drop the listener without calling it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRetry() {
        // Reloads the current page rather than the intent's url; the splash is already visible,
        // showing the failure state.
        loadFailed = false;
        splash.setState(SplashScreenView.SplashState.LOADING);
        pageLayout.webView.reload();
        startLoadTimer();
    }

    @Override
    public void onTitle(String title) {
        // Only the title changes; the other toolbar settings stay as load or onConfigChanged left
        // them.
        toolbarConfig.title = title;
        pageLayout.toolbar.setConfig(toolbarConfig);
    }

    @Override
    public void onClose() {
        close();
    }

    /**
     * The page's messages and signals go to the host's listener: a message as event "message" with
     * its JSON, a signal as an event of its own name.
     */
    @Override
    public void onMessage(String json) {
        // Without a host listener the message is dropped.
        if (ActivityHolder.isListenerSet()) {
            ActivityHolder.getListener().onEvent("message", json);
        }
    }

    @Override
    public void onSignal(String signal) {
        if (ActivityHolder.isListenerSet()) {
            // The signal's name becomes the event name, with no data of its own.
            ActivityHolder.getListener().onEvent(signal, "");
        }
    }

    @Override
    public void onConfigChanged(JSONObject json) {
        // Keys missing from the JSON keep the current values, e.g. {"title":"Help"} changes the
        // title and leaves the back button as it was.
        toolbarConfig.title = json.optString("title", toolbarConfig.title);
        toolbarConfig.showBackButton = json.optBoolean("show_back_button", toolbarConfig.showBackButton);
        pageLayout.toolbar.setConfig(toolbarConfig);
    }

    @Override
    protected void onDestroy() {
        // The timeout is cancelled and the bridge unbound before the web view is destroyed;
        // super.onDestroy then drops any listener still waiting.
        openPages.remove(this);
        pageLayout.webView.removeCallbacks(loadTimeout);
        ToolbarRegistry.unregister(pageLayout.toolbar);
        WebViewUtils.unbindJsBridge(pageLayout.webView, "galvera");
        ViewIds.releaseView(pageLayout.root);
        pageLayout.webView.destroy();
        super.onDestroy();
    }
}
