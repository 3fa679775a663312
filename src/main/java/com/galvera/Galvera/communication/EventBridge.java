package com.galvera.Galvera.communication;

import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;

import org.json.JSONObject;

/**
 * Hands the events of the video players and of recordings to the host's listener (see ActivityHolder).
 */
public final class EventBridge
{
    /**
     * The listener gets the event's name and its data as JSON text, "" when there is none; the
     * player that sent it is not passed on. Without a listener the event is dropped.
     */
    public static void sendEvent(GalveraGenericVideoPlayerView player, String eventName, JSONObject data)
    {
        // The listener is checked on every event, so setting or clearing it takes effect at once.
        if (ActivityHolder.isListenerSet())
        {
            // Null data becomes "", so the host can tell "no data" apart from JSON text.
            ActivityHolder.getListener().onEvent(eventName, data == null ? "" : data.toString());
        }
    }
}
