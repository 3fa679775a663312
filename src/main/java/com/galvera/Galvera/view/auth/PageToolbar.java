package com.galvera.Galvera.view.auth;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.appsupport.ToolbarConfig;

/**
 * A page's toolbar: back button, title and close button, with a divider below. Clicks go to the
 * listeners set in backClickListener and closeClickListener.
 */
public final class PageToolbar implements View.OnClickListener {

  public View.OnClickListener backClickListener = null;
  public View.OnClickListener closeClickListener = null;

  private final View bar;
  private final View divider;
  private final Button backButton;
  private final TextView titleText;
  private final Button closeButton;

  /**
   * The root must hold all five ids; a missing button makes setOnClickListener fail.
   */
  PageToolbar(View root) {
    bar = root.findViewById(R.id.galveraPageToolbar);
    divider = root.findViewById(R.id.galveraPageDivider);
    backButton = (Button) root.findViewById(R.id.galveraPageBackButton);
    titleText = (TextView) root.findViewById(R.id.galveraPageTitle);
    closeButton = (Button) root.findViewById(R.id.galveraPageCloseButton);
    backButton.setOnClickListener(this);
    closeButton.setOnClickListener(this);
  }

  /**
   * Shows the toolbar when showHeader is set, the divider when showDivider is set too, the back
   * button when showBackButton is set and the close button when there is a closeAction.
   */
  public void setConfig(ToolbarConfig config) {
    titleText.setText(config.title);
    // INVISIBLE, unlike GONE, keeps the button's room in the bar.
    backButton.setVisibility(config.showBackButton ? View.VISIBLE : View.INVISIBLE);
    closeButton.setText(config.closeText);
    closeButton.setVisibility(config.closeAction != null ? View.VISIBLE : View.INVISIBLE);
    bar.setVisibility(config.showHeader ? View.VISIBLE : View.GONE);
    // The divider needs both flags; a hidden header always hides it.
    divider.setVisibility(config.showHeader && config.showDivider ? View.VISIBLE : View.GONE);
  }

  public void show() {
    // Shows only the bar; the divider and buttons keep what setConfig last set.
    bar.setVisibility(View.VISIBLE);
  }

  @Override
  public void onClick(View view) {
    // Any view but backButton counts as the close button.
    View.OnClickListener listener = view == backButton ? backClickListener : closeClickListener;
    if (listener != null) {
      // With no listener set, the click is ignored.
      listener.onClick(view);
    }
  }
}
