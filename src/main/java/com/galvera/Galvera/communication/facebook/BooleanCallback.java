package com.galvera.Galvera.communication.facebook;

/**
 * Receives a yes/no answer, such as whether the Facebook SDK is enabled for the game.
 */
public interface BooleanCallback {
    /**
     * Receives the answer; true means yes.
     */
    void onResult(boolean result);
}
