package com.galvera.Galvera.communication;

/**
 * Gets the value of a script run by GalveraWebView.executeJs, as text.
 */
public interface JsResultCallback {
    void onResult(String result);
}
