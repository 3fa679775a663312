package com.galvera.Galvera.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.galvera.Galvera.appsupport.Game;
import com.galvera.Galvera.communication.ActivityHolder;
import com.galvera.Galvera.device.DeviceLog;

/**
 * Opens the page of a game in the device's app store.
 */
public final class AppStoreLauncher implements Runnable {
    private final Game game;

    public AppStoreLauncher(Game game) {
        this.game = game;
    }

    @Override
    public void run() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + game.packageName));
        try {
            ActivityHolder.getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DeviceLog.logWarning("No app store to open " + game.packageName + " in");
        }
    }
}
