package com.galvera.Galvera.view;

import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.galvera.Galvera.communication.JsResultCallback;
import com.galvera.Galvera.communication.WebViewListener;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * The SDK's web view: script and DOM storage on, scripts run with their result handed back as
 * text.
 */
public class GalveraWebView extends WebView {

    public enum Mode {
        /** Platform pages: the web cache is used as usual. */
        PAGE,
        /** Login and connect pages: always loaded from the network, never from the cache. */
        AUTH
    }

    public GalveraWebView(Context context) {
        super(context);
        // Set in the constructor, so every page this view loads runs with script and DOM storage.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }

    public void setMode(Mode mode) {
        // Any mode but AUTH, null included, uses the default cache mode.
        getSettings().setCacheMode(mode == Mode.AUTH ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);
    }

    public void executeJs(String script) {
        evaluateJavascript(script, null);
    }

    /**
     * The callback gets the script's value as text: a string result without its JSON quotes,
     * "null" for undefined or null.
     */
    public void executeJs(String script, final JsResultCallback callback) {
        evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                String result = value;
                try {
                    // For example "\"abc\"" becomes abc, 42 stays 42 and null becomes "null";
                    // objects and arrays come back as JSON text.
                    result = String.valueOf(new JSONTokener(value).nextValue());
                } catch (JSONException e) {
                    // not JSON: handed over as it came
                }
                // Called on the main thread, once per script.
                callback.onResult(result);
            }
        });
    }

    /**
     * The listener hears the page's title and the page's window.close().
     */
    public void setListener(final WebViewListener listener) {
        // Replaces any earlier chrome client, so only the last listener set is heard.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                listener.onTitle(title);
            }

            @Override
            public void onCloseWindow(WebView window) {
                listener.onClose();
            }
        });
    }
}
