package com.galvera.Galvera.communication.api;

/**
 * Callback of ApiClient.execute: onHttpResponse receives the raw HttpResponse, onFailure the
 * exception, both on the main looper.
 */
public interface UploadRequestCallback extends ProgressCallback {
}
