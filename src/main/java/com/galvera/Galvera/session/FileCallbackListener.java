/*
 * Receives a type's merged file path, or the exception its merge threw.
 */
package com.galvera.Galvera.session;

public interface FileCallbackListener {
    void onFileReady(MediaType type, String path);

    void onFileFailed(MediaType type, Exception error);
}
