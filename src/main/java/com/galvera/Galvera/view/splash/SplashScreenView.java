/*
 * Shows a splash panel whose widgets reflect one of four connection states. The constructor
 * inflates the layout, binds the close, retry, progress and status views, and then shows the
 * loading state; callers move it on with setState. A close click hides Galvera through its static
 * call, while a retry click goes to the listener field, which callers assign directly.
 */
package com.galvera.Galvera.view.splash;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.R;
import com.galvera.Galvera.view.GalveraBaseView;

public final class SplashScreenView extends GalveraBaseView implements View.OnClickListener {
    private Button closeButton = null;
    private ProgressBar progressBar = null;
    private TextView statusText = null;
    private Button retryButton = null;
    /**
     * Starts at 0, which matches no SplashState constant, but the bindViews call in the
     * constructor replaces it with LOADING before any caller can see the view.
     */
    private int state = 0;
    /**
     * While this is null, retry clicks are ignored.
     */
    public SplashListener listener = null;

    public SplashScreenView(Context context) {
        super(context);
        this.bindViews(inflateView(R.layout.galvera_splashscreen));
    }

    private void setStatusText(String text) {
        if (this.statusText != null) {
            this.statusText.setText(text);
        }
    }

    @Override
    public final void bindViews(View container) {
        super.bindViews(container);
        this.closeButton = (Button) this.rootView.findViewById(R.id.splashScreenCloseButton);
        this.progressBar = (ProgressBar) this.rootView.findViewById(R.id.splashScreenProgressBar);
        this.statusText = (TextView) this.rootView.findViewById(R.id.splashScreenStatusText);
        this.retryButton = (Button) this.rootView.findViewById(R.id.splashScreenRetryButton);
        // Both buttons route to this view's onClick, which tells them apart by reference.
        this.closeButton.setOnClickListener(this);
        this.retryButton.setOnClickListener(this);
        // Runs at the end of binding, so the widgets are already in the loading layout when the
        // constructor returns.
        setState(SplashState.LOADING);
    }

    public final void setState(int state) {
        // The value is stored before the switch, so an unknown state is kept even though the
        // default case returns with the views and text untouched.
        this.state = state;
        int resourceId;
        switch (this.state) {
            case SplashState.LOADING:
                this.progressBar.setVisibility(View.VISIBLE);
                this.closeButton.setVisibility(View.VISIBLE);
                this.statusText.setVisibility(View.VISIBLE);
                this.retryButton.setVisibility(View.INVISIBLE);
                resourceId = R.string.galvera_loading_text;
                break;
            case SplashState.SUCCESS:
                this.progressBar.setVisibility(View.INVISIBLE);
                this.closeButton.setVisibility(View.INVISIBLE);
                this.statusText.setVisibility(View.VISIBLE);
                this.retryButton.setVisibility(View.INVISIBLE);
                resourceId = R.string.galvera_connection_success;
                break;
            case SplashState.FAILED:
            // FAILED and TIMEOUT share one layout, with retry and close shown and progress hidden,
            // and differ only in text. With setState(SplashState.TIMEOUT), value 4, the inner if
            // is false, so its break is skipped and the timeout string is picked.
            case SplashState.TIMEOUT:
                this.progressBar.setVisibility(View.INVISIBLE);
                this.closeButton.setVisibility(View.VISIBLE);
                this.statusText.setVisibility(View.VISIBLE);
                this.retryButton.setVisibility(View.VISIBLE);
                if (this.state == SplashState.FAILED) {
                    resourceId = R.string.galvera_connection_failed;
                    break;
                }
                resourceId = R.string.galvera_connection_timeout;
                break;
            default:
                return;
        }
        setStatusText(getString(resourceId));
    }

    @Override
    public final void onClick(View view) {
        if (view == this.closeButton) {
            Galvera.hideGalvera();
        } else if (view == this.retryButton && this.listener != null) {
            this.listener.onRetry();
        }
    }

    // Int constants standing in for an enum of splash screen states.
    public static final class SplashState {
        public static final int LOADING = 1;
        public static final int SUCCESS = 2;
        public static final int FAILED = 3;
        public static final int TIMEOUT = 4;
        private static final int[] VALUES = new int[]{LOADING, SUCCESS, FAILED, TIMEOUT};

        public static int[] values() {
            // Returns a copy, so callers cannot change the array the class keeps.
            return VALUES.clone();
        }

        protected SplashState() {
        }
    }
}
