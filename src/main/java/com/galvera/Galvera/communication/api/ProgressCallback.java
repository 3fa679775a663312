package com.galvera.Galvera.communication.api;

/**
 * Progress and outcome of a request body upload: the bytes written so far, a failure, or the
 * server's raw HttpResponse.
 */
public interface ProgressCallback {
    void onBytesSent(long bytes);

    void onFailure(Exception exception);

    /**
     * Typed as Object; ApiClient.execute passes the HttpResponse.
     */
    void onHttpResponse(Object response);
}
