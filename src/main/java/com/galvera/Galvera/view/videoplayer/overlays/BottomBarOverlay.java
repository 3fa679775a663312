/*
 * Builds the video player's bottom button bar: a RelativeLayout of fixed scaled height that holds
 * the inflated button layout with galvera, comment, like, share and quality buttons. Each click
 * goes through one shared listener factory. It reports user activity to the player, sends a player
 * event when the player is a PlaybackController, and then navigates, runs an auth-gated action or
 * toggles quality. The bar listens to its current video so the like count and like icon follow
 * field changes, and it listens for quality changes to swap the HD icon.
 */
package com.galvera.Galvera.view.videoplayer.overlays;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.auth.Auth;
import com.galvera.Galvera.auth.AuthAction;
import com.galvera.Galvera.appsupport.JsonModel;
import com.galvera.Galvera.appsupport.Video;
import com.galvera.Galvera.appsupport.VideoListener;
import com.galvera.Galvera.communication.EventBridge;
import com.galvera.Galvera.device.DeviceLog;
import com.galvera.Galvera.config.LayoutConfig;
import com.galvera.Galvera.view.Navigator;
import com.galvera.Galvera.view.ViewIds;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.OverlayPanel;
import com.galvera.Galvera.view.videoplayer.PlaybackController;

import java.util.Arrays;
import java.util.List;

public final class BottomBarOverlay extends OverlayPanel implements VideoListener, PlaybackController.OverlayProvider, PlaybackController.QualityListener {
	private RelativeLayout buttonBar;
	private View buttonBarView;
	private View galveraButton;
	private View commentButton;
	public View qualityButton;
	private View likeButton;
	private View shareButton;
	/**
	 * Current video, null until setVideo runs; every click handler reads it and does nothing for
	 * content buttons while it is null.
	 */
	Video video;
	/**
	 * Scaled pixel height used both as the bar's height and as the side of the square that every
	 * button icon is drawn in.
	 */
	private int buttonHeight = 0;

	@Override
	public void setVideo(Video video) {
		// Detaching from the old video first means only the current video's field changes reach
		// onVideoFieldsChanged. The new video must be non-null, since addListener is called on it.
		if(this.video != null) {
			this.video.removeListener(this);
		}

		video.addListener(this);
		this.video = video;

		// Labels and the like icon are filled right away, because field events only report later
		// changes.
		setCommentCount(this.video.commentCount);
		setLikeCount(this.video.likeCount);
		updateLikeIcon(this.video.userLiked);
	}

	/**
	 * One value per button; setButtonAction captures it so a single listener body can branch per
	 * button.
	 */
	private enum BottomBarAction {
		GALVERA_BUTTON_CLICKED,
		LIKE_BUTTON_CLICKED,
		COMMENT_BUTTON_CLICKED,
		SHARE_BUTTON_CLICKED,
		QUALITY_TOGGLE_BUTTON_CLICKED
	}

