/*
 * Writes small MP4 and M4A files that isoparser can read back, for tests that need real recordings
 * on disk. video and audio each fill in a sample entry for their handler and pass it to write.
 * write builds an anonymous AbstractTrack around that entry, wraps it in a Movie and lets
 * DefaultMp4Builder write the container to the given file. Every answer the track gives comes from
 * one sample count, round(seconds × 10), with 100 ticks per sample at timescale 1000, so 3 s gives
 * 30 samples and 3000 ticks.
 */
package com.galvera.Galvera.session;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.SampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Small MP4/M4A files for tests: one track of 10 samples a second (timescale 1000), written by isoparser. */
public final class TestMedia {

    /**
     * Declares a 64×64, 24-bit avc1 entry; the samples it describes hold nothing but zero bytes.
     */
    public static File video(File file, double seconds) {
        VisualSampleEntry entry = new VisualSampleEntry("avc1");
        entry.setWidth(64);
        entry.setHeight(64);
        entry.setDepth(24);
        return write(file, seconds, "vide", entry);
    }

    /**
     * Describes mono 16-bit audio at 8000 Hz under mp4a; as with video, each sample is 16 zero
     * bytes.
     */
    public static File audio(File file, double seconds) {
        AudioSampleEntry entry = new AudioSampleEntry("mp4a");
        entry.setChannelCount(1);
        entry.setSampleSize(16);
        entry.setSampleRate(8000);
        return write(file, seconds, "soun", entry);
    }

    private static File write(File file, double seconds, final String handler, final SampleEntry entry) {
        // Rounds to tenths of a second, so 9.9 s gives 99 samples (9900 ticks), and anything under
        // 0.05 s gives none.
        final int count = (int) Math.round(seconds * 10);
        final TrackMetaData meta = new TrackMetaData();
        meta.setTimescale(1000);
        meta.setLanguage("eng");
        meta.setTrackId(1);
        // Only video tracks carry a width and height in the track metadata; sound tracks get a
        // volume instead.
        if (handler.equals("vide")) {
            meta.setWidth(64);
            meta.setHeight(64);
        } else {
            meta.setVolume(1);
        }
        AbstractTrack track = new AbstractTrack(handler) {
            @Override
            public SampleDescriptionBox getSampleDescriptionBox() {
                SampleDescriptionBox stsd = new SampleDescriptionBox();
                stsd.addBox(entry);
                return stsd;
            }

            @Override
            public long[] getSampleDurations() {
                long[] durations = new long[count];
                Arrays.fill(durations, 100);
                return durations;
            }

            @Override
            public long[] getSyncSamples() {
                // A key frame every half second (samples are numbered from 1; isoparser's builder needs two
                // of them to lay out a track); audio has no sync table.
                if (!handler.equals("vide")) {
                    return null;
                }
                // (count + 4) / 5 is count / 5 rounded up, one entry per 5 samples: 30 samples
                // give 6 sync samples at 1, 6, …, 26, which is every 0.5 s.
                long[] sync = new long[(count + 4) / 5];
                for (int i = 0; i < sync.length; i++) {
                    sync[i] = i * 5 + 1;
                }
                return sync;
            }

            @Override
            public TrackMetaData getTrackMetaData() {
                return meta;
            }

            @Override
            public String getHandler() {
                return handler;
            }

            @Override
            public List<Sample> getSamples() {
                // Builds a fresh list on each call, with count entries to match
                // getSampleDurations, so the builder can pair each sample with a 100-tick
                // duration.
                List<Sample> samples = new ArrayList<Sample>();
                for (int i = 0; i < count; i++) {
                    samples.add(new SampleImpl(ByteBuffer.wrap(new byte[16])));
                }
                return samples;
            }

            @Override
            public void close() {
            }
        };
        Movie movie = new Movie();
        movie.addTrack(track);
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // The stream is closed in finally even when building or writing fails. An
                // IOException is rethrown unchecked, so callers need not declare it.
                new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return file;
    }
}
