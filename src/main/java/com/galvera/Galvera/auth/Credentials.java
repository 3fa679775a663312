package com.galvera.Galvera.auth;

/**
 * The logged in user's OAuth access token.
 */
public final class Credentials {
    /**
     * ApiClient sends this as the Bearer token of each request it builds.
     */
    public final String accessToken;

    public Credentials(String accessToken) {
        this.accessToken = accessToken;
    }
}
