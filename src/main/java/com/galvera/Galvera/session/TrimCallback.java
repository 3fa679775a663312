/*
 * Receives the trimmed file's type and path, or word of failure.
 */
package com.galvera.Galvera.session;

public interface TrimCallback {
    void onTrimSucceeded(MediaType type, String path);

    void onTrimFailed();
}
