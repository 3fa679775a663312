package com.galvera.Galvera.session;

import com.galvera.Galvera.appsupport.StorageUtils;
import com.galvera.Galvera.communication.EventBridge;
import com.galvera.Galvera.communication.GalveraNativeBridge;

import java.io.File;

/**
 * Keeps the current session, one for each recording, and listens to each session it makes: the
 * host hears of each recording's start and stop, and once a recording has stopped the next one
 * begins a new session.
 */
public final class SessionManager implements SessionListener {
    /**
     * The one listener added to each session that getCurrent makes.
     */
    private static final SessionManager listener = new SessionManager();
    /**
     * Guarded by the class lock, which every method that reads or sets it takes.
     */
    private static Session current = null;
    /** The sessions left by an earlier run have been cleaned. */
    private static boolean cleanedEarlierRuns = false;

    private SessionManager() {
    }

    public static String getBaseDirectory() {
        return StorageUtils.getSessionsDir();
    }

    /**
     * The last recorded session until the next recording starts. The first use in a run cleans
     * away the sessions that earlier runs left, as their constructor does.
     */
    public static synchronized Session getCurrent() {
        if (!cleanedEarlierRuns) {
            cleanedEarlierRuns = true;
            // listFiles gives null when the directory is missing or unreadable; that is treated as
            // empty.
            File[] directories = new File(getBaseDirectory()).listFiles();
            for (File directory : directories == null ? new File[0] : directories) {
                // Plain files in the base directory are left alone.
                if (directory.isDirectory()) {
                    // These sessions get no listener, so their cleaning never reaches onClean and
                    // never touches current.
                    new Session(directory.getName());
                }
            }
        }
        if (current == null) {
            current = new Session();
            current.addListener(listener);
        }
        return current;
    }

    /**
     * The session that a recording starts in: the current one while it has not recorded and
     * stopped yet or is kept; else the current one is closed and a new one becomes current.
     */
    public static synchronized Session getRecordingSession() {
        // An OPEN or RECORDING session is still in use and is always returned as it is.
        if (current != null && current.status != Session.Status.OPEN && current.status != Session.Status.RECORDING
                && !GalveraNativeBridge.getBoolean("keep-current-session", false)) {
            current.close();
            current = null;
        }
        // getCurrent makes the new session and adds the listener to it.
        return getCurrent();
    }

    @Override
    public void onRecordingStarted(Session session) {
        EventBridge.sendEvent(null, "recordingStarted", null);
    }

    /** Not sent for a session kept across recordings. */
    @Override
    public void onRecordingStopped(Session session) {
        EventBridge.sendEvent(null, "recordingStopped", null);
    }

    @Override
    public void onUpdate(Session session) {
        // A session's changes leave it current.
    }

    @Override
    public void onClose(Session session) {
        // A closed session stays current until the next recording, for its editor and share page.
    }

    @Override
    public void onClean(Session session) {
        // Takes the same class lock as the static synchronized methods.
        synchronized (SessionManager.class) {
            // Cleaning a session that is no longer current leaves current alone.
            if (session == current) {
                current = null;
            }
        }
    }
}
