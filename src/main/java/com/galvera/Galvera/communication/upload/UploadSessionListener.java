/*
 * Callbacks for one upload session: whole-session events receive the UploadSession, per-file
 * events receive the UploadItem, and each failure also carries its exception.
 */
package com.galvera.Galvera.communication.upload;

public interface UploadSessionListener {
    void onUploadStarted(UploadSession session);

    void onUploadSessionReceived(UploadSession session);

    void onUploadProgress(UploadSession session);

    void onUploadCompleted(UploadSession session);

    void onUploadFailed(UploadSession session, Exception error);

    void onItemUploadProgress(UploadItem item);

    void onItemUploadCompleted(UploadItem item);

    void onItemUploadFailed(UploadItem item, Exception error);
}
