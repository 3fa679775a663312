/*
 * Shows a trim overlay on the video player: a range slider whose playhead follows playback and
 * whose two handles pick a start and an end as fractions of the video duration, plus trim and undo
 * buttons. Dragging the playhead or a handle pauses playback and seeks, with no more than one seek
 * per 220 ms; releasing a handle moves the playhead there and enables the trim button once the
 * range is narrowed. Pressing trim turns the fractions into seconds, picks which camera,
 * microphone and screen recordings of the session to trim, and trims them one after another with
 * TrimTask. When the last one succeeds, the player is switched to its trimmed state. Undo clears
 * the session's trimmed file lists and reloads the untrimmed screen video.
 */
package com.galvera.Galvera.view.videoplayer.overlays;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Pair;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.EventBridge;
import com.coremedia.iso.IsoFile;
import com.galvera.Galvera.session.MediaType;
import com.galvera.Galvera.session.Session;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.session.TrimCallback;
import com.galvera.Galvera.session.TrimTask;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;
import com.galvera.Galvera.view.videoplayer.GalveraRangeSlider;
import com.galvera.Galvera.view.videoplayer.GalveraVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.OverlayPanel;
import com.googlecode.mp4parser.FileDataSourceImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/*
 * Implements Trim functionality.
 */
public final class TrimEditor extends OverlayPanel implements GalveraRangeSlider.SliderListener{
	/**
	 * Inflated panel layout, returned by getView and also used to post UI updates.
	 */
	private View layoutView;
	GalveraRangeSlider rangeSlider;
	TextView leftText;
	TextView elapsedText;
	ImageButton trimButton;
	ImageButton undoTrimButton;	
	
	/**
	 * Time labels are refreshed at most once per this interval; nextProgressTime holds the
	 * earliest time of the next refresh.
	 */
	private int progressIntervalMs = 500;
	private long nextProgressTime;
	/**
	 * A seek within this many ms of lastSeekTime is dropped; setting lastSeekTime to 0 lets the
	 * next seek through at once.
	 */
	private int seekIntervalMs = 220;
	private long lastSeekTime = 0;
	
	/**
	 * Result of the seek made on the last left-handle release; while it is true, dragging the
	 * right handle does not seek.
	 */
	private boolean minSeeking;
	/**
	 * Whether the most recent playhead drag actually issued a seek, read on release.
	 */
	private boolean seekRequested;
	/**
	 * Set by every issued seek and cleared here only in onPlaybackStopped; while set, seeks
	 * without playAfterSeek are skipped.
	 */
	private boolean seekPending;
	/**
	 * While true, onProgress leaves the slider position alone so it does not fight the user's
	 * drag.
	 */
	private boolean userDragging;
	/**
	 * Set by onSeekStarted when playback was running, so onSliderReleased resumes it.
	 */
	private boolean resumeAfterSeek = false;
	
