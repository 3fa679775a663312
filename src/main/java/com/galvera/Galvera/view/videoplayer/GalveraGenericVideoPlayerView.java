package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.galvera.Galvera.device.DeviceLog;

import java.util.ArrayList;

/**
 * Video player over android.media.MediaPlayer. The video is drawn in a TextureView and the views of
 * the overlays lie above it in a RelativeLayout. The player hands its state, progress and resets to
 * its overlays, and each overlay shows only in the states of its list. While playing, the
 * overlays hide after a few seconds without user action.
 */
public class GalveraGenericVideoPlayerView extends FrameLayout implements TextureView.SurfaceTextureListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener {

	public enum PlayerState {
		INIT,
		IDLE,
		PREPARED,
		STARTED,
		PAUSED,
		STOPPED,
		COMPLETED,
		BUFFERING,
		ERROR,
		RECORDING
	}

	private static final int OVERLAY_HIDE_DELAY_MS = 3000;

	protected final ArrayList<OverlayView> overlays = new ArrayList<OverlayView>();
	private final TextureView textureView;
	private final RelativeLayout overlayLayer;
	private MediaPlayer mediaPlayer = null;
	private Surface surface = null;
	private PlayerState state = PlayerState.IDLE;
	/**
	 * Guards every MediaPlayer call that needs a prepared source; set only by onPrepared, cleared
	 * by open, onError and detaching.
	 */
	private boolean prepared = false;
	private boolean playWhenPrepared = false;
	private int startPosition = 0;
	private int videoWidth = 0;
	private int videoHeight = 0;

	private final Runnable hideOverlays = new Runnable() {
		@Override
		public void run() {
			overlayLayer.setVisibility(View.INVISIBLE);
		}
	};

	public GalveraGenericVideoPlayerView(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);

