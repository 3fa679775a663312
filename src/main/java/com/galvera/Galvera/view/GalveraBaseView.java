package com.galvera.Galvera.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Base of the SDK's views built from a layout: it inflates the layout and keeps its root view.
 */
public abstract class GalveraBaseView {

    protected final Context context;

    /**
     * Null until bindViews sets it.
     */
    protected View rootView = null;

    public GalveraBaseView(Context context) {
        this.context = context;
    }

    protected View inflateView(int layoutId) {
        // With a null parent the inflated root comes back unattached, and its layout_ attributes
        // are not applied.
        return LayoutInflater.from(context).inflate(layoutId, null);
    }

    public void bindViews(View container) {
        this.rootView = container;
    }

    public View getView() {
        return rootView;
    }

    protected String getString(int resourceId) {
        return context.getString(resourceId);
    }
}
