package com.galvera.Galvera.view;

import android.content.Intent;

import com.galvera.Galvera.communication.ActivityHolder;
import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.config.LayoutConfig;

/**
 * Opens web pages in the SDK's page activity, GalveraBaseActivity.
 */
public final class Navigator {

    public enum OpenMode {
        /** Always starts a new page activity. */
        NEW_ACTIVITY,
        /** Loads the page in an open page activity, brought to the front; starts one if none is open. */
        OLD_OR_NEW_ACTIVITY
    }

    /**
     * Opens the page with a header that has no back button.
     */
    public static void open(String url, OpenMode mode, ActivityResultListener listener) {
        open(url, mode, true, false, listener);
    }

    /**
     * A url that starts with "/" is a path of the platform's web app (kGalveraBaseWebUrlKey). The
     * listener gets the page's result when the page closes.
     */
    public static void open(String url, OpenMode mode, boolean showHeader, boolean showBackButton, ActivityResultListener listener) {
        // url must not be null.
        if (url.startsWith("/")) {
            // For example "/shop" becomes the configured base followed by "/shop"; full urls are
            // used as they are.
            url = LayoutConfig.getConfigValue("kGalveraBaseWebUrlKey") + url;
        }
        Intent intent = new Intent(ActivityHolder.getActivity(), GalveraBaseActivity.class);
        intent.putExtra(GalveraBaseActivity.EXTRA_URL, url);
        intent.putExtra(GalveraBaseActivity.EXTRA_SHOW_HEADER, showHeader);
        intent.putExtra(GalveraBaseActivity.EXTRA_SHOW_BACK_BUTTON, showBackButton);
        // NEW_ACTIVITY, and a null mode, add no flag, so each call starts another page activity on
        // top.
        if (mode == OpenMode.OLD_OR_NEW_ACTIVITY) {
            // An open page activity of this task gets the intent in onNewIntent.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        ActivityLauncher.startForResult(intent, listener);
    }
}
