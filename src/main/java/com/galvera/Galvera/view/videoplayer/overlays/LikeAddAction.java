package com.galvera.Galvera.view.videoplayer.overlays;

import com.galvera.Galvera.communication.api.ApiClient;

/**
 * Likes the bar's video: POST /videos/{id}/likes.
 */
public final class LikeAddAction extends LikeAction {

	public LikeAddAction(BottomBarOverlay overlay) {
		// liked is true, so on success likes_count goes up by one.
		super(overlay, ApiClient.HttpMethod.POST, true);
	}
}
