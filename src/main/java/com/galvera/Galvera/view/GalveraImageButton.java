package com.galvera.Galvera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.galvera.Galvera.imagecache.BitmapDownloader;
import com.galvera.Galvera.imagecache.DownloadListener;

/**
 * Image button whose image is downloaded through BitmapDownloader.
 */
public class GalveraImageButton extends ImageButton implements DownloadListener {
    private String normalStateUrl = null;

    public GalveraImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Downloads the image the button shows; an image of an earlier url that arrives later is
     * dropped.
     */
    public void setNormalStateUrl(String url) {
        // Set before the download starts, so a bitmap handed back during startDownload already
        // matches.
        normalStateUrl = url;
        BitmapDownloader.startDownload(url, null, this);
    }

    @Override
    public void onDownloaded(String url, Bitmap bitmap) {
        // Only the latest url's image is shown; earlier downloads still finish but are dropped
        // here.
        if (url.equals(normalStateUrl)) {
            setImageBitmap(bitmap);
        }
    }
}
