/*
 * Runs an OAuth authorization-code sign-in inside a web view. onCreate builds the authorize URL
 * from the intent's client_id and redirect_uri, sets up a label toolbar, binds a JsBridge under
 * the name "auth" and loads the page. The WebViewClient watches each navigation: a URL that begins
 * with redirect_uri yields the code, which is posted with the client credentials to the
 * access-token URL and handed to AccessTokenCallback. Privacy policy and terms URLs open in a new
 * activity. Bridge and web view callbacks update the shared toolbarConfig from page titles and
 * config changes, or close the activity, and onDestroy unbinds the bridge and clears pageLayout.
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
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.galvera.Galvera.R;
import com.galvera.Galvera.appsupport.ToolbarConfig;
import com.galvera.Galvera.communication.ActivityResultListener;
import android.webkit.WebViewClient;
import com.galvera.Galvera.communication.GalveraWebViewInputExtensions;
import com.galvera.Galvera.communication.JsBridge;
import com.galvera.Galvera.communication.JsResultCallback;
import com.galvera.Galvera.communication.WebViewListener;
import com.galvera.Galvera.communication.settings.ConfigStore;
import com.galvera.Galvera.communication.api.ApiClient;
import com.galvera.Galvera.communication.requests.RequestInterceptor;
import com.galvera.Galvera.communication.upload.ToolbarRegistry;
import com.galvera.Galvera.device.DeviceInfo;
import com.galvera.Galvera.config.LayoutConfig;
import com.galvera.Galvera.view.BaseActivity;
import com.galvera.Galvera.view.GalveraWebView;
import com.galvera.Galvera.view.Navigator;
import com.galvera.Galvera.view.ViewIds;
import com.galvera.Galvera.view.WebViewUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Acts as both the JsBridge listener and the web view listener, so page scripts can retitle the
 * toolbar, change its settings or close the screen.
 */
public class OAuthActivity extends BaseActivity implements JsBridge.JsBridgeListener, WebViewListener {

  private RelativeLayout rootLayout = null;
  /**
   * Holds the toolbar, web view and root view; built once in onCreate and set to null in
   * onDestroy.
   */
  private PageLayout pageLayout = null;

