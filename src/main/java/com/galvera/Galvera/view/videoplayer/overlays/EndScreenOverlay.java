/*
 * Shows the end screen after playback completes: a list of up to eight suggested videos fetched
 * from the search API, a replay button and a button that installs or launches the video's game.
 * setVideo clears the suggestions, sends a new request tagged with an increasing number and fills
 * the container from the response. Each tile switches the player to its video when tapped.
 * onPlayerAttached places the view between the bottom bar and timeline overlays, and the
 * constructor wires replay and install clicks that report events through EventBridge.
 */
package com.galvera.Galvera.view.videoplayer.overlays;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.appsupport.Game;
import com.galvera.Galvera.appsupport.Video;
import com.galvera.Galvera.communication.EventBridge;
import com.galvera.Galvera.communication.api.ApiCallback;
import com.galvera.Galvera.communication.api.ApiClient;
import com.galvera.Galvera.device.DeviceInfo;
import com.galvera.Galvera.device.DeviceLog;
import com.galvera.Galvera.imagecache.BitmapDownloader;
import com.galvera.Galvera.view.AppStoreLauncher;
import com.galvera.Galvera.view.GalveraImageView;
import com.galvera.Galvera.view.GameLauncher;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.OverlayView;
import com.galvera.Galvera.view.videoplayer.PlaybackController;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EndScreenOverlay extends OverlayView implements PlaybackController.OverlayProvider {
	/**
	 * Set while a suggestion request is pending and cleared once a response is handled; onFailure
	 * leaves it set until the next setVideo.
	 */
	boolean loadingRelated = false;
	/**
	 * Number of suggestion tiles added for the current video.
	 */
	int loadedCount = 0;
	View view;
	LinearLayout suggestionContainer;
	private View installButton;
	private View replayButton;
	private Video video;
	/**
	 * Grows by one per request; a response is used only if its number still matches.
	 */
	private int relatedRequest = 0;

	@Override
	public void setVideo(Video video) {
		this.video = video;
		// Clearing loadingRelated just before testing it means a new request is always sent. A
		// response from an earlier request that still arrives is dropped, so only this video's
		// suggestions fill the cleared container.
		loadedCount = 0;
		loadingRelated = false;
		suggestionContainer.removeAllViews();
		// Scrolling to 0,0 returns the emptied container to its start for the new list.
		suggestionContainer.scrollTo(0,0);

		if(!loadingRelated) {
			loadingRelated = true;
			// For example, a second setVideo makes request 2, so a late reply to request 1 fails
			// the request != relatedRequest test.
			final int request = ++relatedRequest;

			// Asks for at most 8 suggestions for this video's id, so the video must be non-null.
			String path = String.format("/search?type=video&custom=suggested_videos&id=%d&flatten=true&limit=8", this.video.id);
			ApiClient.request(ApiClient.HttpMethod.GET, path, (HttpEntity) null, new ApiCallback() {
				@Override
				public void onProgress(long position) {}

				@Override
				public void onFailure(Exception ex) {}

				@Override
				public void onSuccess(Object response) {
					if (request != relatedRequest) {
						return;
					}
					// The response is read as a JSONArray of video objects; an entry that throws
					// JSONException is skipped and not counted.
					JSONArray videos = (JSONArray)response;

					for(int i = 0; i < videos.length(); i++) {
						try {
							JSONObject videoObj = videos.getJSONObject(i);
							final Video related = new Video(videoObj);

							final RelativeLayout normalView = (RelativeLayout)inflate(R.layout.galvera_video_endscreen_video);

							final GalveraImageView thumbView = (GalveraImageView)normalView.findViewById(R.id.endscreenThumb);
							String thumbUrl = null;

							if(related.thumbnails != null && related.thumbnails.containsKey(Video.ThumbnailSize.MEDIUM)) {
								// thumbUrl joins baseUrl with the medium thumbnail path and stays
								// null when there is no medium thumbnail.
								thumbUrl = related.baseUrl + related.thumbnails.get(Video.ThumbnailSize.MEDIUM);
							}

							BitmapDownloader.startDownload(thumbUrl, null, new ThumbnailCallback(EndScreenOverlay.this, thumbView));

							normalView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The tile's captured video goes to the controller first. A
									// cfVideoSelect event then carries the source "endscreen" and
									// the chosen id, and a failed put is logged while the event is
									// still sent.
									if(player instanceof PlaybackController) {
										((PlaybackController) player).setVideo(related);
									}
									if(player instanceof PlaybackController) {
										JSONObject o = new JSONObject();
										try {
											o.put("index", "endscreen");
											o.put("selectedVideoId", related.id);
										} catch (Exception e) {
											DeviceLog.logError("Error genrating eventData");
										}
										EventBridge.sendEvent(player, "cfVideoSelect", o);
									}

									return;
								}
							});

							suggestionContainer.addView(normalView);
							loadedCount++;
						} catch(JSONException ex) {}
					}

					loadingRelated = false;
				}
			});
		}

		// The button is shown only for a game with a non-empty package name; its icon is loaded
		// when the game has one.
		if(installButton != null && this.video.game != null && this.video.game.packageName != null && this.video.game.packageName.length() > 0) {

			final TextView textView = (TextView)installButton.findViewById(R.id.endscreenInstallButtonText);
			final GalveraImageView imageView = (GalveraImageView)installButton.findViewById(R.id.endscreenInstallButtonImage);

			installButton.setVisibility(View.VISIBLE);

			// Installed packages get the launch text and others get the install text; the click
			// handler repeats this check at tap time.
			int textId = DeviceInfo.isPackageInstalled(this.video.game.packageName) ? R.string.galvera_launch_game_text : R.string.galvera_install_game_text;
			textView.setText(textId);

			if (this.video.game.icon != null) {
				BitmapDownloader.startDownload(this.video.game.icon.url, null, new InstallIconCallback(this, imageView));
			}
		} else if(installButton != null) {
			installButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPlayerAttached(GalveraGenericVideoPlayerView player) {

		// Sibling overlays are found by name. If one is missing or has no view, its rule is left
		// out and the end screen fills the parent on that side.
		OverlayView timeline = player.getOverlay("timeline");
		OverlayView bottomBar = player.getOverlay("bottombar");

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		if(timeline != null && timeline.getView() != null) { layoutParams.addRule(RelativeLayout.ABOVE, timeline.getView().getId()); }
		if(bottomBar != null && bottomBar.getView() != null) { layoutParams.addRule(RelativeLayout.BELOW, bottomBar.getView().getId()); }

		view.setLayoutParams(layoutParams);
	}

	@Override
	public View getView() {
		return view;
	}

	public EndScreenOverlay(Context context) {
		super(context);
		// The states set up by the base class are dropped, so this overlay shows only in
		// COMPLETED.
		states.clear();

		addState(GalveraGenericVideoPlayerView.PlayerState.COMPLETED);

		view = inflate(R.layout.galvera_video_endscreen);

		suggestionContainer = (LinearLayout)view.findViewById(R.id.endscreenVideoContainer);
		installButton = view.findViewById(R.id.endscreenInstallButton);
		replayButton = view.findViewById(R.id.galveraControlReplayButton);
		View playButton = view.findViewById(R.id.galveraControlPlayButton);
		View pauseButton = view.findViewById(R.id.galveraControlPauseButton);
		// Only replay is offered here, so the layout's play and pause buttons are hidden.
		playButton.setVisibility(View.GONE);
		pauseButton.setVisibility(View.GONE);

		replayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Replay sends its event and then sets the same video, the one from the last
				// setVideo, on the controller again.
				EventBridge.sendEvent((PlaybackController)player, "replayButtonPressed", null);
				((PlaybackController)player).setVideo(video);
			}
		});

		installButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(video != null) {

					final Game g = video.game;

					PlaybackController controller = (PlaybackController)player;

					// If the game is not installed, playback pauses and the app store launcher is
					// posted to run on the UI thread after this click; otherwise the game is
					// launched. Each path sends its own event.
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
	}

	@Override
	public String getName() {
		return "endscreen";
	}
}
