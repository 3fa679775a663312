/*
 * execute copies the part paths and works out the target path on the caller's thread, then a new
 * thread calls merge and posts either onFileReady or onFileFailed to the main looper, so the
 * listener never runs on the worker. merge reads every part, groups the tracks by handler type,
 * writes one appended track per group into the target file, and closes every track it opened
 * whether or not the write succeeded.
 */
package com.galvera.Galvera.session;

import android.os.Handler;
import android.os.Looper;

import com.galvera.Galvera.appsupport.StorageUtils;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Appends all recorded parts of a type, track by track (video to video, sound to sound), into the
 * type's merged file on a worker thread; the listener is called on the main thread.
 */
public final class FileCallback {
    private final Session session;
    private final MediaType type;
    private final FileCallbackListener listener;

    public FileCallback(Session session, MediaType type, FileCallbackListener listener) {
        this.session = session;
        this.type = type;
        this.listener = listener;
    }

    public void execute() {
        // Copied before the thread starts, so the worker uses the file list as it stood when
        // execute was called.
        final ArrayList<String> parts = new ArrayList<String>(session.getFiles(type));
        // For SCREEN this is the session directory followed by /screen-merged.mp4.
        final String target = session.getDirectory() + "/" + type.getMergedFileName();
        // Bound to the main looper, so both results reach the listener on the main thread
        // whichever thread called execute.
        final Handler main = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    merge(parts, target);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFileReady(type, target);
                        }
                    });
                } catch (final Exception e) {
                    // A partial file would be taken for a finished merge by the next request.
                    StorageUtils.deletePath(target);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFileFailed(type, e);
                        }
                    });
                }
            }
        }).start();
    }

    private static void merge(ArrayList<String> parts, String target) throws Exception {
        LinkedHashMap<String, ArrayList<Track>> tracks = new LinkedHashMap<String, ArrayList<Track>>();
        try {
            for (String part : parts) {
                for (Track track : MovieCreator.build(part).getTracks()) {
                    // Tracks of one handler type share a list, kept in the order first seen; three
                    // parts with one video and one sound track each give two lists of three.
                    if (!tracks.containsKey(track.getHandler())) {
                        tracks.put(track.getHandler(), new ArrayList<Track>());
                    }
                    tracks.get(track.getHandler()).add(track);
                }
            }

            Movie movie = new Movie();
            for (ArrayList<Track> list : tracks.values()) {
                // Each list becomes one track whose samples follow the parts in the order of the
                // parts list.
                movie.addTrack(new AppendTrack(list.toArray(new Track[list.size()])));
            }

            FileOutputStream out = new FileOutputStream(target);
            try {
                new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
            } finally {
                out.close();
            }
        } finally {
            // Runs on failure too, so tracks read before a bad part are still closed.
            for (ArrayList<Track> list : tracks.values()) {
                for (Track track : list) {
                    track.close();
                }
            }
        }
    }
}