  /**
   * The one toolbar config that onTitle and onConfigChanged change in place and then apply to the
   * toolbar again.
   */
  private ToolbarConfig toolbarConfig = null;
  private JsBridge jsBridge = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Both branches remove the title bar; requestWindowFeature has to run before content is added,
    // which is why this comes before addContentView.
    if(DeviceInfo.isLargeScreen()) {
      setTheme(android.R.style.Theme_NoTitleBar);
    } else {
      requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    rootLayout = new RelativeLayout(this);
    ViewIds.setBackground(rootLayout, new ColorDrawable(Color.TRANSPARENT));
    // Setting any click listener makes the root clickable, so taps on its transparent area are
    // consumed there.
    rootLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // noop
      }
    });
    addContentView(rootLayout, new LayoutParams(LayoutParams.MATCH_PARENT,
      LayoutParams.MATCH_PARENT));

    if (pageLayout == null) {
      Map<String, String> params = new HashMap<String, String>();
      params.put("response_type", "code");
      params.put("client_id", getIntent().getStringExtra("client_id"));
      params.put("redirect_uri", getIntent().getStringExtra("redirect_uri"));
      params.put("epkey", "html");
      final String loadUrl = ApiClient.buildUrl(LayoutConfig.getConfigValue("kGalveraAuthURLKey"), params);

      if(toolbarConfig == null) {
        toolbarConfig = new ToolbarConfig(null);
      }
      // The sign-in toolbar shows a title and a close button but no back button, so leaving goes
      // through the close listener set below.
      toolbarConfig.style = ToolbarConfig.ToolbarStyle.LABEL;
      toolbarConfig.title = getResources().getString(R.string.galvera_app_name);
      toolbarConfig.showHeader = true;
      toolbarConfig.showDivider = true;
      toolbarConfig.showBackButton = false;
      toolbarConfig.closeAction = "close";
      toolbarConfig.closeText = getResources().getString(R.string.galvera_close);

      pageLayout = new PageLayout(this);
      pageLayout.toolbar.setConfig(toolbarConfig);
      pageLayout.toolbar.show();

      // JS
      jsBridge = new JsBridge(pageLayout.webView);
      // The bridge reports to this activity and is bound as "auth", the same name onDestroy
      // unbinds.
      jsBridge.listener = this;
      WebViewUtils.bindJsBridge(pageLayout.webView, jsBridge, "auth");
      // Webview
      pageLayout.webView.setWebViewClient(new WebViewClient() {

        @Override
        final public void onPageFinished(WebView view, String url) {
          WebViewUtils.prepareWebView(view);

          // Devices on API 18 or lower get the date picker script.
          if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            pageLayout.webView.executeJs(GalveraWebViewInputExtensions.DATE_PICKER_JS_SNIPPET);
          }

          // The bridge init script is injected after every page finishes, so each page loaded in
          // the flow can reach the bridge.
          pageLayout.webView.executeJs(jsBridge.initScript);

          // Native text inputs are added only on large screens and only when the "native_inputs"
          // setting equals "on", ignoring case.
          if (DeviceInfo.isLargeScreen() && ConfigStore.get("native_inputs").equalsIgnoreCase("on")) {
            pageLayout.webView.executeJs(GalveraWebViewInputExtensions.textInputJsSnippet(getResources().getString(R.string.galvera_done_text)));
          }

          super.onPageFinished(view, url);
        }

        @Override
        final public void onPageStarted(WebView view, String url, Bitmap favicon) {
          WebViewUtils.prepareWebView(view);

          if (pageLayout != null) {
            // The loading indicator is hidden as soon as any page starts.
            pageLayout.hideLoading();
          }

          super.onPageStarted(view, url, favicon);
        }

        @Override
        final public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
          // Every resource request goes through RequestInterceptor, and its response is returned
          // unchanged to the web view.
          return RequestInterceptor.intercept(url);
        }

        @Override
        final public boolean shouldOverrideUrlLoading(final WebView view, String url) {
          if(url != null) {
            Intent intent = getIntent();
            if (intent != null && intent.hasExtra("redirect_uri") && intent.getStringExtra("redirect_uri") != null && url.indexOf(intent.getStringExtra("redirect_uri")) == 0) {
              Uri uri = null;
              try {
                uri = Uri.parse(url);
              } catch (NullPointerException ex) {
                return false;
              }
              String code = uri.getQueryParameter("code");
              // A redirect without a code finishes the activity with result code 1 and an error
              // text.
              if(code == null) {
                Bundle bundle = new Bundle();
                bundle.putString("error", "no code returned");
                setResultAndFinish(1, bundle);
              } else {
                UrlEncodedFormEntity data = null;
                // The token request is a form-encoded body with client_id, client_secret,
                // grant_type=authorization_code, the same redirect_uri and the received code.
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("client_id", OAuthActivity.this.getIntent().getStringExtra("client_id")));
                params.add(new BasicNameValuePair("client_secret", OAuthActivity.this.getIntent().getStringExtra("client_secret")));
                params.add(new BasicNameValuePair("grant_type", "authorization_code"));
                params.add(new BasicNameValuePair("redirect_uri", OAuthActivity.this.getIntent().getStringExtra("redirect_uri")));
                params.add(new BasicNameValuePair("code", code));
                try {
                  data = new UrlEncodedFormEntity(params);
                } catch (UnsupportedEncodingException e) {
                  e.printStackTrace();
                }
                ApiClient.request(ApiClient.HttpMethod.POST, LayoutConfig.getConfigValue("kGalveraAccessTokenURLKey"), data, new AccessTokenCallback(OAuthActivity.this));
              }
            } else if (url.indexOf(LayoutConfig.getConfigValue("kGalveraPrivacyPolicyURLKey")) == 0 || url.indexOf(LayoutConfig.getConfigValue("kGalveraTosURLKey")) == 0) {
              Navigator.open(url, Navigator.OpenMode.NEW_ACTIVITY, true, false, new ActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, Intent data, Bundle dataBundle) {
                  // noop
                }
              });
            } else {
              // Any other URL returns false, so the web view loads it itself.
              return false;
            }
            return true;
          }
          return false;
        }
      });

      // Back and close share one listener that finishes with RESULT_CANCELED and an empty bundle.
      pageLayout.toolbar.backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          setResultAndFinish(RESULT_CANCELED, new Bundle());
        }
      };
      pageLayout.toolbar.closeClickListener = pageLayout.toolbar.backClickListener;

      pageLayout.webView.setListener(this);
      pageLayout.webView.setMode(GalveraWebView.Mode.AUTH);

      // Removes "U; ", " wv" and " Version/x.y" from the user agent before the first load, e.g.
      // "(Linux; Android 9; X wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/…"
      // becomes "(Linux; Android 9; X) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/…".
      String ua = pageLayout.webView.getSettings().getUserAgentString();
      ua = ua.replace("U; ", "");
      ua = ua.replace(" wv", "");
      ua = ua.replaceAll(" Version/(\\d+[.]\\d+)", "");
      pageLayout.webView.getSettings().setUserAgentString(ua);
      pageLayout.webView.loadUrl(loadUrl);

      pageLayout.root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      rootLayout.addView(pageLayout.root);
      pageLayout.root.bringToFront();

    }
  }

  @Override
  protected void onDestroy () {

    // Unregisters the toolbar and releases the views, then unbinds the "auth" bridge before the
    // web view is destroyed.
    ToolbarRegistry.unregister(pageLayout.toolbar);

    // Release resources
    ViewIds.releaseView(pageLayout.root);
    ViewIds.releaseView(rootLayout);

    if(pageLayout != null && pageLayout.webView != null) {
      WebViewUtils.unbindJsBridge(pageLayout.webView, "auth");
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
        // Asks the page's goBack, or customGoBack when the toolbar config asks for custom back
        // behaviour, and turns the answer into 'true' or 'false'; a function that returns a truthy
        // value or throws gives 'true', and a falsy return gives 'false', which leaves navigation
        // to the page.
        pageLayout.webView.executeJs(String.format("(function () { try { return %s() || false; } catch(e) { return true;} })() ? 'true' : 'false'", (toolbarConfig != null) && toolbarConfig.customBackButtonBehaviour ? "customGoBack" : "goBack"), new JsResultCallback() {
          @Override
          public void onResult (String result) {
            if (result.equalsIgnoreCase("true")) {
              // WebView history calls are posted to the UI thread; with no history left the
              // activity finishes without setting a result.
              OAuthActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  if (pageLayout.webView.canGoBack()) {
                    pageLayout.webView.goBack();
                  } else {
                    OAuthActivity.this.finish();
                  }
                }
              });
            }
          }
        });
      }
      // The back key always counts as handled, so the default back action never runs for this
      // activity.
      handled = true;
    }
    return handled;
  }

  @Override
  public void onTitle(String title) {
    // A page title replaces the toolbar title, and the whole config is applied again.
    if(pageLayout.toolbar != null && toolbarConfig != null) {
      toolbarConfig.title = title;
      if(toolbarConfig != null) {
        synchronized (toolbarConfig) {
          pageLayout.toolbar.setConfig(toolbarConfig);
        }
      }
    }
  }

  @Override
  public void onClose() {
    // Finishes without setting a result here.
    finish();
  }

  @Override
  public void onMessage(String json) {
    // noop
  }

  @Override
  public void onSignal(String signal) {
    // noop
  }

  @Override
  public void onConfigChanged(JSONObject json) {
    // Only title, show_back_button and custom_back_button_behaviour are read; the last one
    // controls which script function the back key calls.
    if(pageLayout.toolbar != null && toolbarConfig != null) {
      try {
        // A key that the change lacks keeps its current value.
        toolbarConfig.title = json.optString("title", toolbarConfig.title);
        toolbarConfig.showBackButton = json.optBoolean("show_back_button", toolbarConfig.showBackButton);
        toolbarConfig.customBackButtonBehaviour = json.optBoolean("custom_back_button_behaviour", toolbarConfig.customBackButtonBehaviour);
      } catch (Exception e) {
        e.printStackTrace();
      }

      if(toolbarConfig != null) {
        synchronized (toolbarConfig) {
          pageLayout.toolbar.setConfig(toolbarConfig);
        }
      }
    }
  }
}
