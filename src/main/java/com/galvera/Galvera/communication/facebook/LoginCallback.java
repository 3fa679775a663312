package com.galvera.Galvera.communication.facebook;

/**
 * Outcome of a login through a third-party provider: its token, expiry (epoch milliseconds) and
 * scopes, or the reason it failed.
 */
public interface LoginCallback {

    enum LoginProvider {
        FACEBOOK
    }

    void onLoginSuccess(LoginProvider provider, String accessToken, long expiresAt, String scopes);

    void onLoginFailure(LoginProvider provider, Exception exception);
}
