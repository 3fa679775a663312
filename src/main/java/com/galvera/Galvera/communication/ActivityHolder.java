package com.galvera.Galvera.communication;

import android.app.Activity;

/**
 * Holds the host's current activity and the host's listener, which receives the SDK's events.
 */
public final class ActivityHolder
{
    /**
     * The host's side of the SDK's events: an event name and its data as JSON text ("" when none).
     */
    public interface EventListener
    {
        void onEvent(String eventName, String data);
    }

    /**
     * null until the host calls setActivity. ThemeLoader and AppContextProvider return null while
     * it is unset.
     */
    private static Activity activity = null;

    private static EventListener listener = null;

    public static Activity getActivity()
    {
        return activity;
    }

    public static void setActivity(Activity currentActivity)
    {
        // Replaces the held activity; passing null clears it.
        activity = currentActivity;
    }

    public static boolean isListenerSet()
    {
        return listener != null;
    }

    public static EventListener getListener()
    {
        return listener;
    }

    public static void setListener(EventListener eventListener)
    {
        // Replaces the held listener; passing null makes EventBridge drop events.
        listener = eventListener;
    }
}
