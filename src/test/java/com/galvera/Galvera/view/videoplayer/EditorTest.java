/*
 * Drives GalveraVideoPlayerView through the SDK's entry points under Robolectric. record writes a
 * real MP4 or M4A with TestMedia at a session file path and registers its length with
 * ShadowMediaPlayer, so the player prepares with that duration and trimming can read the file.
 * open shows the editor over the host activity. editor also idles the main looper so that posted
 * work runs, and waitFor polls for work done on background threads. Tests then press buttons, drag
 * the range slider with touch events, and check visibility, player state, session files and the
 * host log.
 */
package com.galvera.Galvera.view.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.coremedia.iso.IsoFile;
import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.R;
import com.galvera.Galvera.encoding.Encoder;
import com.galvera.Galvera.session.MediaType;
import com.galvera.Galvera.session.Session;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.session.TestMedia;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;
import com.ixderex.main.MyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The editor of the current session's recording, GalveraVideoPlayerView, in the host's activity. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private MyActivity activity;
    private Session session;

    @Before
    public void setUp() {
        // Both properties must be set before the host activity is built; tearDown clears them
        // after each test.
        System.setProperty("kGalveraBaseWebUrlKey", "http://127.0.0.1:9");
        System.setProperty("kGalveraAPIURLKey", "http://127.0.0.1:9/"); // the recording's upload fails here
        activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        // The current session outlives a test: each test starts it with no files.
        session = SessionManager.getCurrent();
        // Clears every media type, trimmed ones included, so no file from an earlier test reaches
        // the editor.
        for (MediaType type : MediaType.values()) {
            session.clearFiles(type);
        }
    }

    @After
    public void tearDown() {
        System.clearProperty("kGalveraBaseWebUrlKey");
        System.clearProperty("kGalveraAPIURLKey");
    }

    /** Adds a recorded file to the session; the player knows it with this length. */
    private String record(MediaType type, double seconds) {
        File file = new File(session.createFilePath(type, 0));
        file.getParentFile().mkdirs();
        // Only the microphone gets an audio-only file; screen, camera and the trimmed types get
        // video.
        if (type == MediaType.MICROPHONE) {
            TestMedia.audio(file, seconds);
        } else {
            TestMedia.video(file, seconds);
        }
        // The registered MediaInfo gives the player its duration in ms, for example 9.9 s → 9900,
        // with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo((int) (seconds * 1000), 0));
        return file.getPath();
    }

    /** The editor that the SDK's start puts up over the host, as the game's scripts open it. */
    private GalveraVideoPlayerView open() {
        // There is no idle here, so the returned editor is still in the state it had before any
        // posted work ran.
        Galvera.showGalveraVideoEditor();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The editor is taken as the last child added to the activity's content view.
        return (GalveraVideoPlayerView) content.getChildAt(content.getChildCount() - 1);
    }

    private GalveraVideoPlayerView editor() {
        GalveraVideoPlayerView editor = open();
        idle();
        return editor;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls for up to 1000 × 10 ms = 10 s, idling the main looper each round so that results
        // posted from other threads are delivered. On timeout it returns quietly, and the caller's
        // assertions report the failure.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** The view and all its parents up to the player are visible. */
    private static boolean shown(GalveraVideoPlayerView editor, int id) {
        // Walks from the view up to the editor but not including it; a view on that path that is
        // INVISIBLE or GONE makes the answer false.
        for (View view = editor.findViewById(id); view != editor; view = (View) view.getParent()) {
            if (view.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    private static boolean hostGot(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Events reach the host as log lines containing "Galvera.<event>(", so a substring
            // match finds them whatever the payload.
            if (item.msg.contains("Galvera." + event + "(")) {
                return true;
            }
        }
        return false;
    }

    /** Drags the slider from one fraction of its track to another. */
    private static void drag(GalveraVideoPlayerView editor, float from, float to) {
        View slider = editor.findViewById(R.id.editorRangeSlider);
        // The track is inset 12 dp on each side, so a fraction f maps to x = inset + f × width. At
        // density 1 and a 424 px slider, 0.25 lands at 12 + 0.25 × 400 = 112.
        float inset = 12 * slider.getResources().getDisplayMetrics().density;
        float width = slider.getWidth() - 2 * inset;
        // Down, move and up share one timestamp and a fixed y of 10, forming one gesture from
        // "from" to "to".
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, inset + from * width, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, inset + to * width, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, inset + to * width, 10, 0));
    }

    private static double seconds(String path) throws Exception {
        try (IsoFile file = new IsoFile(path)) {
            // Gives the length in seconds from the movie header as duration over timescale: 10000
            // ticks at 1000 a second give 10.
            return (double) file.getMovieBox().getMovieHeaderBox().getDuration() / file.getMovieBox().getMovieHeaderBox().getTimescale();
        }
    }

    @Test
    public void showGalveraVideoEditorOpensTheLastRecordingUntilHideGalvera() throws Exception {
        Encoder encoder = Encoder.start();
        Session recorded = SessionManager.getCurrent();
        // The session is stopped only once it reports RECORDING, since the encoder may reach that
        // state after start returns.
        waitFor(() -> recorded.status == Session.Status.RECORDING);
        new File(encoder.output).getParentFile().mkdirs();
        // The encoder's output is replaced by a 3 s TestMedia file registered as 3000 ms, so the
        // editor opened after the stop has a known length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestMedia.video(new File(encoder.output), 3).getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        recorded.stopRecording();
        GalveraVideoPlayerView editor = editor();
        assertSame(recorded, editor.session);
        assertEquals(3000, editor.getDuration());
        Galvera.hideGalvera();
        assertNull(editor.getParent());
        // Hiding removes the editor from the view tree and releases its media player, which leaves
        // it IDLE.
        assertEquals(PlayerState.IDLE, editor.getState()); // its media player released
    }

    @Test
    public void overlaysShowInTheirStates() throws Exception {
        // Two recorded parts: the player stays IDLE while the session merges them.
        record(MediaType.SCREEN, 3);
        record(MediaType.SCREEN, 3);
        GalveraVideoPlayerView editor = open();
        // Read before the looper is idled, while the two parts are still being merged.
        View processing = editor.getOverlay("processing").getView();
        assertEquals(PlayerState.IDLE, editor.getState());
        assertEquals(View.VISIBLE, processing.getVisibility());
        assertFalse(shown(editor, R.id.editorShareButton));

        // Once merging ends, the player prepares and the processing overlay is hidden.
        waitFor(() -> editor.getState() == PlayerState.PREPARED);
        assertEquals(View.GONE, processing.getVisibility());
        assertTrue(shown(editor, R.id.editorShareButton));
        // RECORDING and ERROR both hide the share button, and ERROR keeps the processing overlay
        // hidden as well.
        editor.setState(PlayerState.RECORDING);
        assertFalse(shown(editor, R.id.editorShareButton));
        editor.setState(PlayerState.ERROR);
        assertFalse(shown(editor, R.id.editorShareButton));
        assertEquals(View.GONE, processing.getVisibility());
    }

    @Test
    public void shareOpensTheSharingModal() {
        record(MediaType.SCREEN, 3);
        editor().findViewById(R.id.editorShareButton).performClick();
        // The share page's url carries the session id and is handed to the started activity as its
        // "url" extra.
        assertEquals("http://127.0.0.1:9/sessions/" + session.sessionId + "/share",
                shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void playPauseAndReplayFromTheTrimStart() {
        // The clip is 20 s long, so the 21 s idle below runs playback past its end.
        record(MediaType.SCREEN, 20);
        GalveraVideoPlayerView editor = editor();
        assertTrue(shown(editor, R.id.galveraControlPlayButton));
        assertFalse(shown(editor, R.id.galveraControlPauseButton));

        editor.findViewById(R.id.galveraControlPlayButton).performClick();
        assertTrue(editor.isPlaying());
        assertTrue(shown(editor, R.id.galveraControlPauseButton));
        assertFalse(shown(editor, R.id.galveraControlPlayButton));

        editor.findViewById(R.id.galveraControlPauseButton).performClick();
        assertEquals(PlayerState.PAUSED, editor.getState());
        assertTrue(shown(editor, R.id.galveraControlPlayButton));

        editor.findViewById(R.id.galveraControlPlayButton).performClick();
        // 21 s of looper time covers the rest of the 20 s clip, so the player completes and the
        // replay button replaces pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(PlayerState.COMPLETED, editor.getState());
        assertTrue(shown(editor, R.id.galveraControlReplayButton));
        assertFalse(shown(editor, R.id.galveraControlPauseButton));

        // Moving the start handle to a quarter of 20 s sets the trim start at 5 s; replay starts
        // from there, so the position is 5000 ms.
        drag(editor, 0f, 0.25f);
        editor.findViewById(R.id.galveraControlReplayButton).performClick();
        idle();
        assertEquals(PlayerState.STARTED, editor.getState());
        assertEquals(5000, editor.getCurrentPosition());
    }

    @Test
    public void trimRangeShowsForClipsOfTenSeconds() {
        record(MediaType.SCREEN, 10);
        // A 10 s clip shows the trim button and a 9.9 s clip does not, so the length limit lies
        // between the two.
        assertTrue(shown(editor(), R.id.editorTrimButton));
        // Clears the first recording so the second editor sees only the 9.9 s clip.
        session.clearFiles(MediaType.SCREEN);
        record(MediaType.SCREEN, 9.9);
        assertFalse(shown(editor(), R.id.editorTrimButton));
    }

    @Test
    public void trimCutsCommentaryAndScreenThenEntersTrimmedState() throws Exception {
        String screen = record(MediaType.SCREEN, 20);
        record(MediaType.CAMERA, 20);
        record(MediaType.MICROPHONE, 6);
        // The trimmed screen file's 10 s length is registered in advance, under its name next to
        // the source, so the player knows it once the trim writes it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(screen).getParent() + "/screen-trimmed-0.mp4"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        GalveraVideoPlayerView editor = editor();
        // Start at 25 % and end at 75 % of 20 s give a 5–15 s range, 10 s long.
        drag(editor, 0f, 0.25f);
        drag(editor, 1f, 0.75f);
        editor.findViewById(R.id.editorTrimButton).performClick();
        waitFor(() -> editor.trimmed && editor.getState() == PlayerState.PREPARED);

        // Camera and screen cut to 5-15 s; the microphone, 1 s after the trim start, is left out.
        assertEquals(10, seconds(session.getFiles(MediaType.CAMERA_TRIMMED).get(0)), 0.2);
        // The 0.2 s tolerance allows a difference of up to two of TestMedia's 0.1 s samples in
        // where the cut lands.
        assertEquals(10, seconds(session.getFiles(MediaType.SCREEN_TRIMMED).get(0)), 0.2);
        assertEquals(0, session.getFiles(MediaType.MICROPHONE_TRIMMED).size());
        assertEquals(10000, editor.getDuration());
        assertFalse(shown(editor, R.id.editorTrimButton));
        assertTrue(shown(editor, R.id.editorUndoTrimButton));
        // Both the button press and the change of state are reported to the host.
        assertTrue(hostGot("trimButtonPressed") && hostGot("enterTrimmedState"));
    }

    @Test
    public void sessionWithTrimmedFilesOpensTrimmed() {
        // A screen-only recording (no commentary), trimmed in an earlier editor.
        record(MediaType.SCREEN, 20);
        // A trimmed screen file already in the session makes the editor open in trimmed state,
        // with the trimmed file's length.
        record(MediaType.SCREEN_TRIMMED, 12);
        GalveraVideoPlayerView editor = editor();
        assertTrue(editor.trimmed);
        assertEquals(12000, editor.getDuration());
        assertFalse(shown(editor, R.id.editorTrimButton));
        assertTrue(shown(editor, R.id.editorUndoTrimButton));
    }

    @Test
    public void undoClearsTrimmedFilesAndReloadsTheScreen() {
        record(MediaType.SCREEN, 20);
        record(MediaType.CAMERA, 20);
        String trimmed = record(MediaType.SCREEN_TRIMMED, 12);
        record(MediaType.CAMERA_TRIMMED, 12);
        GalveraVideoPlayerView editor = editor();
        editor.findViewById(R.id.editorUndoTrimButton).performClick();
        // Undo reloads the untrimmed screen through posted work; idling lets it prepare with its
        // 20000 ms length.
        idle();
        assertEquals(0, session.getFiles(MediaType.SCREEN_TRIMMED).size() + session.getFiles(MediaType.CAMERA_TRIMMED).size());
        assertFalse(new File(trimmed).exists());
        assertFalse(editor.trimmed);
        assertEquals(20000, editor.getDuration());
        assertTrue(shown(editor, R.id.editorTrimButton));
        assertFalse(shown(editor, R.id.editorUndoTrimButton));
        assertTrue(hostGot("undoTrimButtonPressed"));
    }

    @Test
    public void failedTrimLeavesNoTrimmedFiles() throws Exception {
        String screen = record(MediaType.SCREEN, 20);
        // Truncating the screen to zero bytes keeps its registered MediaInfo, so the player still
        // prepares, but the trim cannot read the file.
        new FileOutputStream(screen).close();
        record(MediaType.CAMERA, 20);
        // First the camera's trimmed file cannot be written, then the screen cannot be read.
        File blocked = new File(new File(screen).getParent(), "camera-trimmed-0.mp4/x");
        // A directory named camera-trimmed-0.mp4, made as the parent of x, stops the trimmed
        // camera file from being created.
        blocked.mkdirs();
        GalveraVideoPlayerView editor = editor();
        View trim = editor.findViewById(R.id.editorTrimButton);
        for (int i = 0; i < 2; i++) {
            // Round 0 drags the start from 0 to 25 %, and round 1 drags it from 25 % to 50 %, so
            // each round trims a new range.
            drag(editor, 0.25f * i, 0.25f * i + 0.25f);
            trim.performClick();
            // A failed trim dims the trim button to 0.3 alpha, and no trimmed file of either kind
            // may remain.
            waitFor(() -> trim.getAlpha() < 1f);
            assertEquals(0.3f, trim.getAlpha(), 0.01);
            assertEquals(0, session.getFiles(MediaType.SCREEN_TRIMMED).size() + session.getFiles(MediaType.CAMERA_TRIMMED).size());
            // Removing the directory after round 0 makes round 1 fail on the empty screen instead;
            // in round 1 these deletes find nothing.
            blocked.delete();
            blocked.getParentFile().delete();
        }
        assertFalse(editor.trimmed);
    }

    @Test
    public void unreadableCommentaryIsLeftOutOfTheTrim() throws Exception {
        record(MediaType.SCREEN, 20);
        // The camera file is empty and the microphone file is missing; the trim still completes,
        // with the screen alone.
        new FileOutputStream(record(MediaType.CAMERA, 20)).close(); // no movie box
        new File(record(MediaType.MICROPHONE, 20)).delete();
        GalveraVideoPlayerView editor = editor();
        drag(editor, 0f, 0.25f);
        editor.findViewById(R.id.editorTrimButton).performClick();
        // waitFor also returns on timeout, so trimmed is asserted again.
        waitFor(() -> editor.trimmed);
        assertTrue(editor.trimmed);
        assertEquals(0, session.getFiles(MediaType.CAMERA_TRIMMED).size() + session.getFiles(MediaType.MICROPHONE_TRIMMED).size());
    }

    @Test
    public void playheadFollowsPlaybackAfterTheTrimStartMoves() {
        record(MediaType.SCREEN, 20);
        GalveraVideoPlayerView editor = editor();
        // The trim start is 5 s, so 2 s of playback puts the position at 7 s, which is 7/20 = 0.35
        // of the slider.
        drag(editor, 0f, 0.25f);
        editor.findViewById(R.id.galveraControlPlayButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The slider's playhead is updated from the frame callback, so the test calls that
        // callback by hand with no texture.
        editor.onSurfaceTextureUpdated(null);
        assertEquals(0.35f, ((GalveraRangeSlider) editor.findViewById(R.id.editorRangeSlider)).getValue(), 0.01);
    }

    @Test
    public void playbackControlStaysBelowButtonsAfterConfigurationChange() {
        record(MediaType.SCREEN, 3);
        GalveraVideoPlayerView editor = editor();
        // After a configuration change, the playback buttons overlay must still be placed below
        // the editor buttons.
        editor.dispatchConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) editor.getOverlay("editor-playback-buttons").getView().getLayoutParams();
        assertEquals(editor.getOverlay("editorbuttons").getView().getId(), lp.getRule(RelativeLayout.BELOW));
    }
}
