package com.galvera.Galvera.communication.upload;

import static org.junit.Assert.assertEquals;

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
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UploadQueueTest {
    private final PlatformServer server = new PlatformServer();

    @Before
    public void startHostAndServer() throws Exception {
        System.setProperty("kGalveraAPIURLKey", server.start());
        Robolectric.buildActivity(MyActivity.class).setup();
        ReflectionHelpers.setStaticField(UploadQueue.class, "active", null);
        ReflectionHelpers.<List<?>>getStaticField(UploadQueue.class, "queue").clear();
    }

    @After
    public void stopServer() {
        ReflectionHelpers.setStaticField(SessionManager.class, "current", null);
        System.clearProperty("kGalveraAPIURLKey");
        server.stop();
    }

    @Test
    public void uploadsOneSessionAtATime() throws Exception {
        Session first = record();
        Session second = record();
        assertEquals(UploadSession.UploadState.STARTED, first.upload.state);
        assertEquals(UploadSession.UploadState.INTIAL, second.upload.state);
        UploadTest.runUploads(() -> second.status == Session.Status.UPLOADED);
        assertEquals(Session.Status.UPLOADED, first.status);
        List<String> order = new ArrayList<>();
        for (PlatformServer.Request r : server.requests()) {
            order.add(r.method + " " + r.path);
        }
        assertEquals(Arrays.asList("POST /sessions", "PUT /sessions/" + first.sessionId + "/files",
                "POST /sessions", "PUT /sessions/" + second.sessionId + "/files"), order);
    }

    private static Session record() throws Exception {
        Session session = UploadTest.newSession();
        Encoder encoder = Encoder.start(session);
        for (int i = 0; i < 3000 && session.status != Session.Status.RECORDING; i++) {
            Thread.sleep(10); // the encoder's worker starts the recording
        }
        UploadTest.write(encoder.output, 500);
        session.stopRecording();
        return session;
    }
}
