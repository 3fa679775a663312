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
    private final PlatformServer server = new PlatformServer();

    @Before
    public void startHostAndServer() throws Exception {
        System.setProperty("kGalveraAPIURLKey", server.start());
        Robolectric.buildActivity(MyActivity.class).setup();
        UploadTest.newSession();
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
        Session second = record();
        assertNotSame(first, second);
        assertEquals(Session.Status.CLOSED, first.status);
        assertEquals(UploadSession.UploadState.STARTED, first.upload.state);
        assertEquals(UploadSession.UploadState.INTIAL, second.upload.state);
        UploadTest.runUploads(() -> second.status == Session.Status.UPLOADED);
        assertEquals(UploadSession.UploadState.COMPLETED, first.upload.state);
        List<String> order = new ArrayList<>();
        for (PlatformServer.Request r : server.requests()) {
            order.add(r.method + " " + r.path);
        }
        assertEquals(Arrays.asList("POST /sessions", "PUT /sessions/" + first.sessionId + "/files",
                "POST /sessions", "PUT /sessions/" + second.sessionId + "/files"), order);
        assertEquals("[recordingStarted(), recordingStopped(), recordingStarted(), recordingStopped()]", hostEvents().toString());
    }

    /** What the game's Galvera object got. */
    private static List<String> hostEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            events.add(item.msg.replace("UnitySendMessage Galvera.", ""));
        }
        return events;
    }

    private static Session record() throws Exception {
        int stops = hostEvents().size() + 2;
        Encoder encoder = Encoder.start();
        Session session = SessionManager.getCurrent();
        for (int i = 0; i < 3000 && session.status != Session.Status.RECORDING; i++) {
            Thread.sleep(10); // the encoder's worker starts the recording
        }
        UploadTest.write(encoder.output, 500);
        session.stopRecording();
        for (int i = 0; i < 3000 && hostEvents().size() < stops; i++) {
            Thread.sleep(10); // the encoder's worker reports the stop
        }
        return session;
    }
}
