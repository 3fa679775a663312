package com.galvera.Galvera.view.videoplayer.overlays;

import android.graphics.Bitmap;

import com.galvera.Galvera.imagecache.DownloadListener;
import com.galvera.Galvera.view.GalveraImageView;

/**
 * Shows the downloaded icon of the video's game on the end screen's install button, while that
 * button is in the end screen's view.
 */
public final class InstallIconCallback implements DownloadListener {
	private final EndScreenOverlay overlay;
	private final GalveraImageView imageView;

	public InstallIconCallback(EndScreenOverlay overlay, GalveraImageView imageView) {
		this.overlay = overlay;
		this.imageView = imageView;
	}

	@Override
	public void onDownloaded(String url, Bitmap bitmap) {
		if (ThumbnailCallback.isInside(imageView, overlay.getView())) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
