package com.galvera.Galvera.view;

import android.view.View;
import android.webkit.WebView;

import com.galvera.Galvera.communication.JsBridge;

/**
 * Helpers the SDK's web pages share.
 */
public final class WebViewUtils {

    /**
     * Makes the bridge reachable from the page's script under the given name and sets the bridge's
     * init script for that name.
     */
    public static void bindJsBridge(GalveraWebView webView, JsBridge bridge, String name) {
        // Bind before the page loads: the interface reaches only pages loaded after this call.
        webView.addJavascriptInterface(bridge, name);
        // The init script is built for the same name the interface is bound under.
        bridge.initScript = JsBridge.scriptFor(name);
    }

    public static void unbindJsBridge(GalveraWebView webView, String name) {
        // The current page keeps the object until it reloads.
        webView.removeJavascriptInterface(name);
    }

    /**
     * Keeps the web view focusable and focused, so the page's form fields can bring up the
     * keyboard.
     */
    public static void prepareWebView(WebView view) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        if (!view.hasFocus()) {
            view.requestFocus(View.FOCUS_DOWN);
        }
    }
}
