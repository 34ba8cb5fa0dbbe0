/*
 * Drives GoogleAdImplementationWrapper through its ad states and checks what reaches the engine. A
 * local HTTP server serves VAST wrapper and inline documents plus two fake video files. setUp
 * starts that server on a free loopback port, builds MainActivity and clears the engine log;
 * mRequests records every request URI. The helpers wait for a named engine call in a given state
 * (await), reduce the log for one ad address to readable lines (seen), load an ad up to
 * ReadyToPlay, and advance playback (playTo). The query string of the VAST URL picks the main
 * media file and whether companion ads are included.
 */
package com.king.googlead;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.king.adprovider.AdProvider.ErrorCode;
import com.king.adprovider.AdProvider.NonStateEvent;
import com.king.adprovider.AdProvider.State;
import com.king.adprovider.AdProviderNameValuePairs;
import com.king.core.MainActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import engine.Engine;
import engine.ShadowAdProvider;

@RunWith(RobolectricTestRunner.class)
public class GoogleAdImplementationWrapperTest {
    /**
     * Served as /hi.mp4 and /lo.mp4; the preload tests compare a downloaded file against these
     * bytes to tell which file was played.
     */
    private static final byte[] MEDIA = "video bytes made for the check".getBytes();
    private static final byte[] LOW = "other video bytes".getBytes();
    /**
     * Copy-on-write because the server handler adds entries from its own thread while the test
     * thread reads them.
     */
    private final List<String> mRequests = new CopyOnWriteArrayList<String>();
    private HttpServer mServer;
    private String mBase;
    private ActivityController<MainActivity> mActivity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; mBase is built from the port actually bound.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            mRequests.add(exchange.getRequestURI().toString());
            // Any other path, such as /gone, /gone.mp4 or the companion images, gets no body and a
            // 404, which the error tests rely on.
            byte[] body = path.equals("/hi.mp4") ? MEDIA : path.equals("/lo.mp4") ? LOW : path.equals("/wrap") ? wrapper(query).getBytes()
                    : path.equals("/vast") ? vast(query).getBytes() : null;
            // A length of -1 tells HttpServer that the response has no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mActivity = Robolectric.buildActivity(MainActivity.class).setup();
        Engine.clear();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private String wrapper(String query) {
        return "<VAST version=\"3.0\"><Ad id=\"w-1\"><Wrapper><AdSystem>WrapNet</AdSystem>"
                + "<VASTAdTagURI><![CDATA[" + mBase + "/vast?" + query + "]]></VASTAdTagURI></Wrapper></Ad></VAST>";
    }

    /** An 8 s ad with a 300 and a 900 kbps media file (m= names the latter), companions with c=1. */
    private String vast(String query) {
        // Companions are included only when the query contains c=1; the portrait 320x480 one is
        // listed first.
        String companions = !query.contains("c=1") ? "" : "<Creative><CompanionAds>"
                + "<Companion width=\"320\" height=\"480\"><StaticResource>" + mBase + "/p.png</StaticResource></Companion>"
                + "<Companion width=\"480\" height=\"320\"><StaticResource>" + mBase + "/l.png</StaticResource></Companion>"
                + "</CompanionAds></Creative>";
        return "<VAST version=\"3.0\"><Ad id=\"ad-7\"><InLine><AdSystem>CheckAds</AdSystem><AdTitle>Check video</AdTitle>"
                + "<Creatives><Creative id=\"cr-3\"><Linear><Duration>00:00:08.000</Duration><MediaFiles>"
                + "<MediaFile bitrate=\"300\">" + mBase + "/lo.mp4</MediaFile>"
                + "<MediaFile bitrate=\"900\">" + mBase + "/" + query.replaceAll(".*m=([^&]*).*", "$1") + "</MediaFile>"
                + "</MediaFiles></Linear></Creative>" + companions + "</Creatives></InLine></Ad></VAST>";
    }

    private static Engine.Call await(String name, State state) throws InterruptedException {
        // Polls for up to 500 rounds of 10 ms, about 5 s, because loading runs off the main
        // thread. Each round idles the main looper first so that posted engine calls are
        // delivered.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Engine.Call call : Engine.calls(name)) {
                // A null state matches the first call of that name whatever its arguments are;
                // otherwise the call's first argument must equal the state's value.
                if (state == null || call.arg(0).equals(state.value)) {
                    return call;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " " + state + " in " + Engine.calls());
    }

