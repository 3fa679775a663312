package com.galvera.Galvera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view of the SDK's layouts for images that BitmapDownloader downloads; the download's
 * listener sets the bitmap.
 */
public class GalveraImageView extends ImageView {

    /**
     * The (Context, AttributeSet) constructor lets layouts inflate this view from XML.
     */
    public GalveraImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
