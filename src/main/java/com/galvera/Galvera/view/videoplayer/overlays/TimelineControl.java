/*
 * Drives a timeline bar aligned to the bottom of the player. A range slider follows the playback
 * position and buffered progress, and two text views show the elapsed and remaining time.
 * onProgress moves the slider except during a drag, and refreshes the texts at most once per
 * updateIntervalMs. A drag runs through three calls: onSeekStarted pauses a playing video,
 * onSliderValueChanged seeks for each move through the debounce in seekToFraction, and
 * onSliderReleased forces a final seek if the last move was dropped and then resumes playback.
 * Once a seek sets the seeking flag, it blocks further unforced seeks until onPlayerReset clears
 * it.
 */
package com.galvera.Galvera.view.videoplayer.overlays;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;
import com.galvera.Galvera.view.videoplayer.GalveraRangeSlider;
import com.galvera.Galvera.view.videoplayer.GalveraRangeSlider.SliderListener;
import com.galvera.Galvera.view.videoplayer.OverlayPanel;

public final class TimelineControl extends OverlayPanel implements SliderListener {

	private View container;
	TextView elapsedText;
	TextView leftText;
	private GalveraRangeSlider rangeSlider;

	private boolean seeking;
	private boolean dragging;
	/**
	 * Holds the earliest time in ms at which onProgress may refresh the texts again, stored as the
	 * time of the last refresh plus updateIntervalMs.
	 */
	private long lastUpdateTime;
	/**
	 * Holds the result of the last unforced seek from onSliderValueChanged. False means that seek
	 * was dropped, so release must seek.
	 */
	private boolean seekRequested;
	private int updateIntervalMs = 500;
	/**
	 * Seeks closer together than this are dropped, unless forced.
	 */
	private int seekDebounceMs = 220;
	private long lastSeekTime = 0;
	/**
	 * Set in onSeekStarted when the player was playing, so that onSliderReleased knows whether to
	 * call play.
	 */
	private boolean resumeAfterDrag = false;

	public TimelineControl(Context context) {
		super(context);

		addState(PlayerState.ERROR);
		addState(PlayerState.IDLE);

		this.container = inflate(R.layout.galvera_video_timeline);

		this.rangeSlider = (GalveraRangeSlider) this.container.findViewById(R.id.videoRangeSlider);
		this.rangeSlider.setListener(this);
		this.elapsedText = (TextView) this.container.findViewById(R.id.videoTimeElapsedTextView);
		this.leftText = (TextView) this.container.findViewById(R.id.videoTimeLeftTextView);

		this.seeking = false;
		this.dragging = false;
	}

	// Seek to the given fraction of the duration; returns false if the seek was skipped
	private boolean seekToFraction(float fraction, boolean force) {
		boolean ok = true;
		// An unforced seek is dropped while seeking is set or within seekDebounceMs of the last
		// seek. For example, with lastSeekTime 1000, a call at 1150 is skipped because it comes
		// before 1220.
		if (!force && (this.seeking || System.currentTimeMillis() < (this.lastSeekTime + this.seekDebounceMs))) {
			ok = false;
		} else {
			this.seeking = true;
			// The target is the duration scaled by the fraction and truncated to int. A fraction
			// of 0.25 of 200000 ms gives 50000.
			player.seekTo((int) (player.getDuration() * fraction));
			this.lastSeekTime = System.currentTimeMillis();
		}

		return ok;
	}

	@Override
	public final void onPlayerAttached(GalveraGenericVideoPlayerView provider) {
		RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		containerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.container.setLayoutParams(containerLayoutParams);
	}

	@Override
	public final void onStreamProgress(GalveraGenericVideoPlayerView provider, int progress) {
		super.onStreamProgress(provider, progress);
		// Stream progress arrives as a percent and the slider takes 0 to 1, so 40 becomes 0.4.
		this.rangeSlider.setStreamProgress(progress / 100F);
	}

	@Override
	public final void onProgress(GalveraGenericVideoPlayerView provider, final int position, final int duration) {

		if (!this.dragging) {
			// For example, position 30000 of 120000 gives 0.25. With duration 0, the float
			// division yields Infinity or NaN instead of throwing.
			this.rangeSlider.setValue((float) position / duration);
		}

		if (System.currentTimeMillis() >= this.lastUpdateTime) {
			// The text updates are posted to the container's message queue instead of being set
			// directly here.
			this.container.post(new Runnable() {
				@Override
				public void run() {
					if (elapsedText != null) {
						// Converts ms to mm:ss, so 125000 gives "02:05". Minutes are not wrapped
						// into hours, so 3700000 gives "61:40".
						String elapsedString = String.format("%02d:%02d", position / 1000 / 60, position / 1000 % 60);
						elapsedText.setText(elapsedString);
					}
					if (leftText != null) {
						int left = duration - position;
						// For example, duration 180000 at position 125000 leaves 55000, shown as
						// "-00:55".
						String leftString = String.format("-%02d:%02d", (left / 1000) / 60, (left / 1000) % 60);
						leftText.setText(leftString);
					}
				}
			});

			this.lastUpdateTime = System.currentTimeMillis() + this.updateIntervalMs;
		}
	}

	@Override
	public void onSeekStarted() {
		// Pause while dragging
		if (player.isPlaying()) {
			this.resumeAfterDrag = true;
			player.pause();
		} else {
			this.resumeAfterDrag = false;
		}
		this.dragging = true;
	}

	@Override
	public void onSliderReleased(GalveraRangeSlider slider) {
		// Seek only if the last value-change seek was skipped
		if (!this.seekRequested)
			seekToFraction(slider.getValue(), true);

		// Resume playback
		if (this.resumeAfterDrag)
			player.play();

		// Cleared last so that onProgress starts moving the slider again only after the final seek
		// and resume.
		this.dragging = false;
	}

	@Override
	public final void onPlayerReset(GalveraGenericVideoPlayerView provider) {
		super.onPlayerReset(provider);
		// Clearing the flag lets unforced seeks from slider moves go through again after a reset.
		this.seeking = false;
	}

	// Slider events

	@Override
	public void onPlaybackFinished() {
	}

	@Override
	public void onRightSliderStarted() {
	}

	@Override
	public void onMaxSliderReleased(GalveraRangeSlider slider) {
	}

	@Override
	public void onMinSliderReleased(GalveraRangeSlider slider) {
	}

	@Override
	public void onMaxSliderChanged(GalveraRangeSlider slider) {
	}

	@Override
	public void onSliderValueChanged(GalveraRangeSlider slider) {
		// Seek video frame based on the slider value
		this.seekRequested = seekToFraction(slider.getValue(), false);
	}

	@Override
	public void onLeftSliderStarted() {
	}

	@Override
	public final View getView() {
		return this.container;
	}

	@Override
	public String getName() {
		return "timeline";
	}
}
