package com.galvera.Galvera;

import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.view.GalveraBaseActivity;
import com.galvera.Galvera.view.Navigator;

/**
 * The SDK's page controls for its own views.
 */
public final class Galvera {

    /**
     * Closes the SDK's open web pages.
     */
    public static void hideGalvera() {
        GalveraBaseActivity.closeAll();
    }

    /**
     * Opens the platform's sharing page of the current session.
     */
    public static void showGalveraSharingModal() {
        Navigator.open("/sessions/" + SessionManager.getCurrent().sessionId + "/share", Navigator.OpenMode.OLD_OR_NEW_ACTIVITY, true, false, null);
    }
}
