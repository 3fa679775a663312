package com.galvera.Galvera.communication;

import android.app.Activity;
import android.content.Context;

/**
 * The application context, taken from the host's current activity (null while none is set).
 */
public final class AppContextProvider {

    public static Context getContext() {
        Activity activity = ActivityHolder.getActivity();
        // The application context outlives the activity it is taken from.
        return activity != null ? activity.getApplicationContext() : null;
    }
}
