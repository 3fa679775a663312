package com.galvera.Galvera.view;

import android.content.Intent;

import com.galvera.Galvera.communication.ActivityHolder;
import com.galvera.Galvera.communication.ActivityResultListener;

import java.util.HashMap;

/**
 * Starts activities from the host's activity and keeps each one's result listener under an id
 * that travels in the intent, so the started BaseActivity can hand its result over.
 */
public final class ActivityLauncher {

    private static final String LISTENER_ID = "galvera_result_listener_id";

    /**
     * Guarded by its own lock; ids start at 1, so 0 never names a listener.
     */
    private static final HashMap<Integer, ActivityResultListener> listeners = new HashMap<Integer, ActivityResultListener>();

    private static int lastId = 0;

    public static void startForResult(Intent intent, ActivityResultListener listener) {
        synchronized (listeners) {
            // An id is not given out again in a run, so a late take cannot remove a newer
            // listener.
            lastId++;
            listeners.put(lastId, listener);
            // Put in the intent before the start, so the activity always carries its id.
            intent.putExtra(LISTENER_ID, lastId);
        }
        ActivityHolder.getActivity().startActivity(intent);
    }

    /**
     * Removes and returns the listener of the activity started with this intent; null when it has
     * none or it was already taken.
     */
    static ActivityResultListener takeListener(Intent intent) {
        synchronized (listeners) {
            // An intent without the extra gives 0, which finds nothing.
            return listeners.remove(intent.getIntExtra(LISTENER_ID, 0));
        }
    }
}
