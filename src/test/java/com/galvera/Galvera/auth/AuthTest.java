package com.galvera.Galvera.auth;

import static com.galvera.Galvera.PageDriver.await;
import static com.galvera.Galvera.PageDriver.redirectOf;
import static com.galvera.Galvera.PageDriver.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.config.AuthConfig;
import com.galvera.Galvera.config.LayoutConfig;
import com.galvera.Galvera.view.GalveraBaseActivity;
import com.galvera.Galvera.view.auth.OAuthActivity;
import com.galvera.standin.PlatformServer;
import com.ixderex.main.MyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    /**
     * The page watches for this URI; it never has to resolve, because the web view's client
     * intercepts it.
     */
    private static final String REDIRECT = "https://game.example/signed-in";
    private final PlatformServer server = new PlatformServer();
    private Activity host;
    /**
     * Counts runs of the action given to Auth.execute, which tells whether a sign-in let the
     * action through.
     */
    private int runs;

    @Before
    public void setUp() throws Exception {
        String base = server.start();
        System.setProperty("kGalveraAuthURLKey", base + "newconnect");
        System.setProperty("kGalveraAccessTokenURLKey", base + "apiv2/auth/oauth/access_token");
        AuthConfig.clientId = "client-7";
        AuthConfig.clientSecret = "secret-7";
        AuthConfig.redirectUri = REDIRECT;
        host = Robolectric.buildActivity(MyActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty("kGalveraAuthURLKey");
        System.clearProperty("kGalveraAccessTokenURLKey");
        AuthConfig.clientId = AuthConfig.clientSecret = AuthConfig.redirectUri = null;
        // credentials is a private static field of Auth, so it is reached by reflection, and null
        // is passed as the target of the set.
        Field credentials = Auth.class.getDeclaredField("credentials");
        credentials.setAccessible(true);
        credentials.set(null, null); // signed out again
    }

    /** Auth.execute while signed out: the login page it opens. */
    private OAuthActivity executeSignedOut() {
        Auth.execute(() -> runs++);
        // While signed out, Auth.execute starts the login page from the host instead of running
        // the action.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(OAuthActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(OAuthActivity.class, intent).setup().get();
    }

    @Test
    public void signInExchangesTheCodeKeepsTheTokenAndRunsTheAction() throws Exception {
        OAuthActivity page = executeSignedOut();
        WebView web = webView(page);
        // Robolectric's WebView loads nothing, so the last loaded URL is how the test reads the
        // login address.
        String authUrl = shadowOf(web).getLastLoadedUrl();
        assertTrue(authUrl, authUrl.contains("client_id=client-7"));
        for (String key : new String[]{"kGalveraTosURLKey", "kGalveraPrivacyPolicyURLKey"}) {
            String link = LayoutConfig.getConfigValue(key);
            // The terms and privacy links are kept out of the login web view and open as a
            // GalveraBaseActivity, with the link in its "url" extra.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
            Intent opened = shadowOf(host).getNextStartedActivity();
            assertEquals(GalveraBaseActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(link, opened.getStringExtra("url"));
        }
        String redirect = redirectOf(authUrl); // the stand-in's login page answers with a code
        assertTrue(redirect, redirect.startsWith(REDIRECT + "?code="));
        // Intercepting the redirect hands the code to Auth; the exchange completes later, so await
        // runs the main looper until the action has run once.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        await(() -> runs == 1);
        assertTrue(page.isFinishing());
        // The token in the page's result intent is the one Auth now holds.
        assertEquals(shadowOf(page).getResultIntent().getStringExtra("access_token"), Auth.getCredentials().accessToken);

        // Now signed in, execute runs the action at once: runs goes from 1 to 2, and no new page
        // starts.
        Auth.execute(() -> runs++);
        assertEquals(2, runs);
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void noCodeRefusedCodeCloseOrBackEndTheLoginWithoutTheAction() throws Exception {
        List<String> ends = new ArrayList<>();
        for (String end : new String[]{"?error=access_denied", "?code=unknown", "close", "back"}) {
            OAuthActivity page = executeSignedOut();
            WebView web = webView(page);
            if (end.equals("close")) {
                page.findViewById(R.id.galveraPageCloseButton).performClick();
            } else if (end.equals("back")) {
                assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, null));
                // The back key waits for the web view's JavaScript answer, given here as a JSON
                // string, before the page closes.
                shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"true\""); // no page history
            } else {
                assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, REDIRECT + end));
            }
            await(page::isFinishing);
            Intent result = shadowOf(page).getResultIntent();
            // Each end is recorded as the result code, then the result's "error" extra, or null
            // when there is no result intent.
            ends.add(shadowOf(page).getResultCode() + " " + (result == null ? null : result.getStringExtra("error")));
        }
        // Redirect ends give code 1 (Activity.RESULT_FIRST_USER) with an error; close and back
        // give 0 (RESULT_CANCELED) and no error.
        assertEquals("1 no code returned", ends.get(0));
        // The refused code's error comes from the token exchange and contains invalid_grant.
        assertTrue(ends.get(1), ends.get(1).matches("1 .*invalid_grant.*"));
        assertEquals(List.of("0 null", "0 null"), ends.subList(2, 4));
        assertEquals(0, runs);
        // No failing end leaves credentials behind.
        assertFalse(Auth.isLoggedIn());
    }
}
