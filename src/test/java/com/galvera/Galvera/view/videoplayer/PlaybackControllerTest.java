/*
 * Drives the SDK's video player end to end under Robolectric, against a local PlatformServer.
 * Before each test, start points the SDK's URL system properties at the server, clears the static
 * sign-in and launches the host activity. Helpers create a video with a POST to the server and
 * register its URLs with ShadowMediaPlayer so that playback has a length. They then show the video
 * through Galvera.showGalveraVideo and take the last child of the content view as the player.
 * Tests advance the main looper's clock with idle to move playback through its states, and read
 * overlays by name and view id.
 */
package com.galvera.Galvera.view.videoplayer;

import static com.galvera.Galvera.PageDriver.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.PageDriver;
import com.galvera.Galvera.R;
import com.galvera.Galvera.appsupport.Video;
import com.galvera.Galvera.auth.Auth;
import com.galvera.Galvera.config.AuthConfig;
import com.galvera.Galvera.view.auth.OAuthActivity;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;
import com.galvera.standin.PlatformServer;
import com.ixderex.main.MyActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player of platform videos and its overlays, built as the SDK builds it, in the host's activity. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackControllerTest {
    /**
     * System property names the SDK reads its endpoints from; start sets them and stop clears
     * every one, so no property outlives the server it pointed at.
     */
    private static final String[] KEYS = {"kGalveraAPIURLKey", "kGalveraBaseWebUrlKey", "kGalveraAuthURLKey", "kGalveraAccessTokenURLKey"};
    private final PlatformServer server = new PlatformServer();
    private String base;
    private Activity activity;
    private PlaybackController player;
    /**
     * Shadow of the latest MediaPlayer, reassigned by the create listener from start each time one
     * is made, so assertions always read the current one.
     */
    private ShadowMediaPlayer media;

    @Before
    public void start() throws Exception {
        base = server.start();
        // Values pair with KEYS by index: the API at the server root, web pages under "web", auth
        // under "newconnect" and the token endpoint under its apiv2 path; the button tests below
        // expect page links of the form base + "web/videos/1".
        String[] values = {base, base + "web", base + "newconnect", base + "apiv2/auth/oauth/access_token"};
        for (int i = 0; i < KEYS.length; i++) {
            System.setProperty(KEYS[i], values[i]);
        }
        AuthConfig.clientId = "client";
        AuthConfig.clientSecret = "secret";
        AuthConfig.redirectUri = "galvera://done";
        Field credentials = Auth.class.getDeclaredField("credentials"); // static: each test starts signed out
        credentials.setAccessible(true);
        credentials.set(null, null);
        // Installed before the activity is built, so no MediaPlayer made during setup is missed.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> media = shadow);
        // setup takes the activity through create, start and resume, so its content view exists
        // for the SDK to add the player to.
        activity = Robolectric.buildActivity(MyActivity.class).setup().get();
    }

    @After
    public void stop() throws Exception {
        for (String key : KEYS) {
            System.clearProperty(key);
        }
        // Properties are cleared before the server stops, so nothing is left pointing at a closed
        // port.
        server.stop();
    }

    /** The platform's JSON of the video that an upload session of this id makes at the stand-in. */
    private JSONObject json(String session) throws Exception {
        // With doOutput set and no method chosen, HttpURLConnection sends a POST; the body names
        // one file, "screen", and the "video" object is taken from the reply.
        HttpURLConnection c = (HttpURLConnection) new URL(base + "sessions").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"id\":\"" + session + "\",\"files\":[\"screen\"]}").getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("video");
    }

    /** Sends the whole screen file of that upload session to the stand-in. */
    private void upload(String session) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "sessions/" + session + "/files?identifier=screen").openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        // 500 zero bytes as the file body; the 200 check fails the test at once if the server
        // rejects the upload.
        c.getOutputStream().write(new byte[500]);
        assertEquals(200, c.getResponseCode());
    }

    /** The video, its sources known to the media player shadow as durationMs long. */
    private static Video playable(JSONObject json, int durationMs) {
        Video video = new Video(json);
        // MediaInfo(durationMs, 100) gives every quality's URL that duration and a 100 ms
        // preparation delay, which is why tests idle 150 ms before expecting STARTED.
        for (Video.Quality q : Video.Quality.values()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getVideoUrl(q)), new ShadowMediaPlayer.MediaInfo(durationMs, 100));
        }
        return video;
    }

    /** Shows the video over the host through the SDK's start, as the game's scripts do; player is the one it puts up. */
    private Video show(JSONObject json, int durationMs) {
        Video video = playable(json, durationMs);
        // The video is passed as a JSON string, as the scripts pass it; the next lines read the
        // player at once, so a call on the main thread must add it to the content view
        // synchronously.
        Galvera.showGalveraVideo(json.toString());
        ViewGroup content = activity.findViewById(android.R.id.content);
        player = (PlaybackController) content.getChildAt(content.getChildCount() - 1);
        return video;
    }

    private static void idle(long ms) {
        // Moves the paused main looper's clock on by ms and runs every task due in that span,
        // including media player callbacks; idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View view(String overlay, int id) {
        return player.getOverlay(overlay).getView().findViewById(id);
    }

    private String text(String overlay, int id) {
        return ((TextView) view(overlay, id)).getText().toString();
    }

    private static int icon(View button) {
        // For an ImageButton the icon is its drawable, otherwise it is the left compound drawable
        // of a TextView; the result is the resource id that drawable came from, compared against
        // R.drawable ids.
        return shadowOf(button instanceof ImageButton ? ((ImageButton) button).getDrawable()
                : ((TextView) button).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    private String shown() {
        List<String> names = new ArrayList<>();
        // Names follow the order of player.overlays, so expected strings such as
        // "bottombar,header,playpausebutton,timeline" depend on that order.
        for (OverlayView overlay : player.overlays) {
            if (overlay.getView().getVisibility() == View.VISIBLE) {
                names.add(overlay.getName());
            }
        }
        return String.join(",", names);
    }

    private Intent started() {
        // getNextStartedActivity consumes the intent it returns, so successive calls give
        // successive launches.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showGalveraVideoPlaysOverTheHostUntilHideGalvera() throws Exception {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Malformed JSON must add nothing to the content view.
        Galvera.showGalveraVideo("{not json");
        assertEquals(0, content.getChildCount());
        show(json("a"), 5000);
        // 150 ms covers the 100 ms preparation delay, so the media player is playing by the next
        // assertion.
        idle(150);
        assertEquals(content, player.getParent());
        assertTrue(media.isReallyPlaying());
        JSONObject next = json("b");
        playable(next, 5000);
        Thread game = new Thread(() -> { // the game's own thread: the show is posted, the hide comes straight after
            Galvera.showGalveraVideo(next.toString());
            Galvera.hideGalvera();
        });
        game.start();
        game.join();
        // After the posted work runs, no view is left in content, so a show posted from another
        // thread does not outlive the hide that came straight after it.
        idle(150);
        assertEquals(0, content.getChildCount());
        assertEquals(ShadowMediaPlayer.State.END, media.getState()); // released
    }

    @Test
    public void eachOverlayShowsOnlyInItsStates() throws Exception {
        Video video = show(json("a"), 5000);
        String panels = "bottombar,header,playpausebutton,timeline";
        // An underrun at 1000 ms into the current quality's source, lasting 300 ms: after
        // preparing at 100 ms and playing for about 1050 ms, the state is BUFFERING and the
        // spinner is back, and 300 ms later it is gone again.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(video.getVideoUrl(player.getQuality()))).scheduleBufferUnderrunAtOffset(1000, 300);
        assertEquals(PlayerState.INIT, player.getState());
        assertEquals(panels + ",loadingspinner", shown());
        idle(150);
        assertEquals(PlayerState.STARTED, player.getState());
        assertEquals(panels, shown());
        idle(1000);
        assertEquals(PlayerState.BUFFERING, player.getState());
        assertEquals(panels + ",loadingspinner", shown());
        idle(300);
        assertEquals(panels, shown());
        // Child 0 is the TextureView, used in playPauseAndTimelineDrag, and child 1 is the layer
        // that holds the overlays.
        View layer = player.getChildAt(1);
        idle(3000); // while playing, the overlays hide after 3 s
        assertEquals(View.INVISIBLE, layer.getVisibility());
        // Another 5000 ms takes playback past its 5000 ms length; on completion the endscreen
        // joins the panels and the hidden layer is shown again.
        idle(5000);
        assertEquals(PlayerState.COMPLETED, player.getState());
        assertEquals(panels + ",endscreen", shown());
        assertEquals(View.VISIBLE, layer.getVisibility());

        // setDataSource on the SD URL now throws, so setQuality moves the player to ERROR before
        // it returns, with no idle needed.
        ShadowMediaPlayer.addException(DataSource.toDataSource(video.getVideoUrl(Video.Quality.SD)), new IOException("gone"));
        player.setQuality(Video.Quality.SD);
        assertEquals(PlayerState.ERROR, player.getState());
        assertEquals(panels + ",errorindicator", shown());
    }

    @Test
    public void platformVideoFillsHeaderAndBar() throws Exception {
        // The like and comment counts on the bar come from likes_count and comments_count in the
        // video JSON.
        JSONObject json = json("a").put("likes_count", 3).put("comments_count", 5);
        // A separate SD URL makes a quality switch change the media player's data source, which
        // the loop below checks.
        json.getJSONObject("video_urls").put("sd", "sd.mp4");
        show(json, 5000);
        assertEquals("Recording a", text("header", R.id.videoDescription));
        assertEquals("by demo", text("header", R.id.videoUploaderUsername));
        assertEquals(View.GONE, view("header", R.id.installButton).getVisibility()); // the app's own game
        assertEquals("3", text("bottombar", R.id.likeButtonBarButton));
        assertEquals("5", text("bottombar", R.id.commentButtonBarButton));
        // The avatar image is loaded asynchronously, so await polls until the button has a
        // drawable.
        await(() -> ((ImageButton) view("header", R.id.userAvatarButton)).getDrawable() != null);

        // With a package other than the host's, the install button is shown; its label depends on
        // the package manager: "Get the game" while the package is missing, "Play the game" once
        // installPackage has added it.
        json.getJSONObject("game").put("package_name", "com.other.game");
        player.setVideo(playable(json, 5000));
        assertEquals(View.VISIBLE, view("header", R.id.installButton).getVisibility());
        assertEquals("Get the game", text("header", R.id.installButton));
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.other.game";
        shadowOf(activity.getPackageManager()).installPackage(installed);
        player.setVideo(playable(json, 5000));
        assertEquals("Play the game", text("header", R.id.installButton));

        View quality = view("bottombar", R.id.videoQualityButtonBarButton);
        // Two clicks check both directions of the toggle: the quality changes, the icon is hd_on
        // only for HD, and the media player's source follows the chosen quality.
        for (int i = 0; i < 2; i++) {
            Video.Quality was = player.getQuality();
            quality.performClick();
            Video.Quality q = player.getQuality();
            assertNotEquals(was, q);
            assertEquals(q == Video.Quality.HD ? R.drawable.galvera_video_icon_hd_on : R.drawable.galvera_video_icon_hd_off, icon(quality));
            assertEquals(DataSource.toDataSource(new Video(json).getVideoUrl(q)), media.getDataSource());
        }
    }

    @Test
    public void gameWithoutIconStillGetsItsButton() throws Exception {
        JSONObject json = json("a");
        // Without the game's icon field, the endscreen must still build its button.
        json.getJSONObject("game").remove("icon");
        show(json, 5000);
        assertEquals("Play the game", text("endscreen", R.id.endscreenInstallButtonText));
    }

    @Test
    public void likeSignsInFirstAndButtonsOpenPages() throws Exception {
        show(json("a"), 5000);
        View like = view("bottombar", R.id.likeButtonBarButton);
        // Signed out, the like click starts OAuthActivity instead of sending a like.
        like.performClick();
        Intent login = started();
        assertEquals(OAuthActivity.class.getName(), login.getComponent().getClassName());
        WebView web = PageDriver.webView(Robolectric.buildActivity(OAuthActivity.class, login).setup().get());
        // The WebView client gets the redirect that PageDriver.redirectOf builds from the loaded
        // page; the count then reaches 1 with no second click, so the like waits for sign-in and
        // completes after it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PageDriver.redirectOf(shadowOf(web).getLastLoadedUrl()));
        await(() -> "1".equals(text("bottombar", R.id.likeButtonBarButton)));
        assertEquals(R.drawable.galvera_video_icon_like_active, icon(like));
        like.performClick();
        await(() -> "0".equals(text("bottombar", R.id.likeButtonBarButton)));
        assertEquals(R.drawable.galvera_video_icon_like, icon(like));
        List<String> likes = new ArrayList<>();
        // The server records every request; only those on a likes path are kept, in order, to show
        // one POST then one DELETE for video 1.
        for (PlatformServer.Request r : server.requests()) {
            if (r.path.endsWith("/likes")) {
                likes.add(r.method + " " + r.path);
            }
        }
        assertEquals("[POST /videos/1/likes, DELETE /videos/1/likes]", likes.toString());

        // The comment and galvera buttons both open the video's web page, passed as the "url"
        // extra of the started intent.
        view("bottombar", R.id.commentButtonBarButton).performClick();
        assertEquals(base + "web/videos/1", started().getStringExtra("url"));
        view("bottombar", R.id.galveraButtonBarButton).performClick();
        assertEquals(base + "web/videos/1", started().getStringExtra("url"));
        view("header", R.id.userAvatarButton).performClick();
        assertEquals(base + "web/users/1", started().getStringExtra("url"));
        view("bottombar", R.id.shareButtonBarButton).performClick();
        // Share starts a chooser, so the share intent is read from its EXTRA_INTENT and the page
        // link from that intent's EXTRA_TEXT.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(base + "web/videos/1", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playPauseAndTimelineDrag() throws Exception {
        // A 200 s video, long enough for the 75 s position and the slider's 50 s and 100 s points
        // below.
        show(json("a"), 200_000);
        View play = view("playpausebutton", R.id.galveraControlPlayButton);
        View pause = view("playpausebutton", R.id.galveraControlPauseButton);
        assertNotEquals(play.getVisibility(), pause.getVisibility()); // one of the two while loading
        idle(150);
        assertEquals(PlayerState.STARTED, player.getState());
        assertEquals(View.GONE, play.getVisibility());
        // Pause and play act at once on click, with no idle between, and swap which of the two
        // buttons is visible.
        pause.performClick();
        assertEquals(PlayerState.PAUSED, player.getState());
        assertFalse(media.isReallyPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());
        play.performClick();
        assertEquals(PlayerState.STARTED, player.getState());
        assertEquals(View.VISIBLE, pause.getVisibility());

        idle(75_350); // at 75.4 s of 200 s, a frame is shown
        ((TextureView) player.getChildAt(0)).getSurfaceTextureListener().onSurfaceTextureUpdated(null);
        // idle(0) runs the timeline update queued by the frame callback before the labels are
        // read.
        idle(0);
        // About 75.4 s played gives "01:15" and 200 − 75.4 = 124.6 s left gives "-02:04": both
        // labels drop the fraction of a second.
        assertEquals("01:15", text("timeline", R.id.videoTimeElapsedTextView));
        assertEquals("-02:04", text("timeline", R.id.videoTimeLeftTextView));

        View slider = view("timeline", R.id.videoRangeSlider);
        // The slider's track is inset 12 dp on each side, so x = inset + track/2 is the middle
        // (100 s of 200 s) and inset + track/4 is a quarter (50 s).
        float inset = 12 * activity.getResources().getDisplayMetrics().density;
        float half = inset + (slider.getWidth() - 2 * inset) / 2;
        float quarter = inset + (slider.getWidth() - 2 * inset) / 4;
        // Touching down pauses playback and seeks straight to the touched point, 100 000 ms.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, half, 5, 0));
        idle(0);
        assertEquals(PlayerState.PAUSED, player.getState());
        assertEquals(100_000, player.getCurrentPosition());
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, quarter, 5, 0));
        idle(0);
        assertEquals(100_000, player.getCurrentPosition()); // no more seeks before the release
        // Release seeks to where the finger is, 50 000 ms with a 50 ms tolerance, and resumes
        // playing.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, quarter, 5, 0));
        idle(0);
        assertEquals(PlayerState.STARTED, player.getState());
        assertEquals(50_000, player.getCurrentPosition(), 50);
    }

    @Test
    public void endScreenOffersRelatedReplayAndTheGame() throws Exception {
        JSONObject json = json("a");
        Video next = playable(json("b"), 5000);
        // Only b gets its file; c is created without one, and the related list must hold b alone.
        upload("b");
        json("c"); // its file has not arrived
        show(json, 5000);
        ViewGroup related = (ViewGroup) view("endscreen", R.id.endscreenVideoContainer);
        await(() -> related.getChildCount() == 1); // b, not c
        ImageView thumb = related.getChildAt(0).findViewById(R.id.endscreenThumb);
        await(() -> thumb.getDrawable() != null);
        // 5200 ms covers the 100 ms preparation and all 5000 ms of playback, so the video has
        // completed.
        idle(5200);
        assertEquals(PlayerState.COMPLETED, player.getState());
        view("endscreen", R.id.galveraControlReplayButton).performClick();
        idle(150);
        assertEquals(PlayerState.STARTED, player.getState());
        // Replay restarts from the beginning, within 100 ms of position 0.
        assertEquals(0, player.getCurrentPosition(), 100);

        assertEquals("Play the game", text("endscreen", R.id.endscreenInstallButtonText));
        // For the host's own game, the button launches the host's MyActivity.
        view("endscreen", R.id.endscreenInstallButton).performClick();
        assertEquals(MyActivity.class.getName(), started().getComponent().getClassName());

        await(() -> related.getChildCount() == 1); // the replay asked for them again
        // Clicking a related video loads its URL at the current quality into the media player.
        related.getChildAt(0).performClick();
        assertEquals(DataSource.toDataSource(next.getVideoUrl(player.getQuality())), media.getDataSource());
        idle(150);
        assertEquals(PlayerState.STARTED, player.getState());
        assertEquals("Recording b", text("header", R.id.videoDescription));

        json.getJSONObject("game").put("package_name", "com.other.game");
        player.setVideo(playable(json, 5000));
        idle(150);
        assertEquals("Get the game", text("endscreen", R.id.endscreenInstallButtonText));
        // For a missing game the click pauses at once; the market intent is only seen after
        // idle(0), so the launch is posted to the main looper.
        view("endscreen", R.id.endscreenInstallButton).performClick();
        assertEquals(PlayerState.PAUSED, player.getState());
        idle(0);
        assertEquals("market://details?id=com.other.game", started().getDataString());
    }

    @Test
    public void overlayEventsReachTheHost() throws Exception {
        show(json("a"), 5000);
        idle(150);
        String[] overlays = {"playpausebutton", "bottombar", "header", "endscreen"};
        // Each pair is an index into overlays and a view id; clicks run in this order and the
        // logged events must match it, including the like while signed out.
        int[][] clicks = {{0, R.id.galveraControlPauseButton}, {0, R.id.galveraControlPlayButton}, {1, R.id.likeButtonBarButton},
                {1, R.id.shareButtonBarButton}, {1, R.id.commentButtonBarButton}, {1, R.id.galveraButtonBarButton},
                {2, R.id.userAvatarButton}, {3, R.id.galveraControlReplayButton}, {3, R.id.endscreenInstallButton}};
        for (int[] click : clicks) {
            view(overlays[click[0]], click[1]).performClick();
        }
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Each log line is reduced to the method call sent to the Galvera object.
            events.add(item.msg.replace("UnitySendMessage Galvera.", ""));
        }
        // The profile event carries the uploader's id, 1, as a JSON argument.
        assertEquals("[pauseButtonPressed(), playButtonPressed(), playerLike(), playerShare(), playerComment(), playerGalvera(), "
                + "playerUserProfile({\"user_id\":1}), replayButtonPressed(), playgameButton()]", events.toString());
    }
}
