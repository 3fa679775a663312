package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galvera.Galvera.R;

/**
 * Slider over a clip: a thumb for the playhead, and, when shown, a min and a max handle that mark a
 * range. All values are fractions (0-1) of the clip. The track also shows how much of a stream is
 * buffered.
 */
public final class GalveraRangeSlider extends View {

	/**
	 * Thumb down, moved and up give onSeekStarted, onSliderValueChanged and onSliderReleased; the thumb
	 * dragged onto the max handle gives onPlaybackFinished. Min handle down and up give
	 * onLeftSliderStarted and onMinSliderReleased; max handle down, moved and up give
	 * onRightSliderStarted, onMaxSliderChanged and onMaxSliderReleased.
	 */
	public interface SliderListener {
		void onSeekStarted();

		void onSliderValueChanged(GalveraRangeSlider slider);

		void onSliderReleased(GalveraRangeSlider slider);

		void onLeftSliderStarted();

		void onMinSliderReleased(GalveraRangeSlider slider);

		void onRightSliderStarted();

		void onMaxSliderChanged(GalveraRangeSlider slider);

		void onMaxSliderReleased(GalveraRangeSlider slider);

		void onPlaybackFinished();
	}

	private enum Target {
		THUMB,
		MIN_HANDLE,
		MAX_HANDLE
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private SliderListener listener;
	private float value = 0f;
	private float minValue = 0f;
	private float maxValue = 1f;
	private float minSelection = 0f;
	private float streamProgress = 0f;
	private boolean showMinMaxButtons = false;
	private boolean allowMinMaxExceedValue = false;
	private Target target = null;

	public GalveraRangeSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
	}

	public void setListener(SliderListener listener) {
		this.listener = listener;
	}

	public float getValue() {
		return value;
	}

	/**
	 * The value is kept within the min and max handles, unless values beyond them are allowed.
	 */
	public void setValue(float value) {
		// Example: with handles at 0.2 and 0.8, setValue(0.9) stores 0.8; with exceeding allowed
		// it stores 0.9.
		this.value = allowMinMaxExceedValue ? clamp(value, 0f, 1f) : clamp(value, minValue, maxValue);
		invalidate();
	}

	public float getMinValue() {
		return minValue;
	}

	public void setMinValue(float minValue) {
		// Min cannot pass max: setting 0.9 while max is 0.6 gives 0.6. minSelection applies only
		// while dragging.
		this.minValue = clamp(minValue, 0f, maxValue);
		keepValueInRange();
	}

	public float getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(float maxValue) {
		this.maxValue = clamp(maxValue, minValue, 1f);
		keepValueInRange();
	}

	public float getMinSelection() {
		return minSelection;
	}

	/**
	 * The smallest distance the handles may be dragged to.
	 */
	public void setMinSelection(float minSelection) {
		this.minSelection = minSelection;
	}

	public void setStreamProgress(float streamProgress) {
		this.streamProgress = clamp(streamProgress, 0f, 1f);
		invalidate();
	}

	public void setShowMinMaxButtons(boolean showMinMaxButtons) {
		this.showMinMaxButtons = showMinMaxButtons;
		invalidate();
	}

	/**
	 * When allowed, the handles may pass the thumb and the value may lie outside the range.
	 */
	public void setAllowMinMaxExceedValue(boolean allowMinMaxExceedValue) {
		this.allowMinMaxExceedValue = allowMinMaxExceedValue;
	}

	private void keepValueInRange() {
		if (!allowMinMaxExceedValue) {
			value = clamp(value, minValue, maxValue);
		}
		invalidate();
	}

	private static float clamp(float v, float low, float high) {
		return Math.max(low, Math.min(high, v));
	}

	private float inset() {
		// 12 dp on each side, so the thumb of radius 8 dp is drawn whole at 0 and 1.
		return 12 * density;
	}

	private float toX(float fraction) {
		// Example: at density 2 and width 500 px the track runs from 24 to 476 px, so 0.5 maps to
		// 250.
		return inset() + fraction * (getWidth() - 2 * inset());
	}

	private float toFraction(float x) {
		// Touches left or right of the track clamp to 0 or 1.
		return clamp((x - inset()) / (getWidth() - 2 * inset()), 0f, 1f);
	}

