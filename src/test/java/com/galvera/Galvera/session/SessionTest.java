/*
 * Tests Session and SessionManager: recording through Encoder and handing the stopped session to
 * UploadQueue, cleaning sessions left by earlier runs, file names and limits, merging and trimming
 * requested media, saving, restoring and cleaning data.json, the report, and opening the share
 * page. setUp launches MyActivity and starts PlatformServer. It points both URL properties at the
 * server and clears the static current session and UploadQueue state. Events writes each callback
 * into a CopyOnWriteArrayList, so callbacks on other threads can add to it while the test reads
 * it. await polls it while idling the main looper.
 */
package com.galvera.Galvera.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.coremedia.iso.IsoFile;
import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.R;
import com.galvera.Galvera.appsupport.StorageUtils;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.communication.UploadQueue;
import com.galvera.Galvera.encoding.Encoder;
import com.galvera.Galvera.view.GalveraBaseActivity;
import com.galvera.standin.PlatformServer;
import com.ixderex.main.MyActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final PlatformServer server = new PlatformServer();
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private Activity host;

    /** Records what reaches a session's or a file request's listener, as "event" or "event:path". */
    private final class Events implements SessionListener, FileCallbackListener {
        public void onRecordingStarted(Session s) { events.add("started"); }
        public void onRecordingStopped(Session s) { events.add("stopped"); }
        public void onUpdate(Session s) { events.add("update"); }
        public void onClose(Session s) { events.add("close"); }
        public void onClean(Session s) { events.add("clean"); }
        public void onFileReady(MediaType type, String path) { events.add("ready:" + path); }
        public void onFileFailed(MediaType type, Exception error) { events.add("failed:" + type); }
    }

    @Before
    public void setUp() throws Exception {
        host = Robolectric.buildActivity(MyActivity.class).setup().get();
        String url = server.start();
        System.setProperty("kGalveraAPIURLKey", url);
        // The base web URL is the server URL without its trailing slash.
        System.setProperty("kGalveraBaseWebUrlKey", url.replaceAll("/$", ""));
        // SessionManager and UploadQueue keep their state for the process (and so across tests): start without it.
        ReflectionHelpers.setStaticField(SessionManager.class, "current", null);
        ReflectionHelpers.setStaticField(UploadQueue.class, "active", null);
        ReflectionHelpers.<List<?>>getStaticField(UploadQueue.class, "queue").clear();
    }

    @After
    public void tearDown() {
        // Puts back the recording limit that requestedFilesAreHandedOverMergedOrCut sets to 2.
        GalveraNativeBridge.setInt("maxRecordingSecondsLength", 0);
        System.clearProperty("kGalveraAPIURLKey");
        System.clearProperty("kGalveraBaseWebUrlKey");
        server.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Waits up to 1000 × 10 ms = 10 s, idling the main looper each round so that posted
        // callbacks run.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static double seconds(String path) throws Exception {
        IsoFile file = new IsoFile(path);
        try {
            // The duration comes from the movie header, in timescale units per second: a duration
            // of 3 × timescale means 3.0 s.
            return (double) file.getMovieBox().getMovieHeaderBox().getDuration() / file.getMovieBox().getMovieHeaderBox().getTimescale();
        } finally {
            // The file is closed even when reading the header throws.
            file.close();
        }
    }

    @Test
    public void recordsThroughTheEncoderAndHandsTheScreenToTheUploadQueue() throws Exception {
        final Session session = SessionManager.getCurrent();
        session.addListener(new Events());
        Encoder encoder = Encoder.start(); // a session that has not recorded yet takes the recording
        assertEquals(encoder, session.encoder);
        // started comes first, then update, once the encoder's worker has begun recording.
        await(() -> events.contains("update"));
        assertEquals(Session.Status.RECORDING, session.status);
        assertEquals("[started, update]", events.toString());
        // The RECORDING status is already saved in the session's data.json.
        assertEquals("RECORDING", new JSONObject(StorageUtils.readFile(session.getDirectory() + "/data.json", false)).getString("status"));

        // One second of video is written to the encoder's output file, so the stop has a real file
        // to hand over.
        TestMedia.video(new File(encoder.output), 1);
        server.setFailing(true); // the queue's upload then ends at once, freeing the queue
        session.stopRecording();
        // stopRecording returns while the encoder's worker is still STOPPING; the stop is reported
        // later.
        assertEquals(Encoder.State.STOPPING, encoder.worker.state);
        // The upload fails at once, so after the stop the session ends in ERROR.
        await(() -> events.contains("stopped") && session.status == Session.Status.ERROR);
        assertNull(session.encoder);
        // The first request the server received, creating the session, contains the session id.
        assertTrue(server.requests().get(0).bodyText().contains(session.sessionId));

        Session idle = new Session();
        idle.stopRecording();
        // A session that never recorded stays OPEN and only logs the refusal.
        assertEquals(Session.Status.OPEN, idle.status);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("Can't stop recording while session status is open")));
    }

    @Test
    public void sessionsOfAnEarlierRunAreCleanedOnFirstUseAndACleanedOneIsDropped() {
        Session earlier = new Session(); // its data.json written
        ReflectionHelpers.setStaticField(SessionManager.class, "cleanedEarlierRuns", false); // a new run
        Session current = SessionManager.getCurrent();
        // The first getCurrent of a new run removes the directory of the earlier session and
        // writes data.json for the new one.
        assertFalse(new File(earlier.getDirectory()).exists());
        assertTrue(new File(current.getDirectory() + "/data.json").exists());
        current.clean();
        // A cleaned current session is dropped, so the next getCurrent gives a new one.
        assertNotSame(current, SessionManager.getCurrent());
    }

    @Test
    public void namesLimitsAndRemovesFiles() {
        Session session = new Session();
        String dir = session.getDirectory();
        assertNull(session.getBestVideo());
        // No file exists yet, so the first path is screen-0. The file is written only on the next
        // line.
        assertEquals(dir + "/screen-0.mp4", session.createFilePath(MediaType.SCREEN, 1));
        StorageUtils.writeFile(dir + "/screen-0.mp4", "x");
        // screen-0 now exists, so the next name is screen-1.
        assertEquals(dir + "/screen-1.mp4", session.createFilePath(MediaType.SCREEN, 1));
        assertEquals(MediaType.SCREEN, session.getBestVideo());
        // The limit counts the files there were before the new one: the third drops the oldest.
        assertEquals(dir + "/screen-2.mp4", session.createFilePath(MediaType.SCREEN, 1));
        assertEquals("[" + dir + "/screen-1.mp4, " + dir + "/screen-2.mp4]", session.getFiles(MediaType.SCREEN).toString());
        assertFalse(new File(dir + "/screen-0.mp4").exists());

        StorageUtils.writeFile(dir + "/screen-2.mp4", "x");
        session.removeFile(MediaType.SCREEN, dir + "/screen-2.mp4");
        assertFalse(new File(dir + "/screen-2.mp4").exists());
        // Only screen-1 is left, so screen-2 is the next name again.
        assertEquals(dir + "/screen-2.mp4", session.createFilePath(MediaType.SCREEN, 0));
        session.clearFiles(MediaType.SCREEN);
        assertEquals(0, session.getFiles(MediaType.SCREEN).size());
        // After clearFiles the numbering starts again at screen-0.
        assertEquals(dir + "/screen-0.mp4", session.createFilePath(MediaType.SCREEN, 0));

        assertEquals(dir + "/screen-trimmed-0.mp4", session.createFilePath(MediaType.SCREEN_TRIMMED, 0));
        // Once there is a trimmed screen file, getBestVideo picks it over the untrimmed screen.
        assertEquals(MediaType.SCREEN_TRIMMED, session.getBestVideo());
    }

    @Test
    public void requestedFilesAreHandedOverMergedOrCut() throws Exception {
        Session session = new Session();
        Events listener = new Events();
        String camera = TestMedia.video(new File(session.createFilePath(MediaType.CAMERA, 0)), 1).getPath();
        session.requestFile(MediaType.CAMERA, listener);
        // A single part is reported before requestFile returns, as the assert without await shows.
        assertEquals("[ready:" + camera + "]", events.toString());

        // Two parts are merged into one file that replaces them; a request made while merging gets it too.
        events.clear();
        TestMedia.video(new File(session.createFilePath(MediaType.SCREEN, 0)), 1);
        TestMedia.video(new File(session.createFilePath(MediaType.SCREEN, 0)), 2);
        session.requestFile(MediaType.SCREEN, listener);
        session.requestFile(MediaType.SCREEN, listener);
        await(() -> events.size() == 2);
        String screen = session.getDirectory() + "/screen-0.mp4";
        assertEquals("[ready:" + screen + ", ready:" + screen + "]", events.toString());
        assertEquals("[" + screen + "]", session.getFiles(MediaType.SCREEN).toString());
        // The 1 s and 2 s parts merge into one 3.0 s file.
        assertEquals(3.0, seconds(screen), 0.001);

        // With a limit of 2 s the 3 s screen keeps its last 2 s, and the 4 s microphone file as much.
        events.clear();
        GalveraNativeBridge.setInt("maxRecordingSecondsLength", 2);
        String mic = TestMedia.audio(new File(session.createFilePath(MediaType.MICROPHONE, 0)), 4).getPath();
        session.requestFile(MediaType.SCREEN, listener);
        await(() -> events.size() == 1);
        session.requestFile(MediaType.MICROPHONE, listener);
        await(() -> events.size() == 2);
        assertEquals("[ready:" + screen + ", ready:" + mic + "]", events.toString());
        assertEquals(2.0, seconds(screen), 0.001);
        assertEquals(2.0, seconds(mic), 0.001);
        // No temporary trim files are left after trimming.
        assertEquals(0, session.getFiles(MediaType.SCREEN_TRIM_TMP).size());

        events.clear();
        session.createFilePath(MediaType.CAMERA, 0); // a part the encoder never wrote
        session.requestFile(MediaType.CAMERA, listener);
        await(() -> events.size() == 1);
        assertEquals("[failed:CAMERA]", events.toString());
        // A failed merge leaves no merged file behind.
        assertFalse(new File(session.getDirectory() + "/" + MediaType.CAMERA.getMergedFileName()).exists());

        events.clear();
        session.requestFile(MediaType.THUMBNAIL, listener); // none recorded
        // With no file of that type, the failure is reported at once.
        assertEquals("[failed:THUMBNAIL]", events.toString());
    }

    @Test
    public void persistsRestoresAndCleans() throws Exception {
        Session session = new Session();
        session.clientMetadata.put("level", 3);
        session.createFilePath(MediaType.SCREEN, 0);
        session.save();
        JSONObject data = new JSONObject(StorageUtils.readFile(session.getDirectory() + "/data.json", false));
        assertEquals(session.sessionId, data.getString("id"));
        // Items store file names only, relative to the session's directory.
        assertEquals("[\"screen-0.mp4\"]", data.getJSONObject("items").getJSONArray("SCREEN").toString());

        // A session found in storage is restored, then cleaned away, whether it was persisted or not.
        session.persist = true;
        session.save();
        Session restored = new Session(session.sessionId);
        assertEquals(3, restored.clientMetadata.getInt("level"));
        // After restoring, the file names are full paths again under the session's directory.
        assertEquals("[" + session.getDirectory() + "/screen-0.mp4]", restored.getFiles(MediaType.SCREEN).toString());
        assertEquals(Session.Status.CLOSED, restored.status);
        assertFalse(restored.persist);
        assertFalse(new File(session.getDirectory()).exists());

        Session kept = new Session();
        kept.persist = true;
        kept.clean();
        // A persisted session keeps its data.json when cleaned.
        assertTrue(new File(kept.getDirectory() + "/data.json").exists());

        Session cleaned = new Session();
        cleaned.addListener(new Events());
        cleaned.clean();
        cleaned.save();
        // clean sends close and then clean, and the save that follows does not recreate the
        // directory.
        assertEquals("[close, clean]", events.toString());
        assertFalse(new File(cleaned.getDirectory()).exists());

        JSONObject report = session.toReport();
        assertEquals(session.sessionId, report.getString("id"));
        assertFalse(report.getBoolean("uploading"));
        JSONObject fields = report.getJSONObject("data");
        // One string checks eight report fields: state intial, zero percentage and bytes, persist
        // true from the earlier save, and the three metadata objects.
        assertEquals("intial 0 0 0 true {\"level\":3} {} {}", fields.getString("upload_status") + " " + fields.getLong("upload_percentage") + " "
                + fields.getLong("upload_bytes_completed") + " " + fields.getLong("upload_bytes_total") + " " + fields.getBoolean("persist") + " "
                + fields.get("client_metadata") + " " + fields.get("developer_metadata") + " " + fields.get("upload_metadata"));
        // upload_error appears only after an upload failure.
        assertFalse(fields.has("upload_error"));
        session.onUploadFailed(session.upload, new Exception("gone"));
        // The error is reported as the exception's toString: its class name and message.
        assertEquals("java.lang.Exception: gone", session.toReport().getJSONObject("data").getString("upload_error"));
    }

    @Test
    public void sharingModalOpensTheSessionsSharePage() {
        Galvera.showGalveraSharingModal();
        // The sharing modal starts GalveraBaseActivity. Its recorded intent is used to build the
        // page.
        Intent intent = shadowOf(host).getNextStartedActivity();
        GalveraBaseActivity page = Robolectric.buildActivity(GalveraBaseActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.galveraPageContent)).getChildAt(0);
        // The WebView, the first child of galveraPageContent, loads the current session's share
        // page on the server.
        assertEquals(server.baseUrl() + "sessions/" + SessionManager.getCurrent().sessionId + "/share", shadowOf(web).getLastLoadedUrl());
    }
}