		textureView = new TextureView(context);
		textureView.setSurfaceTextureListener(this);
		addView(textureView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// Added after the texture view, so the overlays draw above the video.
		overlayLayer = new RelativeLayout(context);
		addView(overlayLayer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Overlays are laid over the video in the order they are added; an overlay that lays itself out
	 * against another one in onPlayerAttached must come after it.
	 */
	protected final void addOverlay(OverlayView overlay) {
		overlays.add(overlay);
		// player is set before onPlayerAttached, so the overlay can use it there.
		overlay.player = this;
		overlayLayer.addView(overlay.getView());
		overlay.onPlayerAttached(this);
		overlay.showForState(state);
	}

	public final OverlayView getOverlay(String name) {
		for (OverlayView overlay : overlays) {
			if (overlay.getName().equals(name)) {
				return overlay;
			}
		}
		return null;
	}

	public final PlayerState getState() {
		return state;
	}

	/**
	 * Opens the source, a file path or a URL, at the position in milliseconds. With play set,
	 * playback starts as soon as the source is prepared.
	 */
	protected final void open(String source, int position, boolean play) {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnInfoListener(this);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
		} else {
			// reset returns the player to its idle state, the only state that accepts
			// setDataSource again.
			mediaPlayer.reset();
		}
		prepared = false;
		playWhenPrepared = play;
		startPosition = position;

		for (OverlayView overlay : overlays) {
			if (overlay instanceof PlayerEventListener) {
				((PlayerEventListener) overlay).onPlayerReset(this);
			}
		}

		try {
			if (surface != null) {
				mediaPlayer.setSurface(surface);
			}
			mediaPlayer.setDataSource(source);
			setState(PlayerState.INIT);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			// setDataSource or prepareAsync failing leaves the state ERROR; overlays hear it
			// through setState.
			DeviceLog.logError("Cannot open video " + source + ": " + e.getMessage());
			setState(PlayerState.ERROR);
		}
	}

	/**
	 * Starts or resumes playback; before the source is prepared, playback starts once it is.
	 */
	public final void play() {
		// Before any open, prepared is false too, so a null mediaPlayer is never touched here.
		if (!prepared) {
			playWhenPrepared = true;
			return;
		}
		mediaPlayer.start();
		setState(PlayerState.STARTED);
	}

	public final void pause() {
		// Cleared even before preparation, so a pending play does not start once prepared.
		playWhenPrepared = false;
		if (isPlaying()) {
			mediaPlayer.pause();
			setState(PlayerState.PAUSED);
		}
	}

	/**
	 * Before the source is prepared, the position is kept and playback will start there.
	 */
	public final void seekTo(int positionMs) {
		if (prepared) {
			mediaPlayer.seekTo(positionMs);
		} else {
			startPosition = positionMs;
		}
	}

	public final boolean isPlaying() {
		return prepared && mediaPlayer.isPlaying();
	}

	/**
	 * Milliseconds; 0 until the source is prepared.
	 */
	public final int getDuration() {
		return prepared ? mediaPlayer.getDuration() : 0;
	}

	public final int getCurrentPosition() {
		return prepared ? mediaPlayer.getCurrentPosition() : startPosition;
	}

	/**
	 * Shows the overlays; while playing, they hide again after OVERLAY_HIDE_DELAY_MS.
	 */
	public final void onUserAction() {
		overlayLayer.setVisibility(View.VISIBLE);
		removeCallbacks(hideOverlays);
		if (state == PlayerState.STARTED) {
			postDelayed(hideOverlays, OVERLAY_HIDE_DELAY_MS);
		}
	}

	/**
	 * Every overlay gets the state; PAUSED, STOPPED and COMPLETED also count as a stop of playback.
	 * A change of state shows the overlays as a user action does.
	 */
	protected final void setState(PlayerState newState) {
		state = newState;
		boolean stopped = newState == PlayerState.PAUSED || newState == PlayerState.STOPPED || newState == PlayerState.COMPLETED;
		for (OverlayView overlay : overlays) {
			overlay.onStateChanged(this, newState);
			if (stopped && overlay instanceof PlayerEventListener) {
				((PlayerEventListener) overlay).onPlaybackStopped(this);
			}
		}
		onUserAction();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN counts; super still decides interception, so children get the touch.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			onUserAction();
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// A page opened over the player hides its window; playback pauses until the user comes back.
		if (visibility != View.VISIBLE && isPlaying()) {
			pause();
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Panels refresh on configuration changes the activity handles itself, such as rotation.
		for (OverlayView overlay : overlays) {
			if (overlay instanceof OverlayPanel) {
				((OverlayPanel) overlay).refresh();
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(hideOverlays);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			prepared = false;
			// Overlays hear IDLE after release, and with prepared false they read no position from
			// the released player.
			setState(PlayerState.IDLE);
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// PREPARED is set before the seek and play, so overlays see PREPARED and then STARTED.
		setState(PlayerState.PREPARED);
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		if (playWhenPrepared) {
			play();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		setState(PlayerState.COMPLETED);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		DeviceLog.logError("Video playback failed: " + what + ", " + extra);
		prepared = false;
		setState(PlayerState.ERROR);
		// true marks the error handled, so MediaPlayer does not call onCompletion after it.
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				setState(PlayerState.BUFFERING);
				return true;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				// Only an end after a start changes state; the player's own isPlaying picks
				// STARTED or PAUSED.
				if (state == PlayerState.BUFFERING) {
					setState(mp.isPlaying() ? PlayerState.STARTED : PlayerState.PAUSED);
				}
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// percent runs 0-100 of the stream buffered.
		for (OverlayView overlay : overlays) {
			if (overlay instanceof PlayerEventListener) {
				((PlayerEventListener) overlay).onStreamProgress(this, percent);
			}
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		videoWidth = width;
		videoHeight = height;
		fitVideo();
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		surface = new Surface(surfaceTexture);
		if (mediaPlayer != null) {
			mediaPlayer.setSurface(surface);
		}
		fitVideo();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
		fitVideo();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		if (mediaPlayer != null) {
			mediaPlayer.setSurface(null);
		}
		// Returning true lets the TextureView release the surface texture; the Surface over it is
		// released here first.
		surface.release();
		surface = null;
		return true;
	}

	/**
	 * Progress follows the frames shown: each new frame while playing is reported to the overlays.
	 */
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
		if (state == PlayerState.STARTED) {
			// STARTED is set only while a prepared player exists, so the player is called
			// directly.
			int position = mediaPlayer.getCurrentPosition();
			int duration = mediaPlayer.getDuration();
			for (OverlayView overlay : overlays) {
				if (overlay instanceof PlayerEventListener) {
					((PlayerEventListener) overlay).onProgress(this, position, duration);
				}
			}
		}
	}

	/**
	 * The video keeps its aspect ratio: it is scaled to fit the view, centred.
	 */
	private void fitVideo() {
		int width = textureView.getWidth();
		int height = textureView.getHeight();
		// Unknown video size or an unlaid view: nothing to fit yet; a later size or surface
		// callback fits it.
		if (videoWidth == 0 || videoHeight == 0 || width == 0 || height == 0) {
			return;
		}
		float scale = Math.min((float) width / videoWidth, (float) height / videoHeight);
		Matrix matrix = new Matrix();
		// TextureView stretches the video to the view; this scales it back. Example: view
		// 1000x1000, video 1920x1080: scale 0.521, x factor 1.0, y factor 0.5625, so the video
		// shows 1000x562 centred.
		matrix.setScale(scale * videoWidth / width, scale * videoHeight / height, width / 2f, height / 2f);
		textureView.setTransform(matrix);
	}
}
