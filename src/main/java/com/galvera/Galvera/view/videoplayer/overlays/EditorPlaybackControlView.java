/*
 * Overlays play, pause and replay buttons on the player and shows only the one that fits the
 * player's current state. When attached, it places itself below the "editorbuttons" overlay if
 * getOverlay can find that panel. Clicks do not depend on which button was pressed: onClick reads
 * the player's state and then plays, pauses, or, after completion, seeks back to the trim start
 * before playing again.
 */
package com.galvera.Galvera.view.videoplayer.overlays;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;
import com.galvera.Galvera.view.videoplayer.GalveraRangeSlider;
import com.galvera.Galvera.view.videoplayer.GalveraVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.OverlayPanel;
import com.galvera.Galvera.view.videoplayer.OverlayView;
import com.galvera.Galvera.view.videoplayer.PlayerEventListener;

public final class EditorPlaybackControlView extends OverlayPanel implements View.OnClickListener, PlayerEventListener {
    private View rootView;
    private View playButton;
    private View pauseButton;
    private View replayButton;

    public EditorPlaybackControlView(Context context) {
        super(context);
        this.removeState(PlayerState.ERROR);
        this.removeState(PlayerState.IDLE);
        this.removeState(PlayerState.INIT);
        this.rootView = this.inflate(R.layout.galvera_editor_playback_control);
        this.playButton = this.rootView.findViewById(R.id.galveraControlPlayButton);
        this.pauseButton = this.rootView.findViewById(R.id.galveraControlPauseButton);
        this.replayButton = this.rootView.findViewById(R.id.galveraControlReplayButton);
        this.playButton.setOnClickListener(this);
        this.pauseButton.setOnClickListener(this);
        this.replayButton.setOnClickListener(this);
        // All three start hidden, and onStateChanged reveals one as player states arrive.
        this.playButton.setVisibility(View.GONE);
        this.pauseButton.setVisibility(View.GONE);
        this.replayButton.setVisibility(View.GONE);
        // These params are replaced in onPlayerAttached, where a player is available for finding
        // the editor buttons.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.rootView.setLayoutParams(lp);
    }

    @Override
    public final void onPlayerAttached(GalveraGenericVideoPlayerView player) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The lookup uses the same string that EditorButtonsView returns from getName.
        OverlayView overlay = player.getOverlay("editorbuttons");
        if (overlay != null) {
            if (overlay.getView() != null) {
                // This control fills the space under the editor buttons; without that overlay it
                // fills the whole player.
                lp.addRule(RelativeLayout.BELOW, overlay.getView().getId());
            }
        }
        this.rootView.setLayoutParams(lp);
        super.onPlayerAttached(player);
    }

    @Override
    public final void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState newState) {
        // Each listed case shows exactly one button: play when paused, prepared or stopped, pause
        // during init, idle or started, and replay once completed. Any other state leaves
        // visibility as it was.
        switch (newState) {
            case PAUSED:
            case PREPARED:
            case STOPPED:
                this.playButton.setVisibility(View.VISIBLE);
                this.pauseButton.setVisibility(View.GONE);
                this.replayButton.setVisibility(View.GONE);
                break;
            case INIT:
            case IDLE:
            case STARTED:
                this.playButton.setVisibility(View.GONE);
                this.pauseButton.setVisibility(View.VISIBLE);
                this.replayButton.setVisibility(View.GONE);
                break;
            case COMPLETED:
                this.playButton.setVisibility(View.GONE);
                this.pauseButton.setVisibility(View.GONE);
                this.replayButton.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        super.onStateChanged(player, newState);
    }

    @Override
    public final View getView() {
        return this.rootView;
    }

    @Override
    public final String getName() {
        return "editor-playback-buttons";
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is not checked, because GONE buttons receive no clicks and the state
        // already tells which action the visible button stands for.
        switch (this.player.getState()) {
            case PAUSED:
            case PREPARED:
            case STOPPED:
                // Falls through to play() after the switch.
                break;
            case STARTED:
                this.player.pause();
                return;
            case COMPLETED:
                // Without a trimmer overlay, a completed clip is left as it is and the click does
                // nothing.
                TrimEditor trimmer = (TrimEditor) this.player.getOverlay("trimmer");
                if (trimmer != null) {
                    GalveraRangeSlider range = trimmer.rangeSlider;
                    // The cast is evaluated only when the range exists, and it requires the player
                    // to be a GalveraVideoPlayerView.
                    if (range == null || ((GalveraVideoPlayerView) this.player).ignoreTrim) {
                        this.player.seekTo(0);
                    } else {
                        // The slider minimum is used as a fraction of the duration, so with
                        // getMinValue() 0.25 and getDuration() 40000 this seeks to 10000, the
                        // start of the trimmed range.
                        this.player.seekTo((int) (range.getMinValue() * this.player.getDuration()));
                    }
                    // Restart playback only if seeking did not already resume it
                    if (!this.player.isPlaying()) {
                        break;
                    }
                }
                return;
            default:
                return;
        }
        // Reached from the paused, prepared and stopped cases, and from a completed replay whose
        // seek left the player not playing.
        this.player.play();
    }
}
