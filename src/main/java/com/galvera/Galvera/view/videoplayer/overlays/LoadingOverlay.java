/*
 * Shows a plain centered ProgressBar as the loading indicator, listed as loadingspinner, only
 * while the player is in INIT or BUFFERING, after clearing any states from the base class.
 */
package com.galvera.Galvera.view.videoplayer.overlays;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.OverlayView;

public final class LoadingOverlay extends OverlayView {
	private ProgressBar spinner;

	@Override
	public View getView() {
		return spinner;
	}

	@Override
	public String getName() {
		return "loadingspinner";
	}

	public LoadingOverlay(Context context) {
		super(context);
		states.clear();

		addState(GalveraGenericVideoPlayerView.PlayerState.INIT);
		// Both calls are kept, which assumes that addState adds a state rather than replacing the
		// previous one.
		addState(GalveraGenericVideoPlayerView.PlayerState.BUFFERING);
		// A ProgressBar built in code with the default style is an indeterminate spinner; here it
		// keeps its own size and is centered in the player.
		spinner = new ProgressBar(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		spinner.setLayoutParams(layoutParams);
	}
}
