/*
 * Tests UploadSession and UploadService against a local PlatformServer: a full upload of three
 * media files, resuming a saved upload from what the server holds, retries after failed or
 * incomplete answers, progress ending after a failed connection, and listeners added after a
 * reset. Each test gets a new current session, whose upload reports the name of every listener
 * call into events. The static helpers newSession, runUploads and write are also used by
 * UploadQueueTest. Uploads do not run by themselves here: runUploads takes each started service
 * intent, calls onHandleIntent directly and idles the main looper, repeating until its condition
 * holds.
 */
package com.galvera.Galvera.communication.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galvera.Galvera.appsupport.StorageUtils;
import com.galvera.Galvera.session.MediaType;
import com.galvera.Galvera.session.Session;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.standin.PlatformServer;
import com.ixderex.main.MyActivity;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private final PlatformServer server = new PlatformServer();
    /**
     * Holds the names of the UploadSessionListener methods called, in call order; tests check the
     * last one.
     */
    private final List<String> events = new ArrayList<>();
    private Session session;

    @Before
    public void startHostAndServer() throws Exception {
        System.setProperty("kGalveraAPIURLKey", server.start());
        Robolectric.buildActivity(MyActivity.class).setup();
        session = newSession();
        // A dynamic proxy implements every listener method at once and records only the method's
        // name. Tests can then check which callbacks came, and in what order, without writing each
        // method.
        session.upload.addListener((UploadSessionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {UploadSessionListener.class}, (proxy, method, args) -> events.add(method.getName())));
    }

    @After
    public void stopServer() {
        System.clearProperty("kGalveraAPIURLKey");
        server.stop();
    }

    /** Each test is a new run with new storage, but the SDK's statics outlive it: its current session is dropped. */
    public static Session newSession() {
        // With current cleared, getCurrent builds a new Session instead of returning one from an
        // earlier test.
        ReflectionHelpers.setStaticField(SessionManager.class, "current", null);
        return SessionManager.getCurrent();
    }

    /** Runs each upload the SDK starts through UploadService and idles the main looper until done. */
    public static void runUploads(BooleanSupplier done) throws InterruptedException {
        // The deadline is 30 s. The condition is checked before each round, so nothing runs if
        // done already holds, and the assert below fails only if done is still false when time
        // runs out.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            // This removes the next intent Robolectric recorded from startService, or returns null
            // when there is none.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null) {
                // The service's work runs synchronously on the test thread, so each started upload
                // finishes or fails before the loop continues.
                Robolectric.buildService(UploadService.class, intent).get().onHandleIntent(intent);
            } else {
                // When no intent is waiting, the test sleeps briefly so that work on other threads
                // can post its next step.
                Thread.sleep(10);
            }
            // This runs whatever the upload posted to the main looper. That can start the next
            // service picked up in the following round.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    public static byte[] write(String path, int size) throws Exception {
        // Each byte is i × 7 cut to 8 bits; for example, i = 37 gives 259, stored as 3. The
        // pattern repeats every 256 bytes, so a misplaced chunk shows up when arrays are compared.
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 7);
        }
        Files.write(Paths.get(path), bytes);
        return bytes;
    }

    @Test
    public void uploadsVideoThumbnailAndMicrophone() throws Exception {
        byte[] screen = write(session.createFilePath(MediaType.SCREEN, 0), 3000);
        byte[] thumb = write(session.createFilePath(MediaType.THUMBNAIL, 0), 200);
        byte[] mic = write(session.createFilePath(MediaType.MICROPHONE, 0), 800);
        session.upload.start();
        // The status changes as soon as start is called, before any service has run.
        assertEquals(Session.Status.UPLOADING, session.status);
        runUploads(() -> session.status == Session.Status.UPLOADED);

        assertArrayEquals(screen, server.file(session.sessionId, "screen.mp4"));
        assertArrayEquals(thumb, server.file(session.sessionId, "thumbnail.jpg"));
        assertArrayEquals(mic, server.file(session.sessionId, "microphone.m4a"));
        assertTrue(events.contains("onItemUploadProgress") && events.contains("onUploadProgress"));
        assertEquals("onUploadCompleted", events.get(events.size() - 1));
        JSONObject report = session.toReport().getJSONObject("data");
        assertEquals("completed", report.getString("upload_status"));
        assertEquals(100, report.getInt("upload_percentage"));
        // The completed bytes are the sum of the three files: 3000 + 200 + 800 = 4000.
        assertEquals(4000, report.getLong("upload_bytes_completed"));
        assertEquals("completed", report.getJSONObject("upload_metadata").getJSONObject("screen").getString("upload_status"));
        // Once the upload completes, persist is cleared both in memory and in the saved data.json.
        assertFalse(session.persist);
        String saved = StorageUtils.readFile(SessionManager.getBaseDirectory() + "/" + session.sessionId + "/data.json", false);
        assertFalse(new JSONObject(saved).getBoolean("persist"));
    }

    @Test
    public void restoredItemProbesAndSendsTheRest() throws Exception {
        byte[] screen = write(session.createFilePath(MediaType.SCREEN, 0), 1000);
        session.upload.start();
        // The loop stops once the session has been created on the server (sessionData set), before
        // any file data is sent.
        runUploads(() -> session.upload.sessionData != null);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // the app stops mid-upload
        // The test sends the first 400 of the 1000 bytes itself, as if they came from the
        // interrupted upload.
        put(session.sessionId, screen, 400); // the part that reached the server

        JSONObject saved = session.upload.toJson();
        UploadSession restored = ToolbarRegistry.getUploadSession(session);
        restored.restore(saved);
        // Saving and restoring must round-trip: the restored session's JSON equals the saved JSON.
        assertEquals(saved.toString(), restored.toJson().toString());
        UploadItem item = restored.items.get(0);
        assertEquals(UploadSession.UploadState.RESUMED, item.state);

        restored.start();
        runUploads(() -> item.state == UploadSession.UploadState.COMPLETED);
        List<PlatformServer.Request> puts = new ArrayList<>();
        for (PlatformServer.Request r : server.requests()) {
            if (r.method.equals("PUT")) {
                puts.add(r);
            }
        }
        // The three PUTs are the test's own 400-byte put, the restored item's empty probe, and the
        // remaining 1000 − 400 = 600 bytes.
        assertEquals(3, puts.size());
        assertEquals(0, puts.get(1).body.length); // the probe, answered 308 with Range bytes=0-399
        assertEquals("bytes 0-999/1000", puts.get(1).header("Content-Range"));
        assertEquals(600, puts.get(2).body.length);
        assertArrayEquals(screen, server.file(session.sessionId, "screen.mp4"));
        assertEquals(1000, item.uploadedBytes);

        UploadSession again = ToolbarRegistry.getUploadSession(session); // its probe finds the file complete
        // Restores from the same saved JSON a second time, after the server already holds the
        // whole file.
        again.restore(saved);
        again.start();
        runUploads(() -> again.items.get(0).state == UploadSession.UploadState.COMPLETED);
    }

    @Test
    public void failingServerRetriesThenFails() throws Exception {
        write(session.createFilePath(MediaType.SCREEN, 0), 300);
        session.upload.start();
        runUploads(() -> session.upload.sessionData != null);
        // From here on the server fails every request. The session has already been created, so
        // only the upload and its retries are affected.
        server.setFailing(true);
        UploadItem item = session.upload.items.get(0);
        // retryCount is read by reflection. Reaching 1 means the first retry has been scheduled.
        runUploads(() -> ReflectionHelpers.<Integer>getField(item, "retryCount") == 1);
        // A retry is under way (after 2 s); none are left after it (the real delays add up to 62 s).
        ReflectionHelpers.setField(item, "retryCount", 5);
        runUploads(() -> item.state == UploadSession.UploadState.FAILED);
        assertEquals(3, server.requests().size()); // the session, the upload, the retry's probe
        assertEquals("onItemUploadFailed", events.get(events.size() - 1));
    }

    @Test
    public void incompleteUploadIsProbedAndRetried() throws Exception {
        write(session.createFilePath(MediaType.SCREEN, 0), 300);
        session.upload.start();
        runUploads(() -> session.upload.sessionData != null);
        // Every PUT is now answered 308, so the file never counts as complete.
        server.setAnswer(308); // the server keeps holding only part of the file
        UploadItem item = session.upload.items.get(0);
        runUploads(() -> ReflectionHelpers.<Integer>getField(item, "retryCount") == 1);
        ReflectionHelpers.setField(item, "retryCount", 5);
        runUploads(() -> item.state == UploadSession.UploadState.FAILED);
        // Here the probe succeeds with 308, so the retry also sends the data, which makes one more
        // request than in the failing-server test.
        assertEquals(4, server.requests().size()); // the session, the upload, the retry's probe and upload
        assertEquals("bytes */300", server.requests().get(2).header("Content-Range"));
    }

    @Test
    public void failedConnectionEndsTheProgress() throws Exception {
        write(session.createFilePath(MediaType.SCREEN, 0), 300);
        session.upload.start();
        runUploads(() -> session.upload.sessionData != null);
        // With the server stopped, the next connection fails instead of getting an error status.
        server.stop(); // the upload's connection fails
        UploadItem item = session.upload.items.get(0);
        runUploads(() -> ReflectionHelpers.<Integer>getField(item, "retryCount") == 1);
        events.clear();
        Thread.sleep(700); // the progress timer ticked every 300 ms
        shadowOf(Looper.getMainLooper()).idle();
        // No callback came after the failure, so the progress timer stopped firing.
        assertEquals("[]", events.toString());
        ReflectionHelpers.setField(item, "retryCount", 5);
        runUploads(() -> item.state == UploadSession.UploadState.FAILED);
    }

    @Test
    public void listenersAddedAfterAResetGetTheItemEvents() throws Exception {
        write(session.createFilePath(MediaType.SCREEN, 0), 300);
        session.upload.start();
        runUploads(() -> session.upload.sessionData != null);
        session.upload.reset(); // as Session.clean does
        // reset drops the session as a listener, so it is added back as Session.clean would do.
        session.upload.addListener(session);
        // The session can reach UPLOADED only if, after the reset, the re-added listener receives
        // the upload's events.
        runUploads(() -> session.status == Session.Status.UPLOADED);
    }

    private void put(String sessionId, byte[] bytes, int count) throws Exception {
        // Sends the first count bytes straight to the server. For count 400 and a 1000-byte array
        // the header is "bytes 0-399/1000".
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "sessions/" + sessionId
                + "/files?identifier=screen.mp4").openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Range", "bytes 0-" + (count - 1) + "/" + bytes.length);
        c.getOutputStream().write(bytes, 0, count);
        // getResponseCode sends the request. 308 means the server holds only part of the file.
        assertEquals(308, c.getResponseCode());
    }
}
