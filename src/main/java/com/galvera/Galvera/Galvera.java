package com.galvera.Galvera;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.galvera.Galvera.appsupport.Video;
import com.galvera.Galvera.communication.ActivityHolder;
import com.galvera.Galvera.device.DeviceLog;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.view.GalveraBaseActivity;
import com.galvera.Galvera.view.Navigator;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlaybackController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's calls for its host: its pages and its two video players.
 */
public final class Galvera {

    /** The player that showGalveraVideo or showGalveraVideoEditor put up, until hideGalvera. */
    private static GalveraGenericVideoPlayerView player = null;

    /**
     * Closes the SDK's open web pages and takes down its player.
     */
    public static void hideGalvera() {
        // Closes the pages first; taking down the player is only posted, so it runs later on the
        // UI thread.
        GalveraBaseActivity.closeAll();
        // Behind a show posted before it, so the player that the show puts up is the one removed.
        ActivityHolder.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs after every show that was posted to the UI thread before this call.
                removePlayer();
            }
        });
    }

    /**
     * Opens the platform's sharing page of the current session.
     */
    public static void showGalveraSharingModal() {
        Navigator.open("/sessions/" + SessionManager.getCurrent().sessionId + "/share", Navigator.OpenMode.OLD_OR_NEW_ACTIVITY, true, false, null);
    }

    /**
     * Plays a video of the platform, given as its JSON, over the host's activity.
     */
    public static void showGalveraVideo(String videoJson) {
        // The JSON is parsed on the calling thread, before any UI work. Text that does not parse
        // is logged and nothing is shown.
        final Video video;
        try {
            video = new Video(new JSONObject(videoJson));
        } catch (JSONException e) {
            DeviceLog.logError("Cannot show video: " + e.getMessage());
            return;
        }
        // The Runnable keeps the activity set at call time, even if ActivityHolder is given
        // another one before it runs.
        final Activity activity = ActivityHolder.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PlaybackController controller = new PlaybackController(activity);
                show(activity, controller);
                controller.setVideo(video);
            }
        });
    }

    /**
     * Opens the current session's recording in the editor over the host's activity.
     */
    public static void showGalveraVideoEditor() {
        final Activity activity = ActivityHolder.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                show(activity, new GalveraVideoPlayerView(activity));
            }
        });
    }

    /** Puts the player over the activity, full size, in place of one already shown. */
    private static void show(Activity activity, GalveraGenericVideoPlayerView view) {
        // Only one player is held in the field. Without this removal, the earlier player would
        // stay on its activity with nothing left to take it down.
        removePlayer();
        player = view;
        activity.addContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Takes the shown player off its activity, on the UI thread; off the window, it releases its media player. */
    private static void removePlayer() {
        // Nothing is shown or it was already removed, so hideGalvera can be called any number of
        // times.
        if (player != null) {
            ((ViewGroup) player.getParent()).removeView(player);
            // Cleared so a later show or hide does not try to remove the same view again.
            player = null;
        }
    }
}
