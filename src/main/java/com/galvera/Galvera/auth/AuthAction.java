package com.galvera.Galvera.auth;

/**
 * An action that needs a logged in user; Auth.execute runs it once there is one.
 */
public interface AuthAction {
    /**
     * Runs at once or after a login. It never runs when the login fails.
     */
    void run();
}
