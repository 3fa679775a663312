package com.galvera.Galvera.view.videoplayer.overlays;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;
import com.galvera.Galvera.view.videoplayer.OverlayView;

/**
 * Result of a platform page that an overlay opened. The page covered the player, which paused when
 * its window was hidden; when the page closes, playback goes on.
 */
abstract class PageReturnListener implements ActivityResultListener {
	private final OverlayView overlay;

	PageReturnListener(OverlayView overlay) {
		this.overlay = overlay;
	}

	@Override
	public void onActivityResult(int resultCode, Intent data, Bundle extras) {
		// Only a paused player resumes; one that completed, failed or is loading stays as it is,
		// whatever the page's result.
		if (overlay.player.getState() == PlayerState.PAUSED) {
			overlay.player.play();
		}
	}
}
