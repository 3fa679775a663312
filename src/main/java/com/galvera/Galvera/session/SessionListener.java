/*
 * Hears a session's lifecycle: recording start and stop, updates, closing and cleaning.
 */
package com.galvera.Galvera.session;

public interface SessionListener {
    void onRecordingStarted(Session session);

    void onRecordingStopped(Session session);

    void onUpdate(Session session);

    void onClose(Session session);

    void onClean(Session session);
}
