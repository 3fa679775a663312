package com.galvera.Galvera.view.videoplayer;

import android.content.Context;

import com.galvera.Galvera.appsupport.Video;
import com.galvera.Galvera.device.DeviceInfo;
import com.galvera.Galvera.view.videoplayer.overlays.BottomBarOverlay;
import com.galvera.Galvera.view.videoplayer.overlays.EndScreenOverlay;
import com.galvera.Galvera.view.videoplayer.overlays.ErrorOverlay;
import com.galvera.Galvera.view.videoplayer.overlays.HeaderOverlay;
import com.galvera.Galvera.view.videoplayer.overlays.LoadingOverlay;
import com.galvera.Galvera.view.videoplayer.overlays.PlayPauseControl;
import com.galvera.Galvera.view.videoplayer.overlays.TimelineControl;

/**
 * Player of the platform's videos, with its header, button bar, play/pause control, timeline,
 * loading and error indicators and end screen.
 */
public final class PlaybackController extends GalveraGenericVideoPlayerView {

	/**
	 * An overlay that shows the video the player plays.
	 */
	public interface OverlayProvider {
		void setVideo(Video video);
	}

	public interface QualityListener {
		void onQualityChanged(Video.Quality quality);
	}

	public static final Video.Quality QUALITY_HD = Video.Quality.HD;
	public static final Video.Quality QUALITY_SD = Video.Quality.SD;

	/**
	 * Null until setVideo; until then setQuality only records the quality and tells the overlays.
	 */
	private Video video = null;
	// HD on a fast connection (Wi-Fi, 3G or better), SD otherwise.
	private Video.Quality quality = DeviceInfo.hasFastConnection() ? QUALITY_HD : QUALITY_SD;

	public PlaybackController(Context context) {
		super(context);
		// The header lays itself out against the bottom bar, the end screen against the bottom bar
		// and the timeline, so these come first.
		addOverlay(new BottomBarOverlay(context));
		addOverlay(new HeaderOverlay(context));
		addOverlay(new PlayPauseControl(context));
		addOverlay(new TimelineControl(context));
		addOverlay(new LoadingOverlay(context));
		addOverlay(new ErrorOverlay(context));
		addOverlay(new EndScreenOverlay(context));
	}

	/**
	 * Shows the video in the overlays and plays it from the start in the current quality.
	 */
	public void setVideo(Video video) {
		this.video = video;
		// The overlays are given the video before the stream opens.
		for (OverlayView overlay : overlays) {
			if (overlay instanceof OverlayProvider) {
				((OverlayProvider) overlay).setVideo(video);
			}
		}
		// video must not be null, since its URL is read here; it opens playing from 0.
		open(video.getVideoUrl(quality), 0, true);
	}

	public Video.Quality getQuality() {
		return quality;
	}

	/**
	 * The stream of the new quality goes on from the same position, playing if the old one was.
	 */
	public void setQuality(Video.Quality quality) {
		this.quality = quality;
		// Overlays hear of the new quality even when no video is set.
		for (OverlayView overlay : overlays) {
			if (overlay instanceof QualityListener) {
				((QualityListener) overlay).onQualityChanged(quality);
			}
		}
		if (video != null) {
			// Position and playing state are read from the old stream before open replaces it.
			open(video.getVideoUrl(quality), getCurrentPosition(), isPlaying());
		}
	}
}
