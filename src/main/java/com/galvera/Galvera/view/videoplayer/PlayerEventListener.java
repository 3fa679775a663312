package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;

/**
 * Receives the events of a player: its state, its playback and stream progress, each stop of
 * playback and the reset that comes before each new source.
 */
public interface PlayerEventListener {
	/**
	 * OverlayPanel shows or hides itself for the state before passing it on.
	 */
	void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState state);

	/**
	 * Position and duration in milliseconds.
	 */
	void onProgress(GalveraGenericVideoPlayerView player, int position, int duration);

	/**
	 * Percentage (0-100) of a streamed source that has been buffered.
	 */
	void onStreamProgress(GalveraGenericVideoPlayerView player, int progress);

	/**
	 * Playback paused, stopped or completed.
	 */
	void onPlaybackStopped(GalveraGenericVideoPlayerView player);

	/**
	 * Carries no state or position, only the player.
	 */
	void onPlayerReset(GalveraGenericVideoPlayerView player);
}
