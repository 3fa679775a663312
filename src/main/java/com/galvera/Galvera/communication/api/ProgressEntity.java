package com.galvera.Galvera.communication.api;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Wraps an entity and reports the running total of bytes written to the connection through
 * ProgressCallback.onBytesSent, on the thread that sends the request.
 */
public class ProgressEntity extends HttpEntityWrapper {
    private final ProgressCallback callback;

    public ProgressEntity(HttpEntity entity, ProgressCallback callback) {
        super(entity);
        this.callback = callback;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new FilterOutputStream(outstream) {
            // Starts at 0 on every writeTo, so a body written twice is counted from 0 the second
            // time.
            private long total = 0;

            // FilterOutputStream's write(byte[]) calls this method, so such writes are counted
            // once. Passing the bytes to out directly avoids the per-byte write(int).
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Writes first and reports after, so bytes the stream refused are never counted.
                out.write(b, off, len);
                total += len;
                // Runs on the sending thread for every write, so it can be called many times per
                // upload.
                callback.onBytesSent(total);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                total += 1;
                callback.onBytesSent(total);
            }
        });
    }
}
