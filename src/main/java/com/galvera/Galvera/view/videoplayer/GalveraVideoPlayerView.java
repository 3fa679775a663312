package com.galvera.Galvera.view.videoplayer;

import android.content.Context;

import com.galvera.Galvera.device.DeviceLog;
import com.galvera.Galvera.session.FileCallbackListener;
import com.galvera.Galvera.session.MediaType;
import com.galvera.Galvera.session.Session;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.view.videoplayer.overlays.EditorButtonsView;
import com.galvera.Galvera.view.videoplayer.overlays.EditorPlaybackControlView;
import com.galvera.Galvera.view.videoplayer.overlays.EditorProcessingView;
import com.galvera.Galvera.view.videoplayer.overlays.TrimEditor;

/**
 * Editor of the current session's recording: plays its screen video with the editor's buttons,
 * playback control, processing indicator and trim editor. Playback stops at the end of the trim
 * range unless the range is ignored.
 */
public final class GalveraVideoPlayerView extends GalveraGenericVideoPlayerView {
	/**
	 * Taken once at construction; a later change of the current session does not reach this view.
	 */
	public final Session session;
	/**
	 * The video shown is the trimmed screen video.
	 */
	public boolean trimmed = false;
	/**
	 * Playback runs to the end of the file instead of stopping at the end of the trim range.
	 */
	public boolean ignoreTrim = false;

	public GalveraVideoPlayerView(Context context) {
		super(context);
		session = SessionManager.getCurrent();
		// The playback control lays itself out below the editor buttons, so those come first.
		addOverlay(new EditorButtonsView(context));
		addOverlay(new EditorPlaybackControlView(context));
		addOverlay(new EditorProcessingView(context));
		addOverlay(new TrimEditor(context));

		// The player stays IDLE, showing the processing indicator, while the session merges the
		// recorded parts into one file.
		MediaType type = session.getBestVideo();
		// Without a video nothing is requested, and the player stays in ERROR.
		if (type == null) {
			DeviceLog.logError("The session has no recorded video");
			setState(PlayerState.ERROR);
			return;
		}
		// Either the trimmed or the untrimmed file may come back; only the untrimmed one stops at
		// the trim end.
		session.requestFile(type, new FileCallbackListener() {
			@Override
			public void onFileReady(MediaType fileType, String path) {
				trimmed = fileType == MediaType.SCREEN_TRIMMED;
				// A trimmed file already holds only the range, so the range is ignored for it
				// (ignoreTrim = trimmed).
				loadVideo(path, trimmed, 0);
			}

			@Override
			public void onFileFailed(MediaType fileType, Exception error) {
				DeviceLog.logError("The recorded video could not be prepared: " + error.getMessage());
				setState(PlayerState.ERROR);
			}
		});
	}

	public Session getSession() {
		return session;
	}

	/**
	 * Opens the file at the position in milliseconds, paused; ignoreTrim sets whether the trim
	 * range applies to it.
	 */
	public void loadVideo(String path, boolean ignoreTrim, int positionMs) {
		this.ignoreTrim = ignoreTrim;
		open(path, positionMs, false);
	}

	/**
	 * Shows the trimmed screen video, which plays whole.
	 */
	public void enterTrimmedState() {
		trimmed = true;
		// ignoreTrim is true because this file holds only the trimmed range.
		loadVideo(session.getFiles(MediaType.SCREEN_TRIMMED).get(0), true, 0);
	}

	/**
	 * The end of the trim range ends playback as the end of the file does.
	 */
	public void stopAtTrimEnd() {
		// Acts once per completion: a second call while COMPLETED neither pauses nor sets the
		// state again.
		if (!ignoreTrim && getState() != PlayerState.COMPLETED) {
			pause();
			setState(PlayerState.COMPLETED);
		}
	}
}
