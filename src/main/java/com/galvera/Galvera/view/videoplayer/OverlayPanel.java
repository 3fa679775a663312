package com.galvera.Galvera.view.videoplayer;

import android.content.Context;

import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay that follows the player's playback events, and passes each one on to its own
 * listeners after it has handled it.
 */
public abstract class OverlayPanel extends OverlayView implements PlayerEventListener {
	/**
	 * Listeners hear each event in the order they were added.
	 */
	protected final List<PlayerEventListener> listeners = new ArrayList<PlayerEventListener>();

	public OverlayPanel(Context context) {
		super(context);
	}

	/**
	 * A listener added twice hears each event twice; one removeListener call removes only one of
	 * the entries.
	 */
	public void addListener(PlayerEventListener listener) {
		listeners.add(listener);
	}

	public void removeListener(PlayerEventListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Brings the panel up to date after the player's configuration changed; this one shows or hides
	 * it for the player's current state.
	 */
	public void refresh() {
		// Needs the player, which onPlayerAttached sets; before that, player is null and this
		// throws.
		showForState(player.getState());
	}

	@Override
	public void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState state) {
		// The panel shows or hides itself first, so its listeners see it already in its new
		// visibility.
		super.onStateChanged(player, state);
		for (PlayerEventListener listener : listeners) {
			listener.onStateChanged(player, state);
		}
	}

	@Override
	public void onProgress(GalveraGenericVideoPlayerView player, int position, int duration) {
		// Progress events leave the panel's own visibility as it is.
		for (PlayerEventListener listener : listeners) {
			listener.onProgress(player, position, duration);
		}
	}

	@Override
	public void onStreamProgress(GalveraGenericVideoPlayerView player, int progress) {
		for (PlayerEventListener listener : listeners) {
			listener.onStreamProgress(player, progress);
		}
	}

	@Override
	public void onPlaybackStopped(GalveraGenericVideoPlayerView player) {
		for (PlayerEventListener listener : listeners) {
			listener.onPlaybackStopped(player);
		}
	}

	@Override
	public void onPlayerReset(GalveraGenericVideoPlayerView player) {
		for (PlayerEventListener listener : listeners) {
			listener.onPlayerReset(player);
		}
	}
}
