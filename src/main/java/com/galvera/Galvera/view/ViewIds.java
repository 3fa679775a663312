package com.galvera.Galvera.view;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * View helpers: generated ids, backgrounds, and releasing a view tree that is no longer shown.
 */
public final class ViewIds {

    public static int generateId() {
        // Generated ids do not clash with the ids of the app's resources.
        return View.generateViewId();
    }

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    /**
     * Detaches the drawables of the tree from its views and empties its view groups. Web views
     * keep their own children; their owner destroys them.
     */
    public static void releaseView(View view) {
        if (view.getBackground() != null) {
            // A drawable shared with other views no longer calls back into this view.
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                releaseView(group.getChildAt(i));
            }
            // Children are released first, while they can still be reached by index.
            group.removeAllViews();
        }
    }
}
