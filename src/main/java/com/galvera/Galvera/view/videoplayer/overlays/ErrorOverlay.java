/*
 * Shows the inflated error layout, centered at its own size, as an overlay only while the player
 * is in ERROR; it is listed under the name errorindicator.
 */
package com.galvera.Galvera.view.videoplayer.overlays;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.OverlayView;

public final class ErrorOverlay extends OverlayView {
	private View view;

	@Override
	public View getView() {
		return view;
	}

	public ErrorOverlay(Context context) {
		super(context);
		// The base class states are dropped, and init() runs only after the view and its layout
		// are in place.
		states.clear();

		addState(GalveraGenericVideoPlayerView.PlayerState.ERROR);

		view = inflate(R.layout.galvera_video_error);
		// WRAP_CONTENT with CENTER_IN_PARENT keeps the error box at its natural size in the middle
		// of the player.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		view.setLayoutParams(layoutParams);

		init();
	}

	@Override
	public String getName() {
		return "errorindicator";
	}
}
