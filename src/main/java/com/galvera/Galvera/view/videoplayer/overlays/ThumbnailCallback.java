package com.galvera.Galvera.view.videoplayer.overlays;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewParent;

import com.galvera.Galvera.imagecache.DownloadListener;
import com.galvera.Galvera.view.GalveraImageView;

/**
 * Shows a downloaded thumbnail of a suggested video on the end screen. A thumbnail of a list that
 * a later video replaced is no longer in the end screen's view, and is dropped.
 */
public class ThumbnailCallback implements DownloadListener {
	private final EndScreenOverlay overlay;
	private final GalveraImageView imageView;

	public ThumbnailCallback(EndScreenOverlay overlay, GalveraImageView imageView) {
		this.overlay = overlay;
		this.imageView = imageView;
	}

	@Override
	public void onDownloaded(String url, Bitmap bitmap) {
		// Checked when the download ends, because the view may have left the end screen while the
		// image loaded.
		if (isInside(imageView, overlay.getView())) {
			imageView.setImageBitmap(bitmap);
		}
	}

	private static boolean isInside(View view, View root) {
		// Starts at the view's parent, so a view with no parent, or one that is the root itself,
		// counts as outside.
		for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
			if (parent == root) {
				return true;
			}
		}
		return false;
	}
}
