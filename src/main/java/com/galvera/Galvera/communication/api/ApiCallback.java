package com.galvera.Galvera.communication.api;

/**
 * Answer of an ApiClient request, delivered on the main looper: the parsed JSONObject or JSONArray
 * on success, the exception on failure.
 */
public interface ApiCallback {
    void onProgress(long progress);

    void onSuccess(Object response);

    void onFailure(Exception exception);
}
