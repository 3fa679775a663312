package com.galvera.Galvera.imagecache;

import android.graphics.Bitmap;

/**
 * Receives a downloaded image on the main thread; the bitmap is null when its bytes could not be
 * decoded.
 */
public interface DownloadListener
{
    /**
     * Check the bitmap for null before use; the url tells which download finished.
     */
    void onDownloaded(String url, Bitmap bitmap);
}