    /** What reached the engine for one address, e.g. "moveTo Playing", "VideoMidPoint 4.1". */
    private static List<String> seen(long address) {
        List<String> seen = new ArrayList<String>();
        for (Engine.Call call : Engine.calls()) {
            // The second argument is read only when it is name-value pairs. Its adPlayHead, such
            // as 4.1, is appended after the event name.
            Object params = call.args.length > 1 ? call.arg(1) : null;
            String head = params instanceof AdProviderNameValuePairs ? " " + ((AdProviderNameValuePairs) params).getValue("adPlayHead", "") : "";
            // endsWith("oveTo") matches both moveTo and tryMoveTo. For these calls and for
            // sendAdProviderEvent, the ad address is the third argument.
            if (call.name.endsWith("oveTo") && call.arg(2).equals(address)) {
                // trim removes the lone space left when there is no play head.
                seen.add((call.name + " " + State.values()[(Integer) call.arg(0)] + head).trim());
            } else if (call.name.equals("sendAdProviderEvent") && call.arg(2).equals(address)) {
                seen.add(NonStateEvent.values()[(Integer) call.arg(0)] + head);
            }
        }
        // Clearing the log means each call to seen reports only what happened since the previous
        // one.
        Engine.clear();
        return seen;
    }

    private GoogleAdImplementationWrapper loadToReadyToPlay(long address, String query, boolean preload) throws Exception {
        GoogleAdImplementationWrapper ad = new GoogleAdImplementationWrapper();
        ad.onEnterInit(address);
        // Loading reaches LoadingAd before onEnterLoadingAd is called; after that call the engine
        // asks for ReadyToPlay through tryMoveTo.
        ad.onEnterLoading(mBase + query, 900, preload, "rewarded");
        await("moveTo", State.LoadingAd);
        ad.onEnterLoadingAd();
        await("tryMoveTo", State.ReadyToPlay);
        return ad;
    }

