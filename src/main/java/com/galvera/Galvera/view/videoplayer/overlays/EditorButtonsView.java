/*
 * Builds an overlay strip holding a share button that opens the Galvera sharing modal. The panel
 * removes the RECORDING, ERROR and IDLE states when it is built and adds STARTED when it is
 * attached to a player. It registers under the name "editorbuttons", which the playback control
 * looks up so it can lay itself out beneath this strip's generated id.
 */
package com.galvera.Galvera.view.videoplayer.overlays;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.R;
import com.galvera.Galvera.view.ViewIds;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;
import com.galvera.Galvera.view.videoplayer.OverlayPanel;
import com.galvera.Galvera.view.videoplayer.PlayerEventListener;

public final class EditorButtonsView extends OverlayPanel implements View.OnClickListener, PlayerEventListener {
    private View shareButton;
    private RelativeLayout layout;

    public EditorButtonsView(Context context) {
        super(context);
        this.removeState(PlayerState.RECORDING);
        this.removeState(PlayerState.ERROR);
        this.removeState(PlayerState.IDLE);
        this.layout = new RelativeLayout(context);
        // The id is needed because sibling views in a RelativeLayout can only be placed relative
        // to a view that has one.
        this.layout.setId(ViewIds.generateId());
        this.buildLayout();
    }

    private void buildLayout() {
        // Clearing first keeps a refresh from stacking a second inflated copy. The share button
        // reference and its listener are taken from the new copy each time.
        this.layout.removeAllViews();
        this.layout.addView(inflate(R.layout.galvera_editor_buttons));
        this.shareButton = this.layout.findViewById(R.id.editorShareButton);
        this.shareButton.setOnClickListener(this);
    }

    @Override
    public final void onPlayerAttached(GalveraGenericVideoPlayerView player) {
        this.addState(PlayerState.STARTED);
        // A full-width strip only as tall as its buttons.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        this.layout.setLayoutParams(lp);
        super.onPlayerAttached(player);
    }

    @Override
    public final void addListener(PlayerEventListener listener) {
        // Both methods lock the inherited listener list, so additions and removals made on
        // different threads do not interleave.
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    @Override
    public final void removeListener(PlayerEventListener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    @Override
    public final View getView() {
        return this.layout;
    }

    @Override
    public final String getName() {
        return "editorbuttons";
    }

    @Override
    public final void refresh() {
        this.buildLayout();
    }

    @Override
    public final void onClick(View view) {
        if (view == this.shareButton) {
            Galvera.showGalveraSharingModal();
        }
    }
}
