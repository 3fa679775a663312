/*
 * Checks that recordings made one after another each become their own session and that UploadQueue
 * uploads them one at a time, in the order they were recorded. Before each test, the base URL of a
 * local PlatformServer goes into the kGalveraAPIURLKey system property and MyActivity is launched.
 * The test then takes a fresh current session and empties UploadQueue's static active upload and
 * queue. The test records three sessions with record() and waits for the host messages. It then
 * drives the uploads with UploadTest.runUploads and compares the server's requests with the
 * expected POST-then-PUT sequence for each session.
 */
package com.galvera.Galvera.communication.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.galvera.Galvera.communication.UploadQueue;
import com.galvera.Galvera.encoding.Encoder;
import com.galvera.Galvera.session.Session;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.standin.PlatformServer;
import com.ixderex.main.MyActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UploadQueueTest {
    /**
     * JUnit makes a new instance for every test, so each test gets its own server and request log.
     */
    private final PlatformServer server = new PlatformServer();

    @Before
    public void startHostAndServer() throws Exception {
        System.setProperty("kGalveraAPIURLKey", server.start());
        Robolectric.buildActivity(MyActivity.class).setup();
        UploadTest.newSession();
        // UploadQueue's statics live for the whole process, so an upload left over from another
        // test would otherwise still hold the queue.
        ReflectionHelpers.setStaticField(UploadQueue.class, "active", null);
        ReflectionHelpers.<List<?>>getStaticField(UploadQueue.class, "queue").clear();
    }

    @After
    public void stopServer() {
        System.clearProperty("kGalveraAPIURLKey");
        server.stop();
    }

    @Test
    public void eachRecordingIsASessionUploadedInTurn() throws Exception {
        Session first = record();
        // Each started straight after the stop before it, before the encoder reports that stop; the
        // second's stop only queues its upload, so the third starts at once.
        Session second = record();
        Session third = record();
        // The loop waits up to 3000 × 10 ms = 30 s for six host messages, a start and a stop for
        // each recording. The asserts below fail if fewer arrive.
        for (int i = 0; i < 3000 && hostEvents().size() < 6; i++) {
            Thread.sleep(10); // the encoders' workers report the stops
        }
        assertNotSame(first, second);
        assertNotSame(second, third);
        // The second session is stopped but only queued, because the first one holds the queue.
        assertEquals(Session.Status.CLOSED, second.status);
        // No service intent has been handled yet, so the first upload has started but not
        // finished, and the second is still INTIAL.
        assertEquals(UploadSession.UploadState.STARTED, first.upload.state);
        assertEquals(UploadSession.UploadState.INTIAL, second.upload.state);
        // The third session reaches UPLOADED last, so waiting for it covers all three uploads.
        UploadTest.runUploads(() -> third.status == Session.Status.UPLOADED);
        assertEquals(UploadSession.UploadState.COMPLETED, second.upload.state);
        List<String> order = new ArrayList<>();
        for (PlatformServer.Request r : server.requests()) {
            order.add(r.method + " " + r.path);
        }
        List<String> expected = new ArrayList<>();
        for (Session s : Arrays.asList(first, second, third)) {
            // Requests for different sessions must never interleave. Each session's POST is
            // followed by its PUT before the next session's POST.
            expected.addAll(Arrays.asList("POST /sessions", "PUT /sessions/" + s.sessionId + "/files"));
        }
        assertEquals(expected, order);
        List<String> events = hostEvents();
        // After sorting, "recordingStarted()" comes before "recordingStopped()" because 'a' sorts
        // before 'o'. This puts the three starts first and the three stops after them.
        Collections.sort(events); // the workers report in any order
        assertEquals(Collections.nCopies(3, "recordingStarted()"), events.subList(0, 3));
        assertEquals(Collections.nCopies(3, "recordingStopped()"), events.subList(3, 6));
    }

    /** What the game's Galvera object got. */
    private static List<String> hostEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Removing the prefix leaves the bare method name sent to the host, such as
            // recordingStarted().
            events.add(item.msg.replace("UnitySendMessage Galvera.", ""));
        }
        return events;
    }

    /**
     * Starts an encoder, which the current session takes for its recording. The method waits up to
     * 30 s for RECORDING, writes 500 bytes of data to the encoder's output file and stops the
     * session.
     */
    private static Session record() throws Exception {
        Encoder encoder = Encoder.start();
        // The assertNotSame checks in the test show that each call here gets a different session
        // from the one before.
        Session session = SessionManager.getCurrent();
        for (int i = 0; i < 3000 && session.status != Session.Status.RECORDING; i++) {
            Thread.sleep(10); // the encoder's worker starts the recording
        }
        UploadTest.write(encoder.output, 500);
        session.stopRecording();
        return session;
    }
}
