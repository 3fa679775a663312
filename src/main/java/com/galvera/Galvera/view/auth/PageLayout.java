package com.galvera.Galvera.view.auth;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.upload.ToolbarRegistry;
import com.galvera.Galvera.view.GalveraWebView;

/**
 * A web page's layout: the toolbar (hidden until configured or shown), the web view below it, and
 * a loading indicator over the web view, shown at first.
 */
public final class PageLayout {

  public final RelativeLayout root;
  public final PageToolbar toolbar;
  public final GalveraWebView webView;
  private final ProgressBar loading;

  public PageLayout(Context context) {
    // Inflated without a parent; the caller attaches root.
    root = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.galvera_page, null);
    toolbar = new PageToolbar(root);
    // Added at index 0 of the content frame, so it is drawn below the loading indicator and
    // anything else the layout puts there.
    webView = new GalveraWebView(context);
    ((ViewGroup) root.findViewById(R.id.galveraPageContent)).addView(webView, 0,
      new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    loading = (ProgressBar) root.findViewById(R.id.galveraPageLoading);
    ToolbarRegistry.register(toolbar);
  }

  public void showLoading() {
    loading.setVisibility(View.VISIBLE);
  }

  public void hideLoading() {
    // GONE, not INVISIBLE: the hidden indicator takes no room.
    loading.setVisibility(View.GONE);
  }
}
