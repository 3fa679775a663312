/*
 * Tests ServiceConnectActivity against a local PlatformServer, whose url reaches the app through
 * the kGalveraAPIURLKey system property. Each test starts the page for a result through
 * ActivityLauncher and builds it from the intent the host captured. It then feeds redirects to the
 * page's WebViewClient by hand. The launcher's callback writes the code and the error extra into
 * results. The last test checks that an answer arriving after the page has gone reaches no
 * listener.
 */
package com.galvera.Galvera.view.auth;

import static com.galvera.Galvera.PageDriver.await;
import static com.galvera.Galvera.PageDriver.redirectOf;
import static com.galvera.Galvera.PageDriver.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.galvera.Galvera.view.ActivityLauncher;
import com.galvera.standin.PlatformServer;
import com.ixderex.main.MyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceConnectActivityTest {
    private final PlatformServer server = new PlatformServer();
    private final List<String> results = new ArrayList<>();
    private Activity host;

    @Before
    public void setUp() throws Exception {
        // The property must be set before any page asks for the API url; tearDown stops the server
        // and clears the property after each test.
        System.setProperty("kGalveraAPIURLKey", server.start());
        host = Robolectric.buildActivity(MyActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("kGalveraAPIURLKey");
    }

    /** The connect page started from the host, and its web view once it loads a url. */
    private WebView connect() throws Exception {
        Intent intent = new Intent(host, ServiceConnectActivity.class).putExtra("service", "twitter")
                .putExtra("redirect_uri", "x-galvera://connected");
        // The error extra is absent on success, so a good connect logs "2 null".
        ActivityLauncher.startForResult(intent, (code, data, extras) -> results.add(code + " " + extras.getString("error")));
        Activity page = Robolectric.buildActivity(ServiceConnectActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        WebView web = webView(page);
        // await stops on either outcome: a loaded authorize url, or the page finishing when the
        // request fails and nothing is loaded.
        await(() -> shadowOf(web).getLastLoadedUrl() != null || page.isFinishing());
        return web;
    }

    @Test
    public void connectLoadsTheAuthorizeUrlAndEndsWithResult2() throws Exception {
        WebView web = connect();
        String redirect = redirectOf(shadowOf(web).getLastLoadedUrl()); // the stand-in's authorize page
        assertEquals("x-galvera://connected?success=1&service=twitter", redirect);
        // Returning true means the page itself handles the redirect uri, and it finishes with code
        // 2.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        assertEquals(List.of("2 null"), results);
    }

    @Test
    public void failedConnectOrRequestEndsWithResult1AndTheError() throws Exception {
        WebView web = connect();
        // A redirect with success=0 ends the page with code 1 and the error "success != 0". The
        // second connect then fails at the request with the server's 500.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "x-galvera://connected?success=0"));
        server.setFailing(true);
        connect();
        assertEquals("1 success != 0", results.get(0));
        assertTrue(results.get(1), results.get(1).matches("1 .*500.*server failure.*"));
        assertEquals(2, results.size());
    }

    @Test
    public void answerAfterBackAndDestroyIsDropped() throws Exception {
        synchronized (server) { // the stand-in answers once the page is gone
            ActivityLauncher.startForResult(new Intent(host, ServiceConnectActivity.class).putExtra("service", "twitter")
                    .putExtra("redirect_uri", "x-galvera://connected"), (code, data, extras) -> results.add("" + code));
            ActivityController<ServiceConnectActivity> page = Robolectric.buildActivity(ServiceConnectActivity.class, shadowOf(host).getNextStartedActivity()).setup();
            // Back ends the page with code 0 before the server has answered.
            page.get().pageLayout.toolbar.backClickListener.onClick(null);
            page.destroy();
        }
        // Waits up to 500 × 10 ms = 5 s for the late answer to be queued on the main looper, then
        // runs it; only the 0 from the back button may reach results.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("0"), results);
    }
}
