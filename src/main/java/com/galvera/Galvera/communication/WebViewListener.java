package com.galvera.Galvera.communication;

/**
 * Hears a GalveraWebView's page: its title, and its window.close().
 */
public interface WebViewListener {
    void onTitle(String title);

    void onClose();
}
