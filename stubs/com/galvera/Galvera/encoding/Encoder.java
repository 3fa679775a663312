/*
 * Stand-in for the native screen encoder. The host starts it; it records into the session that
 * SessionManager gives a recording. Its worker thread reports startRecording() and, once the
 * worker's state is STOPPING, onEncodingStopped(). It writes no frames: whatever the host puts at
 * output is the recorded screen.
 */
package com.galvera.Galvera.encoding;

import com.galvera.Galvera.communication.EncodingListener;
import com.galvera.Galvera.session.MediaType;
import com.galvera.Galvera.session.Session;
import com.galvera.Galvera.session.SessionManager;

import java.util.HashMap;

public final class Encoder {
    public enum State {
        RUNNING,
        STOPPING
    }

    public final class Worker implements Runnable {
        public volatile State state = State.RUNNING;

        @Override
        public void run() {
            listener.startRecording();
            while (state != State.STOPPING) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    state = State.STOPPING;
                }
            }
            listener.onEncodingStopped(Encoder.this);
        }
    }

    // Encoders whose handle has not been released yet.
    private static final HashMap<Long, Encoder> encoders = new HashMap<Long, Encoder>();
    private static long nextHandle = 1;

    public final long handle;
    /** The file the recording goes to: the session's first screen file. */
    public final String output;
    public final Worker worker;
    private volatile EncodingListener listener;

    private Encoder(long handle, String output) {
        this.handle = handle;
        this.output = output;
        this.worker = new Worker();
    }

    public static Encoder start() {
        Session session = SessionManager.getRecordingSession();
        Encoder encoder;
        synchronized (encoders) {
            encoder = new Encoder(nextHandle++, session.nextFilePath(MediaType.SCREEN));
            encoders.put(encoder.handle, encoder);
        }
        session.encoder = encoder;
        encoder.setListener(session);
        new Thread(encoder.worker).start();
        return encoder;
    }

    public void setListener(EncodingListener listener) {
        this.listener = listener;
    }

    public static void release(long handle) {
        synchronized (encoders) {
            encoders.remove(handle);
        }
    }
}
