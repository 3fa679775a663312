package com.galvera.Galvera.communication.facebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.galvera.Galvera.PageDriver;
import com.galvera.standin.PlatformServer;
import com.ixderex.main.MyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookSupportTest {
    /**
     * Wraps the asynchronous check. The one-element array lets the lambda store the answer, with
     * null meaning there is no answer yet, and await runs the main looper until it arrives.
     */
    private static Boolean checkSdkEnabled() throws InterruptedException {
        Boolean[] answer = {null};
        FacebookSupport.checkSdkEnabled(enabled -> answer[0] = enabled);
        PageDriver.await(() -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void checkSdkEnabledAnswersTheServer_falseOnFailure() throws Exception {
        PlatformServer server = new PlatformServer();
        System.setProperty("kGalveraAPIURLKey", server.start());
        try {
            Robolectric.buildActivity(MyActivity.class).setup();
            server.setFacebookSdkEnabled(true);
            assertEquals(Boolean.TRUE, checkSdkEnabled());
            server.setFacebookSdkEnabled(false);
            assertEquals(Boolean.FALSE, checkSdkEnabled());
            server.setFacebookSdkEnabled(true);
            // The server's setting is still true, but because the request fails, the check answers
            // false.
            server.setFailing(true);
            assertEquals(Boolean.FALSE, checkSdkEnabled());
        } finally {
            System.clearProperty("kGalveraAPIURLKey");
            server.stop();
        }
    }

    @Test
    public void loginAndPermissionsWithoutSdkEndWithTheActivitysError() {
        // The rest of this test relies on the Facebook SDK being absent from the test classpath.
        assertFalse(FacebookSupport.isSdkAvailable());
        Activity host = Robolectric.buildActivity(MyActivity.class).setup().get();
        String[] results = new String[2];
        FacebookSupport.login(new LoginCallback() {
            public void onLoginSuccess(LoginProvider provider, String accessToken, long expiresAt, String scopes) { results[0] = "logged in"; }
            public void onLoginFailure(LoginProvider provider, Exception e) { results[0] = provider + ": " + e.getMessage(); }
        });
        // login starts a FacebookSupport activity from the host; building it runs the login, which
        // finishes at once and reports a failure with provider FACEBOOK.
        assertTrue(Robolectric.buildActivity(FacebookSupport.class, shadowOf(host).getNextStartedActivity()).setup().get().isFinishing());
        assertEquals("FACEBOOK: Could not construct new active session", results[0]);

        FacebookSupport.requestPermissions("token", new String[] {"publish_actions"}, new FacebookSupport.PermissionsCallback() {
            public void onSuccess(List<String> permissions) { results[1] = "granted"; }
            public void onFailure(Exception e) { results[1] = e.getMessage(); }
        });
        // The permission request takes the same path and reports its own error message through
        // onFailure.
        assertTrue(Robolectric.buildActivity(FacebookSupport.class, shadowOf(host).getNextStartedActivity()).setup().get().isFinishing());
        assertEquals("Could not construct permissions request", results[1]);
    }
}
