package com.galvera.Galvera.view.videoplayer.overlays;

import com.galvera.Galvera.communication.api.ApiClient;

/**
 * Takes back the like of the bar's video: DELETE /videos/{id}/likes.
 */
public final class LikeRemoveAction extends LikeAction {

	public LikeRemoveAction(BottomBarOverlay overlay) {
		// liked is false, so on success likes_count goes down by one.
		super(overlay, ApiClient.HttpMethod.DELETE, false);
	}
}
