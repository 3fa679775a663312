package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the views that lie over a player. An overlay shows only in the player states of its
 * list of states, which starts with every state.
 */
public abstract class OverlayView {
	protected final Context context;
	/**
	 * The player the overlay lies on; the player sets it when it adds the overlay.
	 */
	public GalveraGenericVideoPlayerView player;
	/**
	 * A copy in a growable list, since the fixed-size list from Arrays.asList would throw on add
	 * or remove.
	 */
	protected final List<PlayerState> states = new ArrayList<PlayerState>(Arrays.asList(PlayerState.values()));

	public OverlayView(Context context) {
		this.context = context;
	}

	public abstract View getView();

	/**
	 * The name a player finds the overlay by, see GalveraGenericVideoPlayerView.getOverlay.
	 */
	public abstract String getName();

	public final void addState(PlayerState state) {
		// Keeps each state once, so a single removeState call hides the overlay in that state
		// again.
		if (!states.contains(state)) {
			states.add(state);
		}
	}

	public final void removeState(PlayerState state) {
		states.remove(state);
	}

	protected final View inflate(int layoutId) {
		// Inflated with no parent, so the layout_ attributes of the layout's root are not applied.
		return LayoutInflater.from(context).inflate(layoutId, null);
	}

	protected final String getString(int resId) {
		return context.getString(resId);
	}

	/**
	 * Shows the view as in IDLE, the state every player starts in.
	 */
	protected final void init() {
		showForState(PlayerState.IDLE);
	}

	public void onPlayerAttached(GalveraGenericVideoPlayerView player) {
		this.player = player;
	}

	public void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState state) {
		showForState(state);
	}

	final void showForState(PlayerState state) {
		// GONE, not INVISIBLE, so a hidden overlay takes no space in the layout.
		getView().setVisibility(states.contains(state) ? View.VISIBLE : View.GONE);
	}
}
