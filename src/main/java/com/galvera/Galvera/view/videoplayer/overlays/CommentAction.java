package com.galvera.Galvera.view.videoplayer.overlays;

/**
 * Result of the video's page opened from the bottom bar's comment button.
 */
public final class CommentAction extends PageReturnListener {

	/**
	 * Adds nothing: on return, a paused player resumes.
	 */
	public CommentAction(BottomBarOverlay overlay) {
		super(overlay);
	}
}