	public BottomBarOverlay(Context context) {
		super(context);

		// Adds IDLE to the states in which this panel is shown.
		addState(GalveraGenericVideoPlayerView.PlayerState.IDLE);

		buttonHeight = LayoutConfig.scaledDpToPixels(4003);

		buttonBar = new RelativeLayout(context);
		// The generated id lets other overlays that find this bar through getOverlay("bottombar")
		// place themselves relative to it with RelativeLayout rules.
		buttonBar.setId(ViewIds.generateId());
		buttonBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, buttonHeight));

		//Load layout from xml
		buttonBarView   = inflate(R.layout.galvera_video_button_bar);

		//Add xml layout inside the RelativeLayout
		buttonBar.removeAllViews();
		buttonBar.addView(buttonBarView);
		// The inflated layout fills the bar, so its height is buttonHeight.
		buttonBarView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		//Find elements from the xml layout for bottombar to use them
		galveraButton = buttonBar.findViewById(R.id.galveraButtonBarButton);
		// Any lookup may return null when the layout lacks that id; setButtonAction and
		// setButtonIcon skip null views.
		commentButton   = buttonBar.findViewById(R.id.commentButtonBarButton);
		likeButton      = buttonBar.findViewById(R.id.likeButtonBarButton);
		shareButton     = buttonBar.findViewById(R.id.shareButtonBarButton);
		qualityButton   = buttonBar.findViewById(R.id.videoQualityButtonBarButton);


		setButtonAction(galveraButton, BottomBarAction.GALVERA_BUTTON_CLICKED);
		setButtonAction(commentButton, BottomBarAction.COMMENT_BUTTON_CLICKED);
		setButtonAction(likeButton, BottomBarAction.LIKE_BUTTON_CLICKED);
		setButtonAction(shareButton, BottomBarAction.SHARE_BUTTON_CLICKED);
		setButtonAction(qualityButton, BottomBarAction.QUALITY_TOGGLE_BUTTON_CLICKED);

		// The quality button gets no icon here; onPlayerAttached sets it once the player's current
		// quality is known.
		setButtonIcon(galveraButton, R.drawable.galvera_video_icon_galvera);
		setButtonIcon(commentButton, R.drawable.galvera_video_icon_comment);
		setButtonIcon(likeButton, R.drawable.galvera_video_icon_like);
		setButtonIcon(shareButton, R.drawable.galvera_video_icon_share_small);

		if(video != null) {
			setCommentCount(video.commentCount);
			setLikeCount(video.likeCount);
			updateLikeIcon(video.userLiked);
		}
	}

	private void setButtonIcon(View button, int resourceImage) {
		if(button != null) {
			// setBounds is required because setCompoundDrawables draws with the drawable's own
			// bounds; the icon becomes a buttonHeight by buttonHeight square left of the text.
			Drawable icon = button.getContext().getResources().getDrawable(resourceImage);
			icon.setBounds(0, 0, buttonHeight, buttonHeight);
			// Views that are neither a Button nor an ImageButton keep their current image.
			if(button instanceof Button) {
				((Button)button).setCompoundDrawables(icon, null, null, null);
			} else if(button instanceof ImageButton) {
				ImageButton imageButton = (ImageButton)button;
				imageButton.setImageDrawable(icon);
				imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
		}
	}

	/**
	 * Each button gets its own anonymous listener holding its action; a null button gets no
	 * listener.
	 */
	private void setButtonAction(View button, final BottomBarAction action) {
		if(button != null) {
			button.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Every click reports user activity first, even when the action then does
					// nothing because video is null.
					player.onUserAction();

					switch (action) {
						case GALVERA_BUTTON_CLICKED: {
							if(video != null) {
								if(player instanceof PlaybackController) {
									EventBridge.sendEvent(player, "playerGalvera", null);
								}

								// Opens the video's page, for example id 42 gives "/videos/42", in
								// mode OLD_OR_NEW_ACTIVITY, with a GalveraAction bound to this
								// overlay.
								Navigator.open("/videos/" + video.id, Navigator.OpenMode.OLD_OR_NEW_ACTIVITY, new GalveraAction(BottomBarOverlay.this));
							}
							break;
						}

						case LIKE_BUTTON_CLICKED: {
							if(video != null) {
								AuthAction likeAction;

								// The branch follows the cached userLiked flag: false sends
								// playerLike and builds LikeAddAction, true sends playerUnlike and
								// builds LikeRemoveAction. The icon itself is redrawn by
								// onVideoFieldsChanged when user_liked is reported.
								if(!video.userLiked) {
									if(player instanceof PlaybackController) {
										EventBridge.sendEvent(player, "playerLike", null);
									}

									likeAction = new LikeAddAction(BottomBarOverlay.this);
								} else {
									if(player instanceof PlaybackController) {
										EventBridge.sendEvent(player, "playerUnlike", null);
									}

									likeAction = new LikeRemoveAction(BottomBarOverlay.this);
								}

								Auth.execute(likeAction);
							}
							break;
						}

						case COMMENT_BUTTON_CLICKED:
							if(video != null) {
								if(player instanceof PlaybackController) {
									EventBridge.sendEvent(player, "playerComment", null);
								}

								Navigator.open("/videos/" + video.id, Navigator.OpenMode.OLD_OR_NEW_ACTIVITY, new CommentAction(BottomBarOverlay.this));
							}
							break;

						case SHARE_BUTTON_CLICKED:
							if(video != null) {
								if(player instanceof PlaybackController) {
									EventBridge.sendEvent(player, "playerShare", null);
								}

								Auth.execute(new ShareAction(BottomBarOverlay.this));
							}
							break;

						// HD becomes SD, and any other quality becomes HD; the button icon is
						// updated in onQualityChanged, not here.
						case QUALITY_TOGGLE_BUTTON_CLICKED:{
							((PlaybackController) player).setQuality(((PlaybackController) player).getQuality() == PlaybackController.QUALITY_HD ? PlaybackController.QUALITY_SD : PlaybackController.QUALITY_HD);
							break;
						}
						// Every BottomBarAction value has its own case, so this branch is reached
						// only if a value is added without one.
						default:
							DeviceLog.logInfo("Unhandled BottomBar action " + action.name());
							break;
					}
				}
			});
		}
	}

	private void updateLikeIcon(boolean userLiked) {
		setButtonIcon(likeButton, userLiked ? R.drawable.galvera_video_icon_like_active : R.drawable.galvera_video_icon_like);
	}

	private void setLikeCount(int likeCount) {
		// ImageButton is not a Button subclass, so counts appear only when the layout uses a text
		// Button.
		if(likeButton instanceof Button) {
			((Button)likeButton).setText(String.valueOf(likeCount));
		}
	}

	private void setCommentCount(int commentCount) {
		if(commentButton instanceof Button) {
			((Button)commentButton).setText(String.valueOf(commentCount));
		}
	}

	@Override
	public View getView() {
		return buttonBar;
	}

	@Override
	public String getName() {
		// Other overlays pass this name to getOverlay to find this bar.
		return "bottombar";
	}

	@Override
	public void onVideoFieldsChanged(JsonModel model, String[] fields) {
		// fields lists the names of changed fields. The identity check ignores events from other
		// video objects, and only likes_count and user_liked are handled, so the comment count
		// changes only through setVideo.
		if(model == video && buttonBar != null) {
			List fieldList = Arrays.asList(fields);
			if(fieldList.indexOf("likes_count") != -1) {
				setLikeCount(video.likeCount);
			}

			if(fieldList.indexOf("user_liked") != -1) {
				DeviceLog.logInfo(String.format("Video user_liked %b", video.userLiked));
				updateLikeIcon(video.userLiked);
			}

		}
	}

	@Override
	public void onQualityChanged(Video.Quality quality) {
		// Any quality other than QUALITY_HD shows the off icon.
		setButtonIcon(qualityButton, quality == PlaybackController.QUALITY_HD ? R.drawable.galvera_video_icon_hd_on : R.drawable.galvera_video_icon_hd_off);
	}

	@Override
	public void onPlayerReset(GalveraGenericVideoPlayerView player) {
	}

	@Override
	public void onPlayerAttached(GalveraGenericVideoPlayerView player) {
		// The attached player must be a PlaybackController for this cast. The icon shows the
		// quality at attach time, and later changes arrive through onQualityChanged.
		setButtonIcon(qualityButton, ((PlaybackController)player).getQuality() == PlaybackController.QUALITY_HD ? R.drawable.galvera_video_icon_hd_on : R.drawable.galvera_video_icon_hd_off);
		super.onPlayerAttached(player);
	}
}
