package com.galvera.Galvera.view.splash;

/**
 * Hears the splash screen's retry button.
 */
public interface SplashListener {
    /**
     * Called each time the retry button is tapped.
     */
    void onRetry();
}