	public TrimEditor(Context context) {
		super(context);
		addState(PlayerState.ERROR);
		addState(PlayerState.IDLE);
		
		layoutView = inflate(R.layout.galvera_editor_trimmer);
		rangeSlider = (GalveraRangeSlider) layoutView.findViewById(R.id.editorRangeSlider);
		rangeSlider.setAllowMinMaxExceedValue(true);
		rangeSlider.setListener(this);
		
		elapsedText = (TextView) layoutView.findViewById(R.id.editorTimeElapsedTextView);
		leftText = (TextView) layoutView.findViewById(R.id.editorTimeLeftTextView);
		
		
		// Trim button
		trimButton = (ImageButton) layoutView.findViewById(R.id.editorTrimButton);
		trimButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled at once so a second tap cannot start another trim while one runs; a
				// full success re-enables it (hidden behind undo), while a failure leaves it
				// disabled.
				v.setEnabled(false);

                EventBridge.sendEvent(player, "trimButtonPressed", null);

                final Session session = ((GalveraVideoPlayerView) player).getSession();
                // Trimming only starts when the session has no trimmed camera, microphone or
                // screen files yet, so a new trim never builds on an earlier one; otherwise the
                // tap only sends the event.
                if (session != null  && session.getFiles(MediaType.CAMERA_TRIMMED).size() <= 0 && session.getFiles(MediaType.MICROPHONE_TRIMMED).size() <= 0 && session.getFiles(MediaType.SCREEN_TRIMMED).size() <= 0) {
                    // Slider values are fractions of the duration in ms, e.g. 60000 ms with
                    // handles at 0.25 and 0.75 gives 15.0 s and 45.0 s.
                    double startTimeSec = player.getDuration() * rangeSlider.getMinValue() / 1000.0f;
                    double endTimeSec = player.getDuration() * rangeSlider.getMaxValue() / 1000.0f;

                    // Each pair maps a source type to the type its trimmed file is stored under;
                    // the order of adding (camera, microphone, screen) is the order trimSegments
                    // runs them in.
                    ArrayList<Pair<MediaType, MediaType>> segments = new ArrayList<>();

                    if (session.getFiles(MediaType.CAMERA).size() > 0) {
                        FileDataSourceImpl dataSource = null;
                        try {
                            // Only the first file of each type is measured.
                            dataSource = new FileDataSourceImpl(new File(session.getFiles(MediaType.CAMERA).get(0)));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        IsoFile mediaFile = null;

                        try {
                            if (dataSource != null) {
                                mediaFile = new IsoFile(dataSource);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // This is the camera file's length in seconds (movie duration / timescale)
                        // minus the trim start. With duration 30000 and timescale 1000 it is 30 s,
                        // so a start at 29 s leaves 1 s, and that track is skipped. A file that is
                        // missing or has no movie box counts as 0 s and is skipped too.
                        double duration = mediaFile == null || mediaFile.getMovieBox() == null ? 0 : (double) mediaFile.getMovieBox().getMovieHeaderBox().getDuration() / mediaFile.getMovieBox().getMovieHeaderBox().getTimescale() - startTimeSec;
                        try {
                            if (dataSource != null) {
                                dataSource.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (duration < 2.0) {
                            // Facecam commentary under 2 seconds is left out
                        } else {
                            segments.add(new Pair<MediaType, MediaType>(MediaType.CAMERA, MediaType.CAMERA_TRIMMED));
                        }
                    }
                    if (session.getFiles(MediaType.MICROPHONE).size() > 0) {
                        FileDataSourceImpl dataSource = null;
                        try {
                            dataSource = new FileDataSourceImpl(new File(session.getFiles(MediaType.MICROPHONE).get(0)));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        IsoFile mediaFile = null;

                        try {
                            if (dataSource != null) {
                                mediaFile = new IsoFile(dataSource);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Same rule as for the camera: a microphone track with less than 2 s after
                        // the trim start, or that cannot be read, is not trimmed.
                        double duration = mediaFile == null || mediaFile.getMovieBox() == null ? 0 : (double) mediaFile.getMovieBox().getMovieHeaderBox().getDuration() / mediaFile.getMovieBox().getMovieHeaderBox().getTimescale() - startTimeSec;
                        try {
                            if (dataSource != null) {
                                dataSource.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (duration < 2.0) {
                            // Microphone commentary under 2 seconds is left out
                        } else {
                            segments.add(new Pair<MediaType, MediaType>(MediaType.MICROPHONE, MediaType.MICROPHONE_TRIMMED));
                        }

                    }

                    // The screen recording is trimmed whenever present, with no length check, and
                    // always goes last.
                    if (session.getFiles(MediaType.SCREEN).size() > 0) {
                        segments.add(new Pair<MediaType, MediaType>(MediaType.SCREEN, MediaType.SCREEN_TRIMMED));
                    }

                    // If no recording qualifies, no task runs.
                    if (segments.size() > 0) {
                        trimSegments(segments, startTimeSec, endTimeSec);
                    }
                }
			}
		});
		
		// Initially the button is disabled
		trimButton.setEnabled(false);
        trimButton.setAlpha(0.3f);

		// Undo trim button
		undoTrimButton = (ImageButton) layoutView.findViewById(R.id.editorUndoTrimButton);
		undoTrimButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trimButton.setVisibility(View.VISIBLE);
				trimButton.setAlpha(0.3f);
				trimButton.setEnabled(false);
				undoTrimButton.setVisibility(View.GONE);
				
				// Reset trim settings to session data
				Session session = SessionManager.getCurrent();
				if (session != null) {
					session.clearFiles(MediaType.SCREEN_TRIMMED);
					session.clearFiles(MediaType.CAMERA_TRIMMED);
					session.clearFiles(MediaType.MICROPHONE_TRIMMED);
				}
				GalveraVideoPlayerView playerView = ((GalveraVideoPlayerView) player);
				if(playerView.session.getFiles(MediaType.SCREEN).size() > 0){
					// Cleared before the reload so that the PREPARED state it leads to shows the
					// handles and trim button again for videos of 10 s or more.
					playerView.trimmed = false;
					playerView.loadVideo(playerView.session.getFiles(MediaType.SCREEN).get(0), false, 0);
				}
				EventBridge.sendEvent(player, "undoTrimButtonPressed", null);
			}
			
		});
		
		// Enable trim settings if trim settings exist in session
		boolean haveTrim = false;
		Session currentSession = SessionManager.getCurrent();
		
		// A trimmed screen video is the trimmed state, as in the player; a screen-only session has
		// no audio commentary.
		if(currentSession.getFiles(MediaType.SCREEN_TRIMMED).size() != 0) {
			haveTrim = true;
		}
		
		// In the trimmed state the trim button is enabled but hidden, leaving undo as the only
		// visible control; player may not be attached yet, hence the null check.
		if(haveTrim) {
			trimButton.setEnabled(true);
			trimButton.setVisibility(View.GONE);
			undoTrimButton.setVisibility(View.VISIBLE);
			if(player != null){
                ((GalveraVideoPlayerView) player).enterTrimmedState();
				EventBridge.sendEvent(player, "enterTrimmedState", null);
			}
		}
		
		// The drag and seek flags start cleared, so the first slider seek and progress update are
		// not blocked.
		seekPending = false;
		userDragging = false;
	}
	
	@TargetApi(Build.VERSION_CODES.ECLAIR)
    private void trimSegments(final ArrayList<Pair<MediaType, MediaType>> segments, final double startTime, final double endTime){
        Session session = ((GalveraVideoPlayerView)player).getSession();
		if (session == null || segments == null || segments.size() <= 0) {
			return;
		}
        Pair<MediaType, MediaType> segment = segments.get(0);
		// Removing the head consumes the shared list; its size inside the callback then tells
		// whether this segment was the last.
		segments.remove(0);
		new TrimTask(session, segment.first, segment.second, startTime, endTime, new TrimCallback() {

			@Override
			public void onTrimSucceeded(MediaType segmentType, String path) {
				if (segments.size() <= 0) {
					// Trim succeeded
					rangeSlider.setMinValue(0);
					rangeSlider.setMaxValue(1);
					rangeSlider.setShowMinMaxButtons(false);
					trimButton.setEnabled(true);
					trimButton.setVisibility(View.GONE);
					undoTrimButton.setVisibility(View.VISIBLE);
					((GalveraVideoPlayerView) player).enterTrimmedState();
					EventBridge.sendEvent(player, "enterTrimmedState", null);
				} else {
					trimSegments(segments, startTime, endTime);
				}
			}

			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onTrimFailed() {
				// Trimmed files of the segments done before the failure would block the next trim.
				session.clearFiles(MediaType.CAMERA_TRIMMED);
				session.clearFiles(MediaType.MICROPHONE_TRIMMED);
				// A failure on any segment ends the chain without starting the rest and restores
				// the button.
				trimButton.setVisibility(View.VISIBLE);
				trimButton.setAlpha(0.3f);
				trimButton.setEnabled(false);
			}
			
		}).execute();
	}
	
	/**
	 * Seeks to value times the duration in ms and returns whether the seek was issued.
	 */
	private boolean seekTo(float value, boolean playAfterSeek) {
		// Skip while a seek is pending or the last seek was too recent
		if ((!playAfterSeek && seekPending) || System.currentTimeMillis() < lastSeekTime + seekIntervalMs) {
			return false;
		}
		seekPending = true;
		// E.g. value 0.5 on a 60000 ms video seeks to 30000 ms.
		player.seekTo((int) (player.getDuration() * value));
		lastSeekTime = System.currentTimeMillis();
		return true;
	}
	
    private void updateTrimButtonAlpha() {
		// Enable trim grey out
		boolean enabled = !(rangeSlider.getMaxValue() == 1.0f && rangeSlider.getMinValue() == 0.0f || rangeSlider.getMinSelection() == 1.0f);
		
		// Only changes the button when its state flips, so repeated calls keep the current look.
		if(trimButton.isEnabled() && !enabled) {
			trimButton.setEnabled(false);
			trimButton.setAlpha(0.3f);
		} else if (!trimButton.isEnabled() && enabled){
			trimButton.setEnabled(true);
			trimButton.setAlpha(1.0f);
		}		
	}

	/*
	 * OverlayPanel stuff
	 * 
	 */
	
	@Override
	public String getName() {
		return "trimmer";
	}

	@Override
	public View getView() {
		return layoutView;
	}
	
	@Override
	public void onPlayerAttached(GalveraGenericVideoPlayerView playerView) {
		// Pins the panel full-width to the bottom of the player's RelativeLayout.
		RelativeLayout.LayoutParams bottom =new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.MATCH_PARENT,
		        RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		 bottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		 layoutView.setLayoutParams(bottom);
		 rangeSlider.requestLayout();
	}

	/*
	 * Player event methods
	 * 
	 */

	@Override
	public void onProgress(GalveraGenericVideoPlayerView playerView, final int elapsedMs, final int durationMs) {
		// Update range slider only when user is not dragging it
		if(!userDragging) {
			// E.g. 45000 of 60000 ms gives 0.75, which reaching a right handle at 0.75 triggers
			// the stop below.
			float progress = (float) elapsedMs / durationMs;
			rangeSlider.setValue(progress);

			// Notify player if the playhead is at the end of trim
			if(progress >= rangeSlider.getMaxValue()) {
				final GalveraVideoPlayerView videoPlayer = ((GalveraVideoPlayerView) playerView);
				// Posted so stopAtTrimEnd runs on the UI thread; it is posted again on every
				// progress call past the end while not dragging.
				layoutView.post(new Runnable() {
					public void run() {
						videoPlayer.stopAtTrimEnd();
					}
				});
			}
		}

		if (System.currentTimeMillis() >= nextProgressTime) {
			layoutView.post(new Runnable() {
				public void run() {
					if (elapsedText != null) {
						// E.g. elapsed 75500 ms of 90000 shows "01:15" and the left label
						// "-00:14", since both round down to whole seconds.
						String time = String.format("%02d:%02d", (elapsedMs / 1000) / 60,(elapsedMs / 1000) % 60);
						elapsedText.setText(time);
					}

					if (leftText != null) {
						String time = String.format("-%02d:%02d", ((durationMs - elapsedMs) / 1000) / 60, ((durationMs - elapsedMs) / 1000) % 60);
						leftText.setText(time);
					}
				}
			});

			nextProgressTime = System.currentTimeMillis() + progressIntervalMs;
		}
	}

	@Override
	public void onPlaybackStopped(GalveraGenericVideoPlayerView playerView) {
		super.onPlaybackStopped(playerView);
		// Clears seekPending so that later seeks are no longer held back.
		seekPending = false;
	}
	
	@Override
	public void onStateChanged(GalveraGenericVideoPlayerView playerView, PlayerState state) {
		super.onStateChanged(playerView, state);
		
		if (state == PlayerState.PREPARED) {
			// Show range UI if video duration >= 10s and not yet trimmed
			float duration = (playerView.getDuration() / 1000.0f);
			boolean haveDuration = duration >= 10.0f;
			boolean alreadyTrimmed = ((GalveraVideoPlayerView) playerView).trimmed;
			rangeSlider.setShowMinMaxButtons(haveDuration && !alreadyTrimmed);
			trimButton.setVisibility(haveDuration && !alreadyTrimmed ? View.VISIBLE : View.GONE);
			trimButton.setAlpha(0.3f);
			// The smallest selectable range is about 4.01 s, but never under 2.5% of the video: 20
			// s gives 0.2005, 300 s gives 0.025 (7.5 s), and under 4.01 s it is 1.0, which keeps
			// trimming disabled.
			float wantedMinimumSelection = 4.01f / duration;
			rangeSlider.setMinSelection(duration < 4.01f ? 1.00f : wantedMinimumSelection > 0.025f ? Math.min(wantedMinimumSelection, 1.00f) : 0.025f);
		}
	}
	
	/*
	 * GalveraRangeSlider methods
	 */

	@Override
	public void onSeekStarted() {
		// Playback pauses during the drag, and whether it was running is remembered for the
		// release.
		if (player.isPlaying()) {
			resumeAfterSeek = true;
			player.pause();
		} else {
			resumeAfterSeek = false;
		}
		userDragging = true;
	}

	@Override
	public void onSliderReleased(GalveraRangeSlider slider) {
		// Seek again unless the last slider seek went through
		if(!seekRequested) {
			// Releasing the slider seeks with playAfterSeek set, so a still-pending seek does not
			// block it, and with the interval cleared, so a recent seek does not either.
			lastSeekTime = 0;
			seekTo(slider.getValue(), true);
		}
		
		// Playback only resumes if it was running when the playhead drag began.
		if(resumeAfterSeek) {
			player.play();
		}
		
		userDragging = false;
	}

	@Override
	public void onSliderValueChanged(GalveraRangeSlider slider) {
		seekRequested = seekTo(slider.getValue(), false);
	}

	@Override
	public void onMinSliderReleased(GalveraRangeSlider slider) {
		// Releasing the left handle moves the playhead to the start of the range.
		slider.setValue(slider.getMinValue());
		minSeeking = seekTo(slider.getValue(), false);
		
		updateTrimButtonAlpha();
		userDragging = false;
	}

	@Override
	public void onLeftSliderStarted() {
		// Handle drags leave resumeAfterSeek unchanged and their releases never call play, so
		// playback stays paused afterwards.
		if (player.isPlaying()) {
			player.pause();
		}
		userDragging = true;
	}

	@Override
	public void onMaxSliderChanged(GalveraRangeSlider slider) {
		if(!minSeeking) {
			// playAfterSeek lets drag seeks through while an earlier one is pending; the 220 ms
			// interval still limits them.
			seekTo(slider.getValue(), true);
		}
	}

	@Override
	public void onMaxSliderReleased(GalveraRangeSlider slider) {
		// Releasing the right handle moves the playhead to the end of the range.
		slider.setValue(slider.getMaxValue());
		seekTo(slider.getValue(), false);
		
		updateTrimButtonAlpha();
		userDragging = false;
	}

	@Override
	public void onRightSliderStarted() {
		if (player.isPlaying()) {
			player.pause();
		}
		userDragging = true;
	}

	@Override
	public void onPlaybackFinished() {
        ((GalveraVideoPlayerView) player).stopAtTrimEnd();
		userDragging = false;
	}

}
