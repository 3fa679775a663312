/*
 * Shows the video's header: uploader avatar, title, a byline with the uploader's name, and a
 * button that installs or launches the video's game. setVideo fills these views and decides
 * whether the install button is visible. Avatar clicks open the uploader's profile, and install
 * clicks go to the app store or start the game; each reports an event through EventBridge.
 * onPlayerAttached lays the header out at full width under the bottom bar overlay.
 */
package com.galvera.Galvera.view.videoplayer.overlays;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.appsupport.Game;
import com.galvera.Galvera.appsupport.Video;
import com.galvera.Galvera.communication.EventBridge;
import com.galvera.Galvera.device.DeviceInfo;
import com.galvera.Galvera.view.AppStoreLauncher;
import com.galvera.Galvera.view.GalveraImageButton;
import com.galvera.Galvera.view.GameLauncher;
import com.galvera.Galvera.view.Navigator;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.OverlayPanel;
import com.galvera.Galvera.view.videoplayer.OverlayView;
import com.galvera.Galvera.view.videoplayer.PlaybackController;

import org.json.JSONException;
import org.json.JSONObject;

public final class HeaderOverlay extends OverlayPanel implements PlaybackController.OverlayProvider {
	private View view;
	private Video video;

	private GalveraImageButton avatarButton;
	private TextView descriptionText;
	private Button installButton;
	private TextView uploaderText;

	@Override
	public void setVideo(Video video) {
		// The video and its uploader must be non-null, since their fields are read directly.
		this.video = video;
		avatarButton.setNormalStateUrl(this.video.uploader.avatarUrl);
		descriptionText.setText(this.video.title);
		// Joins the galvera_by_text string, a space and the username.
		uploaderText.setText(getString(R.string.galvera_by_text) + " " + this.video.uploader.username);

		// The install button stays hidden when the video's game is the running app itself
		if(installButton != null && this.video.game != null && this.video.game.packageName != null && this.video.game.packageName.length() > 0 && context != null && !this.video.game.packageName.contains(context.getPackageName())) {
			installButton.setVisibility(View.VISIBLE);
			int textId = DeviceInfo.isPackageInstalled(this.video.game.packageName) ? R.string.galvera_launch_game_text : R.string.galvera_install_game_text;
			installButton.setText(textId);
		} else if (installButton != null){
			installButton.setVisibility(View.GONE);
		}
	}

	@Override
	public View getView() {
		return view;
	}

	public HeaderOverlay(Context context) {
		super(context);

		// Adds ERROR, IDLE and COMPLETED to the states in which this panel shows.
		addState(GalveraGenericVideoPlayerView.PlayerState.ERROR);
		addState(GalveraGenericVideoPlayerView.PlayerState.IDLE);

		addState(GalveraGenericVideoPlayerView.PlayerState.COMPLETED);

		view = inflate(R.layout.galvera_video_header);

		avatarButton = (GalveraImageButton)view.findViewById(R.id.userAvatarButton);
		descriptionText = (TextView)view.findViewById(R.id.videoDescription);
		uploaderText = (TextView)view.findViewById(R.id.videoUploaderUsername);
		installButton = (Button)view.findViewById(R.id.installButton);

		installButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(video != null) {

					final Game g = video.game;

					// Same choice as the end screen's install button: if the game is not
					// installed, playback pauses and the app store launcher is posted to the view;
					// otherwise the game is launched. Each path sends its event.
					PlaybackController controller = (PlaybackController)player;

					if(!DeviceInfo.isPackageInstalled(g.packageName)) {
						player.pause();

						Runnable installTask = new AppStoreLauncher(g);
						view.post(installTask);

						EventBridge.sendEvent(controller, "appstoreButton", null);
					} else {
						GameLauncher.launch(g.packageName);

						EventBridge.sendEvent(controller, "playgameButton", null);
					}
				}
			}
		});

		avatarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The profile event is sent only for a PlaybackController player, but the profile
				// opens for any player; a failed put leaves data without user_id.
				if(video != null) {
					if(player instanceof PlaybackController) {
						JSONObject data = new JSONObject();
						try {
							data.put("user_id", video.userId);
						} catch(JSONException ex) {}
						EventBridge.sendEvent(player, "playerUserProfile", data);

					}
					// For example, userId 7 opens "/users/7" with a ProfileOpenCallback bound to
					// this header.
					Navigator.open("/users/" + video.userId, Navigator.OpenMode.OLD_OR_NEW_ACTIVITY, new ProfileOpenCallback(HeaderOverlay.this));
				}
			}
		});
	}

	@Override
	public String getName() {
		return "header";
	}

	@Override
	public void onPlayerAttached(GalveraGenericVideoPlayerView player) {
		// With the bottom bar present, the header sits BELOW its view id; without it no rule is
		// added and the header stays at the parent's top edge.
		OverlayView bottomBar = player.getOverlay("bottombar");

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if(bottomBar != null && bottomBar.getView() != null) { layoutParams.addRule(RelativeLayout.BELOW, bottomBar.getView().getId()); }

		view.setLayoutParams(layoutParams);
	}

}
