package com.galvera.Galvera.session;

import com.galvera.Galvera.appsupport.StorageUtils;

public final class SessionManager {
    private static Session current = null;

    public static String getBaseDirectory() {
        return StorageUtils.getSessionsDir();
    }

    public static synchronized Session getCurrent() {
        if (current == null) {
            current = new Session();
        }
        return current;
    }
}
