package com.galvera.Galvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

/** Drives the SDK's pages under Robolectric, where a WebView loads nothing, as their web pages would. */
public final class PageDriver {
    /** Runs the main looper until the condition holds, for at most about 10 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of a 10 ms sleep plus a looper idle give the limit of about 10 s; idle runs
        // the main-thread work posted so far.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the last idle, and fails the test if the time ran out.
        assertTrue(done.getAsBoolean());
    }

    /** The web view of a page laid out by PageLayout. */
    public static WebView webView(Activity page) {
        // The web view must be the first child of the content group.
        return (WebView) ((ViewGroup) page.findViewById(R.id.galveraPageContent)).getChildAt(0);
    }

    /** Where the stand-in's page at url redirects the web view to. */
    public static String redirectOf(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 and its Location header stay readable.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }
}
