package com.galvera.Galvera.view.videoplayer.overlays;

import android.app.Activity;
import android.content.Intent;

import com.galvera.Galvera.R;
import com.galvera.Galvera.appsupport.Video;
import com.galvera.Galvera.auth.AuthAction;
import com.galvera.Galvera.communication.ActivityHolder;
import com.galvera.Galvera.config.LayoutConfig;

/**
 * Offers the link of the bar's video page on the platform's web app to the apps that share text.
 */
public final class ShareAction implements AuthAction {
	private final Video video;

	public ShareAction(BottomBarOverlay overlay) {
		// The video is fixed at construction, so the link stays that of the video shown when the
		// button was set up.
		this.video = overlay.video;
	}

	@Override
	public void run() {
		Activity activity = ActivityHolder.getActivity();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, LayoutConfig.getConfigValue("kGalveraBaseWebUrlKey") + "/videos/" + video.id);
		// The chooser asks the user to pick an app each time, even when a default app is set.
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.galvera_share_title)));
	}
}
