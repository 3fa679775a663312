/*
 * Shows a centered pair of play and pause buttons over the video player and turns their clicks
 * into play or pause calls on the player. The constructor inflates the button layout and leaves
 * only the play button visible. onStateChanged shows pause for STARTED and play for PREPARED,
 * PAUSED and STOPPED, leaves the buttons as they are in other states, and then hands the state to
 * the superclass. onClick reports the press through EventBridge when the player is a
 * PlaybackController, then calls pause or play.
 */
package com.galvera.Galvera.view.videoplayer.overlays;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.EventBridge;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;
import com.galvera.Galvera.view.videoplayer.OverlayPanel;
import com.galvera.Galvera.view.videoplayer.PlaybackController;

public final class PlayPauseControl extends OverlayPanel implements View.OnClickListener {

	private View container;

	// buttons
	private View playButton;
	private View pauseButton;
	private View replayButton;

	public PlayPauseControl(Context context) {
		super(context);

		// attach to given states
		addState(PlayerState.ERROR);
		addState(PlayerState.IDLE);
		addState(PlayerState.BUFFERING);
		addState(PlayerState.INIT);
		addState(PlayerState.COMPLETED);

		// The inflated root is the view that getView returns, and all three buttons are looked up
		// inside it.
		this.container = inflate(R.layout.galvera_video_control_buttons);

		// get button references
		this.playButton = this.container.findViewById(R.id.galveraControlPlayButton);
		this.pauseButton = this.container.findViewById(R.id.galveraControlPauseButton);
		this.replayButton = this.container.findViewById(R.id.galveraControlReplayButton);

		this.replayButton.setVisibility(View.GONE);
		// Play shows until the first state change picks one of the two.
		this.pauseButton.setVisibility(View.GONE);

		// Only these two buttons get this listener, and onClick tells them apart by reference.
		this.playButton.setOnClickListener(this);
		this.pauseButton.setOnClickListener(this);

		// Center container
		final RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		containerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.container.setLayoutParams(containerLayoutParams);
	}

	@Override
	public final void onStateChanged(GalveraGenericVideoPlayerView provider, PlayerState state) {

		// States not listed fall to default and keep whichever button was last shown. The
		// superclass call runs after the visibility change.
		switch (state) {
		case PREPARED:
		case PAUSED:
		case STOPPED:
			this.pauseButton.setVisibility(View.GONE);
			this.playButton.setVisibility(View.VISIBLE);
			break;
		case STARTED:
			this.pauseButton.setVisibility(View.VISIBLE);
			this.playButton.setVisibility(View.GONE);
			break;
		default:
			break;
		}

		super.onStateChanged(provider, state);
	}

	@Override
	public final View getView() {
		return this.container;
	}

	@Override
	public String getName() {
		return "playpausebutton";
	}

	@Override
	public final void onClick(View v) {
		// The event goes out before the pause or play call, so it is sent even if that call then
		// fails.
		if (v == this.pauseButton) {
			if (player instanceof PlaybackController) {
				// Send event from touch action
				EventBridge.sendEvent(player, "pauseButtonPressed", null);
			}
			player.pause();
		} else if (v == this.playButton) {
			if (player instanceof PlaybackController) {
				// Send event from touch action
				EventBridge.sendEvent(player, "playButtonPressed", null);
			}
			player.play();
		}
	}

}
