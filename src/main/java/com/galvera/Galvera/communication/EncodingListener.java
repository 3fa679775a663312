package com.galvera.Galvera.communication;

import com.galvera.Galvera.encoding.Encoder;

/**
 * Receives the screen encoder's reports: recording has started, and the encoder has stopped.
 */
public interface EncodingListener {
    void startRecording();

    void onEncodingStopped(Encoder encoder);
}
