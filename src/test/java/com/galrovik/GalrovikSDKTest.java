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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    private final LinkedBlockingQueue<String> served = new LinkedBlockingQueue<String>();
    private HttpServer server;

    private Activity start() {
        Engine.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(GalrovikSDK.internalConfigure(activity, true, false));
        return activity;
    }

    @After
    public void stop() {
        if (ReflectionHelpers.getStaticField(GalrovikSDK.class, "sContext") != null) {
            GalrovikSDK.internalTerminate();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** A local server on 127.0.0.1 that serves the body at /creative and 404 elsewhere. */
    private String serve(final byte[] body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            served.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            boolean found = exchange.getRequestURI().getPath().equals("/creative");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(found ? body : new byte[0]);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A video file the media player knows as the device would: its duration and size. */
    private String video(String name, MediaInfo info) throws Exception {
        String uri = "file://" + tmp.newFile(name).getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), info);
        return uri;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static List<Object> events(String name) {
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
        assertArrayEquals(new Object[] {1920, 1080}, Engine.last("on_screen_changed").args);
        int handle = GalrovikSDK.internalRequestVideo(video("a.mp4", new MediaInfo(3000, 0)), false, 0);
        idle(0);
        assertEquals(GalrovikSDK.GALROVIK_STATUS_READY_TO_PLAY, GalrovikSDK.internalGetVideoStatus(handle));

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

        GalrovikSDK.internalTerminate();
        assertEquals(0, GalrovikSDK.internalRequestAd());
    }

    @Test
    public void imageIsReceivedShownLaidOutHiddenAndReleased() throws Exception {
        start();
        File png = tmp.newFile("card.png");
        ImageIO.write(new BufferedImage(1000, 1000, BufferedImage.TYPE_INT_RGB), "png", png);
        int handle = GalrovikSDK.internalRequestImage("file://" + png.getPath());
        assertNotNull(Engine.await("post_image_event", 5000));
        assertEquals(event(event(handle, GalrovikSDK.GALROVIK_EVENT_IMAGE_RECEIVED)), events("post_image_event"));
        assertEquals(GalrovikSDK.GALROVIK_STATUS_READY_TO_PLAY, GalrovikSDK.internalGetImageStatus(handle));

        GalrovikSDK.internalSetupAdView();
        int bottomRight = GalrovikSDK.GALROVIK_PLACEMENT_BOTTOM | GalrovikSDK.GALROVIK_PLACEMENT_RIGHT;
        assertEquals(GalrovikSDK.GALROVIK_RESULT_OK, GalrovikSDK.internalShowImage(handle, bottomRight,
                GalrovikSDK.GALROVIK_SCALING_FULL, GalrovikSDK.GALROVIK_LEVEL_BEHIND, 0, 0, 0, 0));
        GalrovikSDK.internalShowImage(handle, GalrovikSDK.GALROVIK_PLACEMENT_CENTER,
                GalrovikSDK.GALROVIK_SCALING_FILL, GalrovikSDK.GALROVIK_LEVEL_INFRONT, 0, 0, 0, 0);
        FrameLayout.LayoutParams behind = layout("sAdView");
        FrameLayout.LayoutParams front = layout("sAdView2");
        assertEquals(event(1080, 1080, Gravity.BOTTOM | Gravity.RIGHT), event(behind.width, behind.height, behind.gravity));
        assertEquals(event(1920, 1920, Gravity.CENTER), event(front.width, front.height, front.gravity));

        assertEquals(GalrovikSDK.GALROVIK_RESULT_OK, GalrovikSDK.internalHideImage(handle));
        assertTrue(GalrovikSDK.internalReleaseImage(handle));
        assertEquals(GalrovikSDK.GALROVIK_STATUS_FAILED_TO_LOAD, GalrovikSDK.internalGetImageStatus(handle));
        assertEquals(event(event(handle, 0), event(handle, 1), event(handle, 1), event(handle, 2), event(handle, 2)),
                events("post_image_event"));

        Engine.clear();
        int missing = GalrovikSDK.internalRequestImage("file://" + tmp.getRoot() + "/none.png");
        assertNotNull(Engine.await("post_image_event", 5000));
        Thread.sleep(200);
        assertEquals(event(event(missing, GalrovikSDK.GALROVIK_EVENT_IMAGE_FAILED)), events("post_image_event"));
        assertEquals(GalrovikSDK.GALROVIK_STATUS_FAILED_TO_LOAD, GalrovikSDK.internalGetImageStatus(missing));
        assertEquals(GalrovikSDK.GALROVIK_RESULT_INVALID_PARAM, GalrovikSDK.internalShowImage(handle, 0, 0, 0, 0, 0, 0, 0));
    }

    private static FrameLayout.LayoutParams layout(String view) {
        return (FrameLayout.LayoutParams) ((View) ReflectionHelpers.getStaticField(GalrovikSDK.class, view)).getLayoutParams();
    }
}