	/**
	 * The thumb follows the finger within the handles.
	 */
	private void moveThumb(float fraction) {
		// onPlaybackFinished fires once per arrival at max, not on each move while there.
		boolean wasAtMax = value >= maxValue;
		value = clamp(fraction, minValue, maxValue);
		listener.onSliderValueChanged(this);
		if (value >= maxValue && !wasAtMax) {
			listener.onPlaybackFinished();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A listener must be set before the first touch; every branch calls it.
		float fraction = toFraction(event.getX());
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				// Stops a scrolling parent from taking the drag over once it moves sideways.
				getParent().requestDisallowInterceptTouchEvent(true);
				// A touch within reach of a shown handle takes the nearer handle; any other touch
				// takes the thumb there.
				float minDistance = Math.abs(event.getX() - toX(minValue));
				float maxDistance = Math.abs(event.getX() - toX(maxValue));
				float reach = 24 * density;
				if (showMinMaxButtons && Math.min(minDistance, maxDistance) <= reach) {
					// Equal distance, as when the handles meet, picks the max handle.
					if (minDistance < maxDistance) {
						target = Target.MIN_HANDLE;
						listener.onLeftSliderStarted();
					} else {
						target = Target.MAX_HANDLE;
						listener.onRightSliderStarted();
					}
				} else {
					target = Target.THUMB;
					listener.onSeekStarted();
					moveThumb(fraction);
				}
				break;
			}
			case MotionEvent.ACTION_MOVE:
				if (target == Target.MIN_HANDLE) {
					// Example: with max at 0.8 and minSelection 0.1, min cannot go past 0.7.
					minValue = clamp(fraction, 0f, maxValue - minSelection);
					keepValueInRange();
				} else if (target == Target.MAX_HANDLE) {
					maxValue = clamp(fraction, minValue + minSelection, 1f);
					keepValueInRange();
					// Only the max handle reports while moving; the min handle reports on release
					// only.
					listener.onMaxSliderChanged(this);
				} else if (target == Target.THUMB) {
					moveThumb(fraction);
				}
				break;
			case MotionEvent.ACTION_UP:
			// CANCEL ends the drag like UP, so the listener always gets a release.
			case MotionEvent.ACTION_CANCEL:
				if (target == Target.MIN_HANDLE) {
					listener.onMinSliderReleased(this);
				} else if (target == Target.MAX_HANDLE) {
					listener.onMaxSliderReleased(this);
				} else if (target == Target.THUMB) {
					listener.onSliderReleased(this);
				}
				target = null;
				break;
			default:
				break;
		}
		invalidate();
		// true keeps the slider receiving the rest of the gesture.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float centerY = getHeight() / 2f;
		float trackTop = centerY - 2 * density;
		float trackBottom = centerY + 2 * density;

		// Drawn back to front: track, buffered part, range, played part, then handles and thumb on
		// top.
		paint.setColor(getResources().getColor(R.color.galvera_slider_track));
		canvas.drawRect(toX(0f), trackTop, toX(1f), trackBottom, paint);
		paint.setColor(getResources().getColor(R.color.galvera_slider_buffered));
		canvas.drawRect(toX(0f), trackTop, toX(streamProgress), trackBottom, paint);
		if (showMinMaxButtons) {
			paint.setColor(getResources().getColor(R.color.galvera_slider_range));
			canvas.drawRect(toX(minValue), trackTop, toX(maxValue), trackBottom, paint);
		}
		paint.setColor(getResources().getColor(R.color.galvera_slider_played));
		canvas.drawRect(toX(0f), trackTop, toX(value), trackBottom, paint);

		if (showMinMaxButtons) {
			paint.setColor(getResources().getColor(R.color.galvera_slider_handle));
			canvas.drawRect(toX(minValue) - 3 * density, 0, toX(minValue) + 3 * density, getHeight(), paint);
			canvas.drawRect(toX(maxValue) - 3 * density, 0, toX(maxValue) + 3 * density, getHeight(), paint);
		}

		paint.setColor(getResources().getColor(R.color.galvera_slider_thumb));
		canvas.drawCircle(toX(value), centerY, 8 * density, paint);
	}
}
