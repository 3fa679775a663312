package com.galvera.Galvera.view.videoplayer.overlays;

/**
 * Result of the video's page opened from the bottom bar's Galvera button.
 */
public final class GalveraAction extends PageReturnListener {

	/**
	 * Adds nothing: on return, a paused player resumes.
	 */
	public GalveraAction(BottomBarOverlay overlay) {
		super(overlay);
	}
}
