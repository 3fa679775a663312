package com.galvera.Galvera.session;

import android.os.Handler;
import android.os.Looper;

import com.galvera.Galvera.device.DeviceLog;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Cuts the first file of a type to the part between start and end seconds and writes it as a new
 * file of the target type, on a worker thread; the callback is called on the main thread.
 */
public final class TrimTask {
    private final Session session;
    private final MediaType source;
    private final MediaType target;
    private final double start;
    private final double end;
    private final TrimCallback callback;

    public TrimTask(Session session, MediaType source, MediaType target, double start, double end, TrimCallback callback) {
        this.session = session;
        this.source = source;
        this.target = target;
        this.start = start;
        this.end = end;
        this.callback = callback;
    }

    public void execute() {
        // Only the first file of the source type is trimmed; with none, get(0) throws on the
        // calling thread.
        final String input = session.getFiles(source).get(0);
        final String output = session.createFilePath(target, 0);
        final Handler main = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    trim(input, output, start, end);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTrimSucceeded(target, output);
                        }
                    });
                } catch (Exception e) {
                    DeviceLog.logError("Trimming " + input + " failed: " + e);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // The partial output is removed before the callback hears of the
                            // failure.
                            session.removeFile(target, output);
                            callback.onTrimFailed();
                        }
                    });
                }
            }
        }).start();
    }

    private static void trim(String input, String output, double start, double end) throws Exception {
        Movie movie = MovieCreator.build(input);
        List<Track> tracks = movie.getTracks();
        // The original tracks are set aside and the movie is filled again with cropped ones.
        movie.setTracks(new LinkedList<Track>());
        try {
            // A video track can only start at a key frame, so the cut moves back to the last key
            // frame at or before start, and every track is cut at that time to stay in sync.
            for (Track track : tracks) {
                // A track without sync samples, where every sample is a key frame as in audio,
                // does not move start.
                if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                    // start is changed in place, so each later track is cut at the moved time.
                    start = keyFrameTime(track, start);
                }
            }

            for (Track track : tracks) {
                long[] durations = track.getSampleDurations();
                // Timescale is ticks per second: 90000 ticks at timescale 90000 start at 1.0 s.
                double timescale = track.getTrackMetaData().getTimescale();
                long ticks = 0;
                long from = 0;
                long to = 0;
                for (int i = 0; i < durations.length; i++) {
                    double time = ticks / timescale;
                    // from ends as the index of the last sample starting at or before start.
                    if (time <= start) {
                        from = i;
                    }
                    // to ends one past the last sample starting before end: samples at 0, 1, 2, 3
                    // s with start 1 and end 3 give from 1 and to 3, samples 1 and 2.
                    if (time < end) {
                        to = i + 1;
                    }
                    ticks += durations[i];
                }
                // from is included and to is not.
                movie.addTrack(new CroppedTrack(track, from, to));
            }

            // Opened only after every track has been cropped.
            FileOutputStream out = new FileOutputStream(output);
            try {
                new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
            } finally {
                out.close();
            }
        } finally {
            // The cropped tracks read from these, so they close only after the write.
            for (Track track : tracks) {
                track.close();
            }
        }
    }

    // Start time of the last key frame (sync samples are numbered from 1) at or before the time.
    private static double keyFrameTime(Track track, double time) {
        long[] syncSamples = track.getSyncSamples();
        long[] durations = track.getSampleDurations();
        double timescale = track.getTrackMetaData().getTimescale();
        long ticks = 0;
        // Stays 0 when no key frame starts at or before the time.
        double keyFrame = 0;
        int next = 0;
        // Stops at the first sample that starts after the time: with key frames at samples 1 and
        // 31, 30 samples per second, 1.5 s gives 1.0.
        for (int i = 0; i < durations.length && ticks / timescale <= time; i++) {
            // Sync sample numbers ascend, so one index walks them together with the samples.
            if (next < syncSamples.length && syncSamples[next] == i + 1) {
                keyFrame = ticks / timescale;
                next++;
            }
            ticks += durations[i];
        }
        return keyFrame;
    }
}
