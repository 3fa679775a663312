package com.galvera.Galvera.view.videoplayer.overlays;

/**
 * Result of the uploader's profile page opened from the header's avatar.
 */
public final class ProfileOpenCallback extends PageReturnListener {

	public ProfileOpenCallback(HeaderOverlay overlay) {
		// Adds nothing: on return, a paused player resumes.
		super(overlay);
	}
}
