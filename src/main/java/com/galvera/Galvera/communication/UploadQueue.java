package com.galvera.Galvera.communication;

import com.galvera.Galvera.communication.upload.UploadItem;
import com.galvera.Galvera.communication.upload.UploadSession;
import com.galvera.Galvera.communication.upload.UploadSessionListener;
import com.galvera.Galvera.session.SessionManager;

import java.util.ArrayList;

/**
 * Uploads finished recordings one session at a time: the next session's upload starts when the
 * previous one has completed or failed.
 */
public final class UploadQueue {
    /**
     * Sessions waiting to start, oldest first. active is the session uploading, or null. Both are
     * guarded by the class lock.
     */
    private static final ArrayList<UploadSession> queue = new ArrayList<UploadSession>();
    private static UploadSession active = null;

    public static synchronized void onRecordingFinished() {
        final UploadSession upload = SessionManager.getCurrent().upload;
        // The listener is added before the session is queued, so its end is heard even when
        // startNext starts it at once.
        upload.addListener(new UploadSessionListener() {
            // Only the end of the upload matters to the queue; an item fails here only after its
            // retries are used up, so the session cannot complete any more.
            @Override
            public void onUploadCompleted(UploadSession session) {
                finished(upload);
            }

            @Override
            public void onUploadFailed(UploadSession session, Exception error) {
                finished(upload);
            }

            @Override
            public void onItemUploadFailed(UploadItem item, Exception error) {
                finished(upload);
            }

            @Override
            public void onUploadStarted(UploadSession session) {
            }

            @Override
            public void onUploadSessionReceived(UploadSession session) {
            }

            @Override
            public void onUploadProgress(UploadSession session) {
            }

            @Override
            public void onItemUploadProgress(UploadItem item) {
            }

            @Override
            public void onItemUploadCompleted(UploadItem item) {
            }
        });
        queue.add(upload);
        startNext();
    }

    private static synchronized void finished(UploadSession upload) {
        // Only the active session's end starts the next one. A second end report from the same
        // session, for example an item failure and then a session failure, finds another active
        // session and is ignored.
        if (upload == active) {
            active = null;
            startNext();
        }
    }

    /**
     * Not synchronized itself; it is only called from the synchronized methods, which hold the
     * class lock.
     */
    private static void startNext() {
        if (active == null && !queue.isEmpty()) {
            // Sessions start in the order their recordings finished.
            active = queue.remove(0);
            active.start();
        }
    }
}
