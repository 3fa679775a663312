package com.galvera.Galvera.view.videoplayer.overlays;

import com.galvera.Galvera.view.GalveraImageView;

/**
 * Shows the downloaded icon of the video's game on the end screen's install button, while that
 * button is in the end screen's view.
 */
public final class InstallIconCallback extends ThumbnailCallback {
	/**
	 * An icon that arrives after the end screen's view changed is dropped, as thumbnails are.
	 */
	public InstallIconCallback(EndScreenOverlay overlay, GalveraImageView imageView) {
		super(overlay, imageView);
	}
}
