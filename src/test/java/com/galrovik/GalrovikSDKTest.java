package com.galrovik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.king.core.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import engine.Engine;

/** The engine's part: calls the Java entry points as the native ad core does, on a 1920x1080 display. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class GalrovikSDKTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    /**
     * Filled by the create listener set in start, in creation order, so index 0 is the first
     * player a test made; size addresses players by this index.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    /**
     * Server handlers run on the server's own thread, so they pass request lines and progress
     * marks through this blocking queue, which the test polls with a timeout.
     */
    private final LinkedBlockingQueue<String> served = new LinkedBlockingQueue<String>();
    private HttpServer server;

    /**
     * Engine is cleared first so each test sees only its own calls; setup() takes MainActivity
     * through create, start and resume before the SDK is configured with it, and a false from
     * configure fails the test at once.
     */
    private Activity start() {
        Engine.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(GalrovikSDK.internalConfigure(activity, true, false));
        return activity;
    }

    @After
    public void stop() {
        // Terminate is skipped when GalrovikSDK's static sContext is null; a started server is
        // stopped with no delay.
        if (ReflectionHelpers.getStaticField(GalrovikSDK.class, "sContext") != null) {
            GalrovikSDK.internalTerminate();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** A local server on 127.0.0.1 that serves the body at /creative and 404 elsewhere. */
    private String serve(final byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, and the returned base URL uses the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            served.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            boolean found = exchange.getRequestURI().getPath().equals("/creative");
            // A length of -1 sends no body, so any path but /creative answers 404 with empty
            // content, while /creative gets 200 with the exact body length.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(found ? body : new byte[0]);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A video file that the media player knows as the device would: its duration and timed events. */
    private String video(String name, MediaInfo info) throws Exception {
        // The file stays empty: the shadow player takes the duration and preparation delay from
        // the MediaInfo registered for this exact data source, so MediaInfo(3000, 100) becomes
        // ready after 100 ms and then lasts 3000 ms.
        String uri = "file://" + tmp.newFile(name).getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), info);
        return uri;
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs whatever falls due; idle(0) runs
        // only work already due, such as a prepare with no delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static List<Object> events(String name) {
        // One argument list per recorded call, in call order, so a single equality check covers
        // the whole sequence and its length.
        List<Object> found = new ArrayList<Object>();
        for (Engine.Call call : Engine.calls(name)) {
            found.add(Arrays.asList(call.args));
        }
        return found;
    }

    private static List<Object> event(Object... args) {
        return Arrays.asList(args);
    }

    @Test
    public void configureReportsTheDisplayAndLifecycleSwitchesTheRunningState() throws Exception {
        start();
        // The reported size matches the 1920x1080 qualifiers in @Config.
        assertArrayEquals(new Object[] {1920, 1080}, Engine.last("on_screen_changed").args);
        int handle = GalrovikSDK.internalRequestVideo(video("a.mp4", new MediaInfo(3000, 0)), false, 0);
        idle(0);
        assertEquals(GalrovikSDK.GALROVIK_STATUS_READY_TO_PLAY, GalrovikSDK.internalGetVideoStatus(handle));

        // Play is refused before the first internalOnResume, and refused again after a pause or a
        // stop until the next resume.
        assertEquals(GalrovikSDK.GALROVIK_RESULT_NOT_READY, GalrovikSDK.internalPlayVideo(handle, 0));
        assertTrue(GalrovikSDK.internalOnResume());
        assertTrue(GalrovikSDK.internalOnPause());
        assertEquals(GalrovikSDK.GALROVIK_RESULT_NOT_READY, GalrovikSDK.internalPlayVideo(handle, 0));
        GalrovikSDK.internalOnResume();
        assertTrue(GalrovikSDK.internalOnStop());
        assertEquals(GalrovikSDK.GALROVIK_RESULT_NOT_READY, GalrovikSDK.internalPlayVideo(handle, 0));
        GalrovikSDK.internalOnResume();
        assertEquals(GalrovikSDK.GALROVIK_RESULT_OK, GalrovikSDK.internalPlayVideo(handle, 0));
        assertEquals(event(handle, GalrovikSDK.GALROVIK_EVENT_VIDEO_STARTED_PLAYING, 2), event(Engine.last("post_video_event").args));

        // After terminate, internalRequestAd returns 0 instead of a handle.
        GalrovikSDK.internalTerminate();
        assertEquals(0, GalrovikSDK.internalRequestAd());
    }

    @Test
    public void imageIsReceivedShownLaidOutHiddenAndReleased() throws Exception {
        start();
        File png = tmp.newFile("card.png");
        // A real 1000x1000 PNG is written, so the image decodes to a known square.
        ImageIO.write(new BufferedImage(1000, 1000, BufferedImage.TYPE_INT_RGB), "png", png);
        int handle = GalrovikSDK.internalRequestImage("file://" + png.getPath());
        // The event comes later, so the test waits up to 5000 ms for it before checking the single
        // received entry and the status.
        assertNotNull(Engine.await("post_image_event", 5000));
        assertEquals(event(event(handle, GalrovikSDK.GALROVIK_EVENT_IMAGE_RECEIVED)), events("post_image_event"));
        assertEquals(GalrovikSDK.GALROVIK_STATUS_READY_TO_PLAY, GalrovikSDK.internalGetImageStatus(handle));

        GalrovikSDK.internalSetupAdView();
        int bottomRight = GalrovikSDK.GALROVIK_PLACEMENT_BOTTOM | GalrovikSDK.GALROVIK_PLACEMENT_RIGHT;
        assertEquals(GalrovikSDK.GALROVIK_RESULT_OK, GalrovikSDK.internalShowImage(handle, bottomRight,
                GalrovikSDK.GALROVIK_SCALING_FULL, GalrovikSDK.GALROVIK_LEVEL_BEHIND, 0, 0, 0, 0));
        GalrovikSDK.internalShowImage(handle, GalrovikSDK.GALROVIK_PLACEMENT_CENTER,
                GalrovikSDK.GALROVIK_SCALING_FILL, GalrovikSDK.GALROVIK_LEVEL_INFRONT, 0, 0, 0, 0);
        // The behind level is laid out in sAdView and the in-front level in sAdView2.
        FrameLayout.LayoutParams behind = layout("sAdView");
        FrameLayout.LayoutParams front = layout("sAdView2");
        // For a square on 1920x1080, FULL scales to the shorter side, giving 1080x1080 at the
        // bottom right, while FILL scales to the longer side, giving 1920x1920 centred.
        assertEquals(event(1080, 1080, Gravity.BOTTOM | Gravity.RIGHT), event(behind.width, behind.height, behind.gravity));
        assertEquals(event(1920, 1920, Gravity.CENTER), event(front.width, front.height, front.gravity));

        assertEquals(GalrovikSDK.GALROVIK_RESULT_OK, GalrovikSDK.internalHideImage(handle));
        assertTrue(GalrovikSDK.internalReleaseImage(handle));
        // A released handle reports FAILED_TO_LOAD.
        assertEquals(GalrovikSDK.GALROVIK_STATUS_FAILED_TO_LOAD, GalrovikSDK.internalGetImageStatus(handle));
        // Five entries: the received one, one for each show, and one each for the hide and the
        // release.
        assertEquals(event(event(handle, 0), event(handle, 1), event(handle, 1), event(handle, 2), event(handle, 2)),
                events("post_image_event"));

        // Cleared so that only the missing file's event is compared.
        Engine.clear();
        int missing = GalrovikSDK.internalRequestImage("file://" + tmp.getRoot() + "/none.png");
        awaitDownload();
        assertEquals(event(event(missing, GalrovikSDK.GALROVIK_EVENT_IMAGE_FAILED)), events("post_image_event"));
        assertEquals(GalrovikSDK.GALROVIK_STATUS_FAILED_TO_LOAD, GalrovikSDK.internalGetImageStatus(missing));
        // The old handle was released, so showing it is refused whatever the other arguments are.
        assertEquals(GalrovikSDK.GALROVIK_RESULT_INVALID_PARAM, GalrovikSDK.internalShowImage(handle, 0, 0, 0, 0, 0, 0, 0));
    }

    @Test
    public void anImageWhoseBytesDoNotDecodeFailsToLoad() throws Exception {
        start();
        // With invalid data disallowed, ShadowBitmapFactory decodes these text bytes to null
        // instead of a placeholder bitmap, so loading must fail.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File junk = tmp.newFile("junk.png");
        Files.write(junk.toPath(), "not an image".getBytes("UTF-8"));
        int handle = GalrovikSDK.internalRequestImage("file://" + junk.getPath());
        awaitDownload();
        assertEquals(event(event(handle, GalrovikSDK.GALROVIK_EVENT_IMAGE_FAILED)), events("post_image_event"));
        assertEquals(GalrovikSDK.GALROVIK_STATUS_FAILED_TO_LOAD, GalrovikSDK.internalGetImageStatus(handle));
    }

    @Test
    public void aResourceImageReplacesTheBitmapShownBefore() {
        MediaBackgroundView view = new MediaBackgroundView(start());
        view.updateImage(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888), 0, 0, 1, 0, 0, 0, 0);
        view.updateImageFromResource(android.R.drawable.ic_media_play, 0, 0, 2, 0, 0, 0, 0);
        int width = activity.getResources().getDrawable(android.R.drawable.ic_media_play).getIntrinsicWidth();
        // After the resource call, the width is the drawable's intrinsic width rather than the
        // earlier 300, and mHandle holds the 2 passed with the resource, not the 1 passed with the
        // bitmap.
        assertEquals(event(width, 2), event(view.getImageWidth(), view.mHandle));
    }

    /** The size the device reads from the video's own header once it is known. */
    private void size(int player, int width, int height) {
        // The shadow keeps the size in private fields, set here by reflection; the player at that
        // index exists once internalRequestVideo has returned.
        ShadowMediaPlayer shadow = shadowOf(players.get(player));
        ReflectionHelpers.setField(shadow, "videoWidth", width);
        ReflectionHelpers.setField(shadow, "videoHeight", height);
    }

    @Test
    public void videoIsReceivedPlayedPausedResumedFinishedStoppedAndQueried() throws Exception {
        start();
        GalrovikSDK.internalOnResume();
        int main = GalrovikSDK.internalRequestVideo(video("main.mp4", new MediaInfo(3000, 100)), false, 0);
        size(0, 640, 480);
        assertEquals(GalrovikSDK.GALROVIK_STATUS_PENDING, GalrovikSDK.internalGetVideoStatus(main));
        // The 100 ms preparation delay keeps the video pending until the clock has moved 100 ms.
        idle(100);
        assertEquals(GalrovikSDK.GALROVIK_STATUS_READY_TO_PLAY, GalrovikSDK.internalGetVideoStatus(main));
        // The size comes back in the upper 32 bits of a long, width for query 0 and height for
        // query 1: 640 becomes 640L << 32, which is 2748779069440.
        assertEquals(640L << 32, new GalrovikSDK().internalQueryInt(0, main));
        assertEquals(480L << 32, new GalrovikSDK().internalQueryInt(1, main));
        assertEquals(3000, GalrovikSDK.internalGetVideoDuration(main));
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        assertEquals(7, GalrovikSDK.internalGetVideoVolume(main));

        // Orientation 1 makes playback request portrait, and releasing the video later restores
        // unspecified.
        GalrovikSDK.internalSetOrientation(main, 1);
        assertEquals(GalrovikSDK.GALROVIK_RESULT_OK, GalrovikSDK.internalPlayVideo(main, 0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(GalrovikSDK.GALROVIK_STATUS_PLAYING, GalrovikSDK.internalGetVideoStatus(main));
        FrameLayout.LayoutParams fitted = layout("sVideoView");
        // The 640x480 video is fitted to the 1080 display height: 1080 × 640 / 480 = 1440, so the
        // view is 1440x1080.
        assertEquals(event(1440, 1080), event(fitted.width, fitted.height));
        idle(1000);
        // Position follows the looper clock: 1000 ms of idle after play gives 1000.
        assertEquals(1000, GalrovikSDK.internalGetVideoPosition(main));
        assertTrue(GalrovikSDK.internalPauseVideo(main));
        assertTrue(GalrovikSDK.internalResumeVideo(main));
        // Another 2000 ms reaches the 3000 ms duration, so the video finishes.
        idle(2000);
        assertEquals(GalrovikSDK.GALROVIK_STATUS_FINISHED, GalrovikSDK.internalGetVideoStatus(main));
        assertTrue(GalrovikSDK.internalReleaseVideo(main));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        int linear = GalrovikSDK.internalRequestVideo(video("linear.mp4", new MediaInfo(5000, 0)), true, 0);
        size(1, 640, 480);
        idle(0);
        // The linear ad's window is set before play; the 640x480 video fits the 640x360 window by
        // its height: 360 × 640 / 480 = 480, so sAdVideoView is 480x360.
        assertEquals(GalrovikSDK.GALROVIK_RESULT_OK, GalrovikSDK.internalUpdateVideoWindow(linear, 0, 0, 640, 360, false));
        GalrovikSDK.internalPlayVideo(linear, 0);
        fitted = layout("sAdVideoView");
        assertEquals(event(480, 360), event(fitted.width, fitted.height));
        idle(1500);
        assertTrue(GalrovikSDK.internalStopVideo(linear));
        // The last number of each final entry matches the elapsed play time: 3000 when main
        // finished and 1500 when linear was stopped.
        assertEquals(event(event(main, 0, 0), event(main, 1, 2), event(main, 6, 0), event(main, 7, 2), event(main, 2, 3000),
                event(linear, 0, 0), event(linear, 1, 2), event(linear, 3, 1500)), events("post_video_event"));
    }

    @Test
    public void anErrorWhilePlayingPostsFailedAndNothingAfterIt() throws Exception {
        start();
        GalrovikSDK.internalOnResume();
        MediaInfo info = new MediaInfo(3000, 0);
        // The shadow raises MEDIA_ERROR_UNKNOWN, with extra MEDIA_ERROR_IO, 500 ms into playback.
        info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        int handle = GalrovikSDK.internalRequestVideo(video("broken.mp4", info), false, 0);
        idle(0);
        GalrovikSDK.internalPlayVideo(handle, 0);
        // Running well past the error and then stopping must add no entry after the failure entry.
        idle(3000);
        GalrovikSDK.internalStopVideo(handle);
        assertEquals(GalrovikSDK.GALROVIK_STATUS_FAILED_TO_LOAD, GalrovikSDK.internalGetVideoStatus(handle));
        assertEquals(event(event(handle, 0, 0), event(handle, 1, 2), event(handle, -1, 0)), events("post_video_event"));
    }

    @Test
    public void anHttpVideoWithABufferTargetIsReceivedOnceWhenBuffered() throws Exception {
        start();
        String uri = serve(new byte[64]) + "/creative";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new MediaInfo(3000, 0));
        int handle = GalrovikSDK.internalRequestVideo(uri, false, 50);
        idle(0);
        MediaPlayer player = players.get(0);
        // The buffering listener the SDK registered is read from the player's private field and
        // called directly with chosen percentages.
        MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
        buffering.onBufferingUpdate(player, 95);
        // 95 keeps the video pending; the first 100 makes it ready, and the repeated 100 posts no
        // second event.
        assertEquals(GalrovikSDK.GALROVIK_STATUS_PENDING, GalrovikSDK.internalGetVideoStatus(handle));
        buffering.onBufferingUpdate(player, 100);
        buffering.onBufferingUpdate(player, 100);
        assertEquals(GalrovikSDK.GALROVIK_STATUS_READY_TO_PLAY, GalrovikSDK.internalGetVideoStatus(handle));
        assertEquals(event(event(handle, 0, 0)), events("post_video_event"));
    }

    @Test
    public void unknownHandlesAndUnreadableSourcesAreRefused() throws Exception {
        start();
        String missing = "file://" + tmp.getRoot() + "/none.mp4";
        // setDataSource throws FileNotFoundException for this source, so the request returns 0 and
        // the player it created ends in the END state.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new FileNotFoundException(missing));
        assertEquals(0, GalrovikSDK.internalRequestVideo(missing, false, 0));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        // 42 was never issued, so every call with it is refused and the duration query answers -1.
        assertFalse(GalrovikSDK.internalReleaseVideo(42));
        assertEquals(GalrovikSDK.GALROVIK_RESULT_INVALID_PARAM, GalrovikSDK.internalPlayVideo(42, 0));
        assertEquals(GalrovikSDK.GALROVIK_RESULT_INVALID_PARAM, GalrovikSDK.internalUpdateVideoWindow(42, 0, 0, 1, 1, true));
        assertEquals(GalrovikSDK.GALROVIK_RESULT_INVALID_PARAM, new GalrovikSDK().internalQueryInt(0, 42));
        assertEquals(-1, GalrovikSDK.internalGetVideoDuration(42));
    }

    @Test
    public void releasingAnUnknownHandleLeavesThePlayingVideoAsItWas() throws Exception {
        start();
        GalrovikSDK.internalOnResume();
        int main = GalrovikSDK.internalRequestVideo(video("main.mp4", new MediaInfo(3000, 0)), false, 0);
        idle(0);
        GalrovikSDK.internalPlayVideo(main, 0);
        idle(500);
        // Releasing an unknown handle must not disturb the playing video: main is stopped after
        // 1000 ms in total and reports 1000.
        assertFalse(GalrovikSDK.internalReleaseVideo(4242));
        idle(500);
        assertTrue(GalrovikSDK.internalStopVideo(main));
        assertEquals(event(event(main, 0, 0), event(main, 1, 2), event(main, 3, 1000)), events("post_video_event"));
    }

    private static int background(String dialog) {
        // The dialog comes from GalrovikSDK's static field, and its window background is expected
        // to be a ColorDrawable.
        Dialog found = ReflectionHelpers.getStaticField(GalrovikSDK.class, dialog);
        return ((ColorDrawable) found.getWindow().getDecorView().getBackground()).getColor();
    }

    /** Starts and resumes, then requests a main video and a linear ad, both prepared. */
    private int[] mainAndLinear() throws Exception {
        start();
        GalrovikSDK.internalOnResume();
        // Durations of 30000 ms keep both videos from finishing during a test, and a zero
        // preparation delay lets idle(0) prepare both.
        int main = GalrovikSDK.internalRequestVideo(video("main.mp4", new MediaInfo(30000, 0)), false, 0);
        int linear = GalrovikSDK.internalRequestVideo(video("linear.mp4", new MediaInfo(30000, 0)), true, 0);
        idle(0);
        return new int[] {main, linear};
    }

    @Test
    public void windowUpdatesReachTheDialogOfTheirOwnVideo() throws Exception {
        int[] videos = mainAndLinear();
        int linear = videos[1];
        GalrovikSDK.internalPlayVideo(linear, 0);
        // With the last flag true, the window update turns the linear ad's own dialog black; the
        // main video's dialog is checked the same way only after main plays and the linear ad is
        // released.
        assertEquals(GalrovikSDK.GALROVIK_RESULT_OK, GalrovikSDK.internalUpdateVideoWindow(linear, 0, 0, 640, 360, true));
        assertEquals(Color.BLACK, background("sAdVideoDialog"));

        GalrovikSDK.internalPlayVideo(videos[0], 0);
        assertTrue(GalrovikSDK.internalReleaseVideo(linear));
        idle(0);
        assertEquals(GalrovikSDK.GALROVIK_RESULT_OK, GalrovikSDK.internalUpdateVideoWindow(videos[0], 0, 0, 640, 360, true));
        assertEquals(Color.BLACK, background("sVideoDialog"));
    }

    /** Waits until the latest download task has finished and handed its wake lock back. */
    private static void awaitDownload() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds; each round runs the main looper so
        // results posted there are delivered, and the loop ends once the latest wake lock is
        // released.
        for (int i = 0; i < 500 && ShadowPowerManager.getLatestWakeLock().isHeld(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadsHandTheCappedBytesOrTheFailureToTheEngine() throws Exception {
        start();
        byte[] body = new byte[10000];
        for (int i = 0; i < body.length; i++) {
            // Byte values cycle every 256, so a truncated copy can be compared with the body byte
            // by byte, not only by length.
            body[i] = (byte) i;
        }
        String base = serve(body);
        // Capped at 5000 bytes over HTTP, while the file download with cap 0 must deliver all
        // 10000.
        int capped = GalrovikSDK.internalRequestDownload(base + "/creative", 5000);
        awaitDownload();
        File file = tmp.newFile("data.bin");
        Files.write(file.toPath(), body);
        int whole = GalrovikSDK.internalRequestDownload("file://" + file.getPath(), 0);
        awaitDownload();
        List<Engine.Call> done = Engine.calls("on_download_complete");
        // Completions are checked in request order, which holds because each download is awaited
        // before the next starts.
        assertEquals(event(capped, whole), event(done.get(0).arg(0), done.get(1).arg(0)));
        assertArrayEquals(Arrays.copyOf(body, 5000), (byte[]) done.get(0).arg(1));
        assertArrayEquals(body, (byte[]) done.get(1).arg(1));

        int notFound = GalrovikSDK.internalRequestDownload(base + "/none", 0);
        awaitDownload();
        int missing = GalrovikSDK.internalRequestDownload("file://" + tmp.getRoot() + "/none.bin", 0);
        awaitDownload();
        List<Engine.Call> failed = Engine.calls("on_download_failed");
        assertEquals(2, failed.size());
        // A 404 with no body fails with "No data received", while a missing file fails with the
        // exception's string, which begins with its class name.
        assertEquals(event(notFound, "No data received"), event(failed.get(0).args));
        assertEquals(missing, failed.get(1).arg(0));
        assertTrue(((String) failed.get(1).arg(1)).startsWith("java.io.FileNotFoundException"));
    }

    /** A local server that sends the first part of a chunked body, waits for go, then sends the rest or breaks off. */
    private String serveInParts(byte[] first, byte[] rest, CountDownLatch go) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of 0 makes the response chunked, so the headers do not tell the client how
            // much is coming.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(first);
            // Flushed so the first part reaches the client before the handler blocks on go; "first
            // part" then tells the test that the download is under way.
            out.flush();
            served.add("first part");
            try {
                go.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            if (rest == null) {
                // Throwing from the handler aborts the exchange, so the client sees the body break
                // off.
                throw new IOException("broken off");
            }
            out.write(rest);
            out.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/creative";
    }

    @Test
    public void downloadsBrokenOffOrCancelledHandOverNoPartialData() throws Exception {
        start();
        // A latch at 0 lets the handler go on at once, and the null rest breaks the body off after
        // 5000 bytes: one failure, no completion, no partial data.
        int broken = GalrovikSDK.internalRequestDownload(serveInParts(new byte[5000], null, new CountDownLatch(0)), 0);
        awaitDownload();
        assertEquals(0, Engine.calls("on_download_complete").size());
        assertEquals(1, Engine.calls("on_download_failed").size());
        assertEquals(broken, Engine.last("on_download_failed").arg(0));
        server.stop(0);
        served.clear();

        CountDownLatch go = new CountDownLatch(1);
        final List<String> results = new ArrayList<String>();
        DownloadTask task = new DownloadTask(activity, new DownloadTask.OnDownloadCompleted() {
            public void onDownloadCompleted(DownloadTask task, byte[] result) {
                results.add("completed " + result.length);
            }

            public void onDownloadFailed(DownloadTask task, String errorMessage) {
                results.add("failed " + errorMessage);
            }
        }, 0);
        // The task is run directly so that its callbacks can be seen; it is cancelled after the
        // first part arrives and before the server sends the rest.
        task.execute(serveInParts(new byte[5000], new byte[5000], go));
        assertNotNull(served.poll(5, TimeUnit.SECONDS));
        task.cancel(true);
        go.countDown();
        awaitDownload();
        // A cancelled task must still release its wake lock and call neither callback.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(new ArrayList<String>(), results);
    }

    @Test
    public void aLinkThatNoAppCanOpenIsRefused() {
        start();
        // checkActivities(true) makes startActivity fail when no activity resolves the intent, so
        // this unknown scheme cannot be opened.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(GalrovikSDK.internalGoToURI("galrovik-none://offer?id=7"));
    }

    @Test
    public void adControlsFollowBothMasksAndTapsReachTheEngine() throws Exception {
        int[] videos = mainAndLinear();
        int main = videos[0];
        int linear = videos[1];
        GalrovikSDK.internalPlayVideo(main, 0);
        back(ShadowDialog.getLatestDialog());
        GalrovikSDK.internalPlayVideo(linear, 1);
        Dialog controls = ShadowDialog.getLatestDialog();
        // The controls dialog's content holds the ad area, exit button, link and time text as
        // children 0 to 3, in that order.
        ViewGroup content = controls.findViewById(android.R.id.content);
        View exit = content.getChildAt(1);
        View link = content.getChildAt(2);
        TextView time = (TextView) content.getChildAt(3);
        assertEquals(event(View.VISIBLE, View.INVISIBLE, View.INVISIBLE), visibility(exit, link, time));

        content.getChildAt(0).performClick();
        link.performClick();
        exit.performClick();
        back(controls);
        List<String> taps = new ArrayList<String>();
        // Only the tap and exit calls are kept, in order: ad area, link, exit button, then the
        // back key, which also counts as exit or skip.
        for (Engine.Call call : Engine.calls()) {
            if (call.name.startsWith("on_tap_") || call.name.equals("on_exit_or_skip")) {
                taps.add(call.name);
            }
        }
        assertEquals(Arrays.asList("on_tap_ad", "on_tap_link", "on_exit_or_skip", "on_exit_or_skip"), taps);

        GalrovikSDK.internalShowLink(true);
        GalrovikSDK.internalShowAdTime(true, 125.4f, 1, 3);
        // 125.4 seconds shows as 2.05, two minutes and five seconds with the fraction dropped, and
        // index 1 of 3 shows as 2/3.
        assertEquals("Ad 2/3 : (2.05)", time.getText().toString());
        assertEquals(event(View.INVISIBLE, View.VISIBLE, View.VISIBLE), visibility(exit, link, time));
        GalrovikSDK.internalShowExitButton(true);
        GalrovikSDK.internalShowAdComponents(0x8 | 0x10, false);
        assertEquals(event(View.VISIBLE, View.INVISIBLE, View.INVISIBLE), visibility(exit, link, time));
        GalrovikSDK.setComponentLayout(3, false, true, false, 0, 0, 0, 0, 0, 0);
        GalrovikSDK.internalShowAdComponents(0x8 | 0x10, true);
        GalrovikSDK.internalShowExitButton(false);
        assertEquals(event(View.INVISIBLE, View.INVISIBLE, View.VISIBLE), visibility(exit, link, time));
        GalrovikSDK.internalShowAdTime(true, -1f, 1, 3);
        // A negative time leaves out the time part.
        assertEquals("Ad 2/3", time.getText().toString());
    }

    private static void back(Dialog dialog) {
        // Down then up, the way a real key press arrives.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static List<Object> visibility(View... views) {
        List<Object> found = new ArrayList<Object>();
        for (View view : views) {
            found.add(view.getVisibility());
        }
        return found;
    }

    @Test
    public void goToAndPostAUriAndIssueAdHandles() throws Exception {
        start();
        // The URI is opened through an ACTION_VIEW intent that carries it as data.
        assertTrue(GalrovikSDK.internalGoToURI("https://example.org/offer?id=7"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(event(Intent.ACTION_VIEW, "https://example.org/offer?id=7"), event(view.getAction(), view.getDataString()));
        String base = serve(new byte[] {'o', 'k'});
        assertTrue(GalrovikSDK.internalPostURI(base + "/creative?event=start"));
        // The request is made off the test thread, so the test waits up to five seconds for the
        // request line.
        assertEquals("GET /creative?event=start", served.poll(5, TimeUnit.SECONDS));

        GalrovikSDK.internalTerminate();
        assertEquals(0, GalrovikSDK.internalRequestAd());
        start();
        // After a fresh start, ad handles count again from 1.
        assertEquals(event(1, 2), event(GalrovikSDK.internalRequestAd(), GalrovikSDK.internalRequestAd()));
    }

    private static FrameLayout.LayoutParams layout(String view) {
        // The static view field is read by reflection, and its layout params are expected to be
        // FrameLayout's.
        return (FrameLayout.LayoutParams) ((View) ReflectionHelpers.getStaticField(GalrovikSDK.class, view)).getLayoutParams();
    }
}
