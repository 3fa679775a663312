package com.galvera.Galvera.communication;

import android.webkit.JavascriptInterface;

import com.galvera.Galvera.device.DeviceLog;
import com.galvera.Galvera.view.GalveraWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The object a page's script reaches under the name it is bound with (WebViewUtils.bindJsBridge).
 * The init script gives the page window.Galvera.message(m), .signal(s) and .config(c); each call
 * reaches the listener on the web view's thread.
 */
public final class JsBridge {

    public interface JsBridgeListener {
        void onMessage(String json);

        void onSignal(String signal);

        void onConfigChanged(JSONObject json);
    }

    /**
     * Read on the web view's thread when each call arrives. While it is null, calls are dropped.
     */
    public JsBridgeListener listener = null;

    /** Script that the page runs after every load; set when the bridge is bound. */
    public String initScript = "";

    private final GalveraWebView webView;

    public JsBridge(GalveraWebView webView) {
        this.webView = webView;
    }

    /**
     * The init script for a bridge bound under the given name.
     */
    public static String scriptFor(String name) {
        // name is pasted into the script as an identifier, so it must be a valid JavaScript name
        // and the one the bridge is bound under. A config must stringify to a JSON object;
        // otherwise the post is logged and dropped.
        return "window.Galvera = {"
            + " message: function (m) { " + name + ".post('message', typeof m === 'string' ? m : JSON.stringify(m)); },"
            + " signal: function (s) { " + name + ".post('signal', String(s)); },"
            + " config: function (c) { " + name + ".post('config', JSON.stringify(c)); } };";
    }

    /**
     * Called by the page's script; type is "message", "signal" or "config".
     */
    @JavascriptInterface
    public void post(final String type, final String data) {
        // JavascriptInterface calls arrive on a background thread. Posting moves them to the web
        // view's thread, where the listener runs.
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if ("config".equals(type)) {
                    try {
                        listener.onConfigChanged(new JSONObject(data));
                    } catch (JSONException e) {
                        DeviceLog.logError("Bad page config: " + e.getMessage());
                    }
                } else if ("signal".equals(type)) {
                    listener.onSignal(data);
                } else {
                    listener.onMessage(data);
                }
            }
        });
    }
}
