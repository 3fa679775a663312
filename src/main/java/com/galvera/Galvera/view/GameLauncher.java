package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;

import com.galvera.Galvera.communication.ActivityHolder;
import com.galvera.Galvera.device.DeviceLog;

/**
 * Starts an installed game.
 */
public final class GameLauncher {

    /**
     * Starts the launcher activity of the package; a package without one is not started.
     */
    public static void launch(String packageName) {
        Activity activity = ActivityHolder.getActivity();
        // Null when the package is not installed or declares no launcher activity.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // The launch intent carries FLAG_ACTIVITY_NEW_TASK, so the game opens in its own task.
            activity.startActivity(intent);
        } else {
            DeviceLog.logWarning(packageName + " has no launcher activity");
        }
    }
}
