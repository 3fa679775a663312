package com.galvera.Galvera.view.videoplayer.overlays;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.ViewIds;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;
import com.galvera.Galvera.view.videoplayer.OverlayPanel;

/**
 * Centred processing indicator shown while the player is idle.
 */
public final class EditorProcessingView extends OverlayPanel {
    private RelativeLayout layout;

    public EditorProcessingView(Context context) {
        super(context);
        // Removes whatever the base panel placed in its list of states, so this panel shows in
        // no state until IDLE is added.
        this.states.clear();
        this.addState(PlayerState.IDLE);
        this.layout = (RelativeLayout) this.inflate(R.layout.galvera_editor_processing);
        this.layout.setId(ViewIds.generateId());
    }

    @Override
    public final void onPlayerAttached(GalveraGenericVideoPlayerView player) {
        // Wrapping its content and centred, the indicator stays small.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.layout.setLayoutParams(lp);
        super.onPlayerAttached(player);
    }

    @Override
    public final View getView() {
        return this.layout;
    }

    @Override
    public final String getName() {
        return "processing";
    }
}
