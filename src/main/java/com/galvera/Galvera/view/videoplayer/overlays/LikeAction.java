package com.galvera.Galvera.view.videoplayer.overlays;

import com.galvera.Galvera.appsupport.Video;
import com.galvera.Galvera.auth.AuthAction;
import com.galvera.Galvera.communication.api.ApiCallback;
import com.galvera.Galvera.communication.api.ApiClient;
import com.galvera.Galvera.device.DeviceLog;

import org.json.JSONObject;

/**
 * Sets the user's like of the bar's video on the platform (/videos/{id}/likes); once the platform
 * accepts it, the video's user_liked and likes_count change and its listeners hear of it.
 */
abstract class LikeAction implements AuthAction, ApiCallback {
	private final Video video;
	private final ApiClient.HttpMethod method;
	private final boolean liked;

	LikeAction(BottomBarOverlay overlay, ApiClient.HttpMethod method, boolean liked) {
		// The video is fixed at construction; a later video in the bar does not change which one
		// is liked.
		this.video = overlay.video;
		this.method = method;
		this.liked = liked;
	}

	@Override
	public void run() {
		// No body: the HTTP method alone says whether the like is added or removed.
		ApiClient.request(method, "/videos/" + video.id + "/likes", (JSONObject) null, this);
	}

	@Override
	public void onProgress(long progress) {
		DeviceLog.logInfo("Like of video " + video.id + ": " + progress + " bytes sent");
	}

	@Override
	public void onSuccess(Object response) {
		video.userLiked = liked;
		// Counts change only once the platform accepts; a failed request leaves them as they were.
		video.likeCount += liked ? 1 : -1;
		video.notifyListeners(new String[] {"user_liked", "likes_count"});
	}

	@Override
	public void onFailure(Exception exception) {
		DeviceLog.logError("Like of video " + video.id + " failed: " + exception.getMessage());
	}
}
