/*
 * Links the user's account to an outside service in a web view. onCreate shows the page with a
 * loading indicator and posts the intent's service and redirect_uri to "/me/connections". On
 * success the returned authorize_url is loaded with a WebClient attached, and a missing URL or a
 * failed request finishes with result code 1 and an error text. WebClient ends the flow when the
 * service loads an x-galvera URL (result 2 on success, 1 otherwise), opens privacy policy and
 * terms pages in a new activity and lets other URLs load. WebClient reads pageLayout and pageReady
 * through its activity reference, and onDestroy sets pageLayout to null.
 */
package com.galvera.Galvera.view.auth;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.communication.GalveraWebViewInputExtensions;
import com.galvera.Galvera.communication.JsResultCallback;
import com.galvera.Galvera.communication.settings.ConfigStore;
import com.galvera.Galvera.communication.api.ApiCallback;
import com.galvera.Galvera.communication.api.ApiClient;
import com.galvera.Galvera.communication.requests.RequestInterceptor;
import com.galvera.Galvera.device.DeviceInfo;
import com.galvera.Galvera.config.LayoutConfig;
import com.galvera.Galvera.view.BaseActivity;
import com.galvera.Galvera.view.GalveraWebView;
import com.galvera.Galvera.view.Navigator;
import com.galvera.Galvera.view.ViewIds;
import com.galvera.Galvera.view.WebViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceConnectActivity extends BaseActivity {

  private RelativeLayout rootLayout = null;
  /**
   * Package-visible so WebClient can reach the web view and loading indicator; null after
   * onDestroy.
   */
  PageLayout pageLayout = null;
  /**
   * While false, WebClient hides the loading indicator each time a page finishes.
   */
  boolean pageReady = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if(DeviceInfo.isLargeScreen()) {
      setTheme(android.R.style.Theme_NoTitleBar);
    } else {
      requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    rootLayout = new RelativeLayout(this);
    ViewIds.setBackground(rootLayout, new ColorDrawable(Color.TRANSPARENT));
    rootLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick (View v) {
        // noop
      }
    });
    addContentView(rootLayout, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    if (pageLayout == null) {
      pageLayout = new PageLayout(this);
      // Back cancels the flow with RESULT_CANCELED and an empty bundle.
      pageLayout.toolbar.backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          setResultAndFinish(RESULT_CANCELED, new Bundle());
        }
      };
      pageLayout.root.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      rootLayout.addView(pageLayout.root);
      pageLayout.root.bringToFront();
    }


    // The request body is a JSON object, e.g. {"service":"x","redirect_uri":"y"}; org.json drops a
    // key whose value is null, so a missing extra leaves that key out.
    JSONObject params = new JSONObject();
    try {
      params.put("service", getIntent().getStringExtra("service"));
      params.put("redirect_uri", getIntent().getStringExtra("redirect_uri"));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // The indicator stays up through the request and is hidden when the first page finishes.
    pageLayout.showLoading();
    ApiClient.request(ApiClient.HttpMethod.POST, "/me/connections", params, new ApiCallback() {
      @Override
      public void onProgress (long progress) {
      }

      @Override
      public void onFailure (Exception exception) {
        exception.printStackTrace();
        // A failed request finishes with result code 1 and the exception's message as the error.
        Bundle data = new Bundle();
        data.putString("error", exception.getMessage());
        setResultAndFinish(1, data);
      }

      @Override
      public void onSuccess (Object response) {
        // An answer that arrives after onDestroy has no page left to load.
        if (pageLayout == null) {
          return;
        }
        JSONObject json = (JSONObject)response;
        if (json.has("authorize_url")) {
          try {
            // WebClient is attached only now, so only pages from the authorize URL onward are
            // watched for the x-galvera ending.
            pageLayout.webView.setWebViewClient(new WebClient(ServiceConnectActivity.this));
            pageLayout.webView.setMode(GalveraWebView.Mode.AUTH);
            pageLayout.webView.loadUrl(json.getString("authorize_url"));
          } catch (JSONException e) {
            e.printStackTrace();
            Bundle data = new Bundle();
            data.putString("error", e.getMessage());
            setResultAndFinish(1, data);
          }
        } else {
          Bundle data = new Bundle();
          data.putString("error", "No authorize_url received");
          setResultAndFinish(1, data);
        }
      }
    });
  }

  /**
   * Static, holding the activity explicitly; every callback reads the web view and loading state
   * through that reference.
   */
  static final class WebClient extends WebViewClient {
    final ServiceConnectActivity activity;

    WebClient(ServiceConnectActivity activity) {
      this.activity = activity;
    }

    @Override
    final public void onPageFinished(WebView view, String url) {
      WebViewUtils.prepareWebView(view);

      // Devices on API 18 or lower get the date picker script.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        this.activity.pageLayout.webView.executeJs(GalveraWebViewInputExtensions.DATE_PICKER_JS_SNIPPET);
      }

      // Native text inputs are added only on large screens with the "native_inputs" setting equal
      // to "on".
      if (DeviceInfo.isLargeScreen() && ConfigStore.get("native_inputs").equalsIgnoreCase("on")) {
        this.activity.pageLayout.webView.executeJs(GalveraWebViewInputExtensions.textInputJsSnippet(this.activity.getResources().getString(R.string.galvera_done_text)));
      }

      if (!activity.pageReady) {
        this.activity.pageLayout.hideLoading();
      }

      super.onPageFinished(view, url);
    }

    @Override
    final public void onPageStarted(WebView view, String url, Bitmap favicon) {
      WebViewUtils.prepareWebView(view);
      // Each page start shows the indicator again, so it covers every page load of the flow.
      activity.pageLayout.showLoading();
      super.onPageStarted(view, url, favicon);
    }

    @Override
    final public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      // Every resource request goes through RequestInterceptor, and its response is returned
      // unchanged.
      return RequestInterceptor.intercept(url);
    }

    @Override
    final public boolean shouldOverrideUrlLoading(final WebView view, String url) {
      if (url != null) {
        Uri uri;
        try {
          uri = Uri.parse(url);
        }
        catch (NullPointerException ex) {
          uri = null;
        }

        // The service ends the flow by loading an x-galvera URL. Only a "success" query value of
        // 1 counts as connected; a missing or different value finishes with result 1.
        if (uri != null && uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("x-galvera")) {
          Bundle data = new Bundle();
          String success = uri.getQueryParameter("success");
          if (success != null && success.equalsIgnoreCase("1")) {
            activity.setResultAndFinish(2, data);
          } else {
            data.putString("error", "success != 0");
            activity.setResultAndFinish(1, data);
          }
        } else if (url.indexOf(LayoutConfig.getConfigValue("kGalveraPrivacyPolicyURLKey")) == 0 || url.indexOf(LayoutConfig.getConfigValue("kGalveraTosURLKey")) == 0) {
          Navigator.open(url, Navigator.OpenMode.NEW_ACTIVITY, true, false, new ActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data, Bundle dataBundle) {
              // noop
            }
          });
        } else {
          // Other URLs return false, so the web view loads them itself.
          return false;
        }
        return true;
      }
      return false;
    }
  }

  @Override
  protected void onDestroy () {
    // Release resources
    ViewIds.releaseView(pageLayout.root);
    ViewIds.releaseView(rootLayout);

    if(pageLayout != null && pageLayout.webView != null) {
      pageLayout.webView.destroy();
    }
    pageLayout = null;
    rootLayout.setOnClickListener(null);
    rootLayout = null;

    super.onDestroy();
  }

  @Override
  public boolean onKeyDown (int keyCode, KeyEvent event) {
    boolean handled = false;
    if(keyCode == KeyEvent.KEYCODE_BACK) {
      // Webview back handling
      if (pageLayout != null && pageLayout.webView != null) {
        // Calls the page's goBack; a truthy return or an error gives 'true', which steps back in
        // web view history or finishes the activity, and the key is always reported as handled.
        pageLayout.webView.executeJs("(function () { try { return goBack() || false; } catch(e) { return true;} })() ? 'true' : 'false'", new JsResultCallback() {
          @Override
          public void onResult (String result) {
            if (result.equalsIgnoreCase("true")) {
              ServiceConnectActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  if (pageLayout.webView.canGoBack()) {
                      pageLayout.webView.goBack();
                  } else {
                      ServiceConnectActivity.this.finish();
                  }
                }
              });
            }
          }
        });
      }
      handled = true;
    }
    return handled;
  }

}
