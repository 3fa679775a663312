/*
 * Tests BitmapDownloader.downloadImage against a local PlatformServer. The first download GETs the
 * image and caches it in StorageUtils' images directory. A later download checks the image with
 * HEAD and uses the cached copy. A cached file older than a changed server image is downloaded
 * again. The test also checks that credentials in the URL are offered to the default Authenticator
 * only for their own host.
 */
package com.galvera.Galvera.imagecache;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.galvera.Galvera.PageDriver;
import com.galvera.Galvera.appsupport.StorageUtils;
import com.galvera.standin.PlatformServer;
import com.ixderex.main.MyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.Authenticator;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BitmapDownloaderTest {
    private final PlatformServer server = new PlatformServer();
    private final List<Bitmap> received = new ArrayList<>();
    private String url;
    private File cached;

    @Before
    public void start() throws Exception {
        url = server.start() + "images/thumb.png";
        Robolectric.buildActivity(MyActivity.class).setup();
        cached = new File(StorageUtils.getImagesDir(), "thumb.png");
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Waits through PageDriver.await until the callback adds a bitmap. Then returns the method of
     * every request the server has seen so far, so the result grows with each call.
     */
    private String download() throws InterruptedException {
        int before = received.size();
        BitmapDownloader.downloadImage(url, (u, bitmap) -> received.add(bitmap));
        PageDriver.await(() -> received.size() > before);
        StringBuilder methods = new StringBuilder();
        for (PlatformServer.Request r : server.requests()) {
            methods.append(r.method).append(' ');
        }
        return methods.toString().trim();
    }

    @Test
    public void downloadedImageCached_unmodifiedOneReadFromCache_changedOneDownloadedAgain() throws Exception {
        assertEquals("GET", download());
        // The image the server sends is 8 pixels wide.
        assertEquals(8, received.get(0).getWidth());
        assertTrue(cached.length() > 0);
        // The second call adds only a HEAD: the unchanged image is decoded from the cache.
        assertEquals("GET HEAD", download());
        assertEquals(8, received.get(1).getWidth());

        // The cached copy is backdated one hour (3600 × 1000 ms), so the image put next counts as
        // newer.
        cached.setLastModified(System.currentTimeMillis() - 3600 * 1000);
        byte[] changed = {1, 2, 3};
        server.putImage("thumb.png", changed);
        // This call adds a HEAD and then a GET, because the server's copy changed.
        assertEquals("GET HEAD HEAD GET", download());
        assertArrayEquals(changed, StorageUtils.readBytes(cached.getPath()));
    }

    @Test
    public void urlCredentialsOfferedOnlyToTheirHost() throws Exception {
        url = url.replace("http://", "http://user:pw@");
        download();
        int port = new URL(url).getPort();
        assertEquals("user", Authenticator.requestPasswordAuthentication("127.0.0.1", null, port, "http", "", "basic").getUserName());
        assertNull(Authenticator.requestPasswordAuthentication("other.example", null, 80, "http", "", "basic"));
        // The default Authenticator is JVM-wide, so it is cleared before other tests run.
        Authenticator.setDefault(null);
    }
}
