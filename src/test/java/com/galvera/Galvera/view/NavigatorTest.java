/*
 * Drives Navigator and GalveraBaseActivity under Robolectric without a real web page. Each test
 * opens a path from the host activity and builds the started page from the captured intent. It
 * then calls the web view's client callbacks by hand to move the splash screen through loading,
 * success, failure and timeout. The listener passed to Navigator.open records the path and result
 * code in results, which each test checks after the page closes. The first test also sends posts
 * through the JsBridge registered as galvera and reopens a path into the page already showing.
 */
package com.galvera.Galvera.view;

import static com.galvera.Galvera.PageDriver.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.JsBridge;
import com.galvera.Galvera.config.LayoutConfig;
import com.ixderex.main.MyActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NavigatorTest {
    /**
     * Each entry is the opened path and the result code, such as "/feed -1"; -1 equals
     * Activity.RESULT_OK.
     */
    private final List<String> results = new ArrayList<>();
    private Activity host;

    @Before
    public void setUp() {
        // The host is fully set up first, because open reads the started intent from the host's
        // shadow.
        host = Robolectric.buildActivity(MyActivity.class).setup().get();
    }

    private Intent open(String path, Navigator.OpenMode mode) {
        Navigator.open(path, mode, (code, data, extras) -> results.add(path + " " + code));
        // Navigator starts the page itself and the intent is only captured here, so the caller
        // must build the activity from it.
        return shadowOf(host).getNextStartedActivity();
    }

    private static String splash(Activity page) {
        TextView status = page.findViewById(R.id.splashScreenStatusText);
        // A status view that is not shown reads as "hidden", so one string comparison checks both
        // the text and the splash's visibility.
        return status.isShown() ? status.getText().toString() : "hidden";
    }

    @Test
    public void openShowsThePageBehindTheSplashAndHandsItsResultToTheListener() {
        Intent intent = open("/feed", Navigator.OpenMode.NEW_ACTIVITY);
        // NEW_ACTIVITY must not carry the reorder-to-front flag; OLD_OR_NEW_ACTIVITY does carry
        // it, as the second open below checks.
        assertEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ActivityController<GalveraBaseActivity> page = Robolectric.buildActivity(GalveraBaseActivity.class, intent).setup();
        WebView web = webView(page.get());
        // The expected url is the configured base web url with the opened path appended.
        String url = LayoutConfig.getConfigValue("kGalveraBaseWebUrlKey") + "/feed";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(page.get().getString(R.string.galvera_loading_text), splash(page.get()));
        // Robolectric loads nothing, so the finished-load callback is called by hand to move the
        // splash on from loading.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(page.get().getString(R.string.galvera_connection_success), splash(page.get()));
        // The success text stays up for a time before the splash hides; one second of main-looper
        // time is enough for it to hide here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("hidden", splash(page.get()));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("window.Galvera"));

        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("galvera"); // the page's script
        bridge.post("message", "{\"score\":3}");
        bridge.post("config", "{\"title\":\"Feed\"}");
        // Bridge posts are handled on the main looper, so it must be idled before the log and the
        // title are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // A "message" post reaches the host as a log line naming the event and carrying its JSON
        // body; a "config" post sets the page title.
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(l -> l.msg.equals("UnitySendMessage Galvera.message({\"score\":3})")));
        assertEquals("Feed", ((TextView) page.get().findViewById(R.id.galveraPageTitle)).getText().toString());

        intent = open("/users/1", Navigator.OpenMode.OLD_OR_NEW_ACTIVITY);
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        // newIntent on the same controller reuses the page and its web view, so the new path shows
        // up as that web view's last url and the splash goes back to loading.
        page.newIntent(intent); // as the system hands it to the open page
        assertEquals(url.replace("/feed", "/users/1"), shadowOf(web).getLastLoadedUrl());
        assertEquals(page.get().getString(R.string.galvera_loading_text), splash(page.get()));
        shadowOf(web).getWebChromeClient().onCloseWindow(web); // window.close()
        assertTrue(page.get().isFinishing());
        // Only the second open's listener received a result, code -1, when window.close finished
        // the page; nothing was recorded for the first open.
        assertEquals(List.of("/users/1 -1"), results);
    }

    @Test
    public void aLoadedPageGetsThisBuildsSettings() throws Exception {
        Activity page = Robolectric.buildActivity(GalveraBaseActivity.class, open("/feed", Navigator.OpenMode.NEW_ACTIVITY)).setup().get();
        WebView web = webView(page);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        String script = shadowOf(web).getLastEvaluatedJavascript();
        // 26 is the length of "window.Galvera.settings = ", so parsing starts at the object
        // literal that follows it.
        JSONObject settings = new JSONObject(script.substring(script.indexOf("window.Galvera.settings = ") + 26));
        assertEquals("android com.ixderex.main", settings.getString("platform") + " " + settings.getString("packageName"));
    }

    @Test
    public void theSplashShowsFailureAndTimeoutRetryReloadsAndCloseClosesThePage() {
        Activity page = Robolectric.buildActivity(GalveraBaseActivity.class, open("/feed", Navigator.OpenMode.NEW_ACTIVITY)).setup().get();
        WebView web = webView(page);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String url = shadowOf(web).getLastLoadedUrl();
        // The proxy answers getUrl with the page's url and every other call with true, so the
        // error reads as one for the main frame of the loaded page.
        WebResourceRequest mainFrame = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : true);
        client.onReceivedError(web, mainFrame, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        // The failure only shows once the load finishes: the error is noted first, and
        // onPageFinished then shows the failed text and the retry button.
        client.onPageFinished(web, url);
        assertEquals(page.getString(R.string.galvera_connection_failed), splash(page));
        assertTrue(page.findViewById(R.id.splashScreenRetryButton).isShown());

        page.findViewById(R.id.splashScreenRetryButton).performClick();
        // Retry reloads the web view exactly once and puts the splash back to loading.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(page.getString(R.string.galvera_loading_text), splash(page));
        // LOAD_TIMEOUT_MS passes with no finished load, so the finish that follows shows the
        // timeout text rather than success.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GalveraBaseActivity.LOAD_TIMEOUT_MS));
        client.onPageFinished(web, url); // the stopped load
        assertEquals(page.getString(R.string.galvera_connection_timeout), splash(page));

        page.findViewById(R.id.splashScreenCloseButton).performClick(); // Galvera.hideGalvera
        assertTrue(page.isFinishing());
        // The close button finishes the page and hands the listener -1, the same code that
        // window.close gave in the first test.
        assertEquals(List.of("/feed -1"), results);
    }
}
