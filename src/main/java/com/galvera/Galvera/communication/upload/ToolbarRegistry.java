package com.galvera.Galvera.communication.upload;

import com.galvera.Galvera.session.Session;
import com.galvera.Galvera.view.auth.PageToolbar;

import java.util.ArrayList;

/**
 * Creates the upload sessions of recordings, and keeps the toolbars of the open web pages.
 */
public final class ToolbarRegistry {

    /**
     * Guarded by the class lock, which register and unregister both take.
     */
    private static final ArrayList<PageToolbar> toolbars = new ArrayList<PageToolbar>();

    public static UploadSession getUploadSession(Session session) {
        // A new upload session at each call; nothing is kept here.
        return new UploadSession(session);
    }

    public static synchronized void register(PageToolbar toolbar) {
        // A toolbar registered twice is in the list twice.
        toolbars.add(toolbar);
    }

    public static synchronized void unregister(PageToolbar toolbar) {
        // Removes one entry equal to the toolbar; one that is not in the list is ignored.
        toolbars.remove(toolbar);
    }
}
