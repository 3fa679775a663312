package com.galvera.Galvera;

import com.galvera.Galvera.communication.upload.UploadTest;
import com.galvera.Galvera.encoding.Encoder;
import com.galvera.Galvera.session.Session;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.session.TestMedia;
import com.galvera.standin.PlatformServer;
import com.ixderex.main.MyActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the SDK host's part: records a session through the encoder stand-in with a sample clip as the
 * recorded screen, stops, uploads it to the platform stand-in and prints Session.toReport().
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    @Test
    public void recordAndUpload() throws Exception {
        PlatformServer server = new PlatformServer();
        System.setProperty("kGalveraAPIURLKey", server.start());
        Robolectric.buildActivity(MyActivity.class).setup();
        Encoder encoder = Encoder.start(); // records into a new session
        Session session = SessionManager.getCurrent();
        // Waits at most about 30 s (3000 × 10 ms) for recording to start; a timeout shows up only
        // in later steps.
        for (int i = 0; i < 3000 && session.status != Session.Status.RECORDING; i++) {
            Thread.sleep(10);
        }
        TestMedia.video(new File(encoder.output), 3); // the recorded screen: a 3 s sample clip
        session.stopRecording(); // the finished recording goes to the upload queue
        UploadTest.runUploads(() -> session.status == Session.Status.UPLOADED);
        System.out.println("Session.toReport(): " + session.toReport().toString(2));
        // Cleared so that later tests in the same JVM set their own address.
        System.clearProperty("kGalveraAPIURLKey");
        server.stop();
    }
}