    private static void playTo(MyVideoView video, int positionMs) {
        video.seekTo(positionMs);
        // Idling 250 ms of main-looper time lets delayed main-thread work observe the new
        // position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    @Test
    public void loadFillsTheTagUrlAndReportsTheAdsMetadataThenItsMediaUrl() throws Exception {
        GoogleAdImplementationWrapper ad = new GoogleAdImplementationWrapper();
        ad.onEnterInit(0xA1L);
        assertNull(ad.getVideoView());
        assertEquals(0.0, ad.getVideoDuration(), 0);
        // The tag contains placeholders; the recorded request below shows them filled with
        // android, 320x480 and p.
        ad.onEnterLoading(mBase + "/wrap?p=[PLATFORM]&s=[COMPANION_WIDTH]x[COMPANION_HEIGHT]&o=[DEVICE_ORIENTATION]&m=hi.mp4", 900, false, "rewarded");

        AdProviderNameValuePairs metadata = (AdProviderNameValuePairs) await("moveTo", State.LoadingAd).arg(1);
        // The first request is the wrapper fetch; the inline VAST is fetched after it.
        assertEquals("/wrap?p=android&s=320x480&o=p&m=hi.mp4", mRequests.get(0));
        String[] names = {"adId", "adCreativeName", "vastAdSystem", "vastCreativeId", "adDuration", "wrapperAdIds", "wrapperAdSystems"};
        Object[] values = new Object[names.length];
        for (int i = 0; i < names.length; i++) {
            values[i] = metadata.getValue(names[i]);
        }
        // The metadata combines the inline ad's fields with the wrapper's ad id and ad system. The
        // duration 00:00:08.000 becomes 8.0f seconds.
        assertArrayEquals(new Object[] {"ad-7", "Check video", "CheckAds", "cr-3", 8.0f, "w-1", "WrapNet"}, values);
        assertEquals(8.0, ad.getVideoDuration(), 0);

        ad.onEnterLoadingAd();
        AdProviderNameValuePairs ready = (AdProviderNameValuePairs) await("tryMoveTo", State.ReadyToPlay).arg(1);
        // Without preload, the view streams the 900 kbps file named by m=, so /lo.mp4 at 300 is
        // passed over.
        assertEquals(mBase + "/hi.mp4", ready.getValue("mainAssetURL"));
        MyVideoView video = (MyVideoView) ad.getVideoView();
        assertEquals(mBase + "/hi.mp4", shadowOf(video).getVideoPath());

        // After terminate, entering AboutToPlay must not start playback: the view ends stopped and
        // hidden.
        ad.terminate();
        ad.onEnterAboutToPlay();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        assertFalse(video.isShown());
    }

    @Test
    public void playReportsQuartilesVolumeAndPausesThenCompletesIntoTheCompanionUntilClosed() throws Exception {
        GoogleAdImplementationWrapper ad = loadToReadyToPlay(0xA2L, "/vast?m=hi.mp4&c=1", false);
        MyVideoView video = (MyVideoView) ad.getVideoView();
        // The shadow has no duration of its own, so 8000 ms is set to match the 8 s in the VAST.
        shadowOf(video).setDuration(8000);
        Engine.clear();

        ad.onEnterAboutToPlay();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.isShown());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals(AudioManager.STREAM_MUSIC, mActivity.get().getVolumeControlStream());
        // Quarter, half and three quarters of 8 s are 2, 4 and 6 s. Seeking to 2.1, 4.1 and 6.1 s
        // therefore yields one quartile event each, with that play head.
        playTo(video, 2100);
        playTo(video, 4100);
        playTo(video, 6100);
        AudioManager audio = (AudioManager) mActivity.get().getSystemService(Context.AUDIO_SERVICE);
        // Setting the volume is followed by a settings-change notification so that a content
        // observer on the volume setting fires.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        mActivity.get().getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("moveTo Playing", "tryMoveTo Playing", "VideoFirstQuartile 2.1", "VideoMidPoint 4.1",
                "VideoThirdQuartile 6.1", "VideoVolumeChanged 6.1"), seen(0xA2L));

        mActivity.pause();
        // Both the activity pause and the state entry happen; the later assertion shows that the
        // volume change while paused produces no event.
        ad.onEnterPlayingPaused();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        mActivity.get().getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        mActivity.resume();
        ad.onEnterPlayingResumed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // Seeking to 8000 first means completion reports a play head of 8.0.
        video.seekTo(8000);
        shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
        // Because the VAST has companions, completion continues to DisplayingCompanionAd; the
        // preload test shows the case without companions going to AdSessionCompleted.
        assertEquals(Arrays.asList("tryMoveTo PlayingPaused 6.1", "tryMoveTo PlayingResumed 6.1", "tryMoveTo PlayingResumed 8.0",
                "moveTo PlayCompleted 8.0", "moveTo DisplayingCompanionAd", "tryMoveTo PlayingResumed 8.0",
                "tryMoveTo PlayCompleted 8.0", "tryMoveTo DisplayingCompanionAd"), seen(0xA2L));

        ad.onEnterDisplayingCompanionAd();
        shadowOf(Looper.getMainLooper()).idle();
        // Child 2 of the video's parent holds the companion. The portrait image is chosen, and its
        // URL is kept as the content description.
        ViewGroup companion = (ViewGroup) ((ViewGroup) video.getParent()).getChildAt(2);
        assertTrue(companion.isShown());
        assertEquals(mBase + "/p.png", companion.getChildAt(0).getContentDescription());
        // A back press while the companion is shown ends the session.
        mActivity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mActivity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList("moveTo AdSessionCompleted"), seen(0xA2L));
        // A further back key on the video and a click on the parent's child 4 must not report the
        // session end a second time.
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ((ViewGroup) video.getParent()).getChildAt(4).performClick();
        assertEquals(Arrays.asList("moveTo AdSessionCompleted"), seen(0xA2L));
        ad.onEnterAdSessionCompleted();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(video.isShown());
    }

    @Test
    public void unfetchableTagIsALoadErrorAndAPlayerErrorWhilePlayingAShowErrorWithThePlayHead() throws Exception {
        GoogleAdImplementationWrapper ad = new GoogleAdImplementationWrapper();
        ad.onEnterInit(0xA3L);
        ShadowAdProvider.enter(0xA3L, State.Loading);
        ad.onEnterLoading(mBase + "/gone", 900, false, "rewarded");
        Engine.Call loadError = await("moveToLoadErrorState", null);
        // A tag URL that returns 404 gives a LOAD error with code 301 for this address.
        assertArrayEquals(new Object[] {"LOAD", 301, 0xA3L}, new Object[] {loadError.arg(0), loadError.arg(1), loadError.arg(3)});
        assertTrue(loadError.arg(2).toString().startsWith("{IMAAdErrorMessage=cannot fetch " + mBase + "/gone"));

        ad = loadToReadyToPlay(0xA4L, "/vast?m=hi.mp4", false);
        MyVideoView video = (MyVideoView) ad.getVideoView();
        shadowOf(video).setDuration(8000);
        ad.onEnterAboutToPlay();
        playTo(video, 3000);
        // A player error at 3 s, with extra code -1004, becomes a PLAY error 405 carrying the
        // media URL and a play head of 3.0.
        shadowOf(video).getOnErrorListener().onError(new MediaPlayer(), 1, -1004);
        assertArrayEquals(new Object[] {"PLAY", 405, "{IMAAdErrorMessage=the player could not play " + mBase + "/hi.mp4}", 3.0f, 0xA4L},
                Engine.last("moveToShowErrorState").args);
        ad.onEnterPlayFailed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(video.isShown());
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void preloadingPlaysTheDownloadedFileAndAFailedDownloadIsALoadError() throws Exception {
        GoogleAdImplementationWrapper ad = loadToReadyToPlay(0xA5L, "/vast?m=hi.mp4", true);
        MyVideoView video = (MyVideoView) ad.getVideoView();
        ad.onEnterAboutToPlay();
        shadowOf(Looper.getMainLooper()).idle();
        // With preload, the view plays a local file whose bytes equal the served /hi.mp4, so the
        // file was downloaded before play.
        assertArrayEquals(MEDIA, Files.readAllBytes(new File(shadowOf(video).getVideoPath()).toPath()));
        // Called only to clear the engine log.
        seen(0xA5L);
        // No seek happens here, so the play head stays 0.0, and with no companions completion goes
        // straight to AdSessionCompleted.
        shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
        assertEquals(Arrays.asList("tryMoveTo PlayingResumed 0.0", "moveTo PlayCompleted 0.0", "moveTo AdSessionCompleted",
                "tryMoveTo PlayingResumed 0.0", "tryMoveTo PlayCompleted 0.0", "tryMoveTo AdSessionCompleted"), seen(0xA5L));

        ad = new GoogleAdImplementationWrapper();
        ad.onEnterInit(0xA6L);
        ad.onEnterLoading(mBase + "/vast?m=gone.mp4", 900, true, "rewarded");
        await("moveTo", State.LoadingAd);
        ad.onEnterLoadingAd();
        // A 404 on the media download surfaces as LOAD_ERR with VIDEO_DOWNLOAD_FAILED, and
        // ReadyToPlay is never requested.
        assertArrayEquals(new Object[] {"LOAD_ERR", ErrorCode.VIDEO_DOWNLOAD_FAILED.value, "{IMAAdErrorMessage=HTTP 404 for " + mBase + "/gone.mp4}", 0xA6L},
                await("moveToLoadErrorState", null).args);
        assertNull(Engine.last("tryMoveTo"));
    }

    @Test
    public void twoPreloadedAdsEachPlayTheirOwnDownload() throws Exception {
        GoogleAdImplementationWrapper first = loadToReadyToPlay(0xB1L, "/vast?m=lo.mp4", true);
        Engine.clear();
        // Loading a second preloaded ad must not replace the first ad's download: the first ad
        // still plays the LOW bytes.
        loadToReadyToPlay(0xB2L, "/vast?m=hi.mp4", true);
        first.onEnterAboutToPlay();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(LOW, Files.readAllBytes(new File(shadowOf((MyVideoView) first.getVideoView()).getVideoPath()).toPath()));
    }
}
