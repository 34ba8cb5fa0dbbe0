/*
 * Drives MusicManager against shadowed MediaPlayer and AudioManager objects. start() plays the
 * engine's part. It makes every player recognise the AUDIO bytes as a 3-second clip and throw on
 * calls made in a state that forbids them. Each player created is appended to players, so tests
 * refer to players by creation index. A custom shadow adds gapless chaining, where the player set
 * as next starts when the current one ends; the manager relies on it to continue a loop on a
 * second player. The tests cover cache loading, loop counts, suspend and resume with the saved
 * position, audio focus and ducking, headset plugs, released handles, and focus requests that fail
 * or are delayed.
 */
package com.king.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import engine.Engine;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicManagerTest.ShadowChainingMediaPlayer.class)
public class MusicManagerTest {

    /** The device's gapless chaining: the player set as next starts when the current one completes. */
    @Implements(MediaPlayer.class)
    public static class ShadowChainingMediaPlayer extends ShadowMediaPlayer {
        /**
         * Holds the player passed to setNextMediaPlayer until the current player completes.
         */
        private MediaPlayer mNext;

        @Implementation
        protected void setNextMediaPlayer(MediaPlayer next) {
            mNext = next;
        }

        @Override
        public void invokeCompletionListener() {
            // The next player starts before the completion listener runs, so the manager's
            // listener already sees it playing. Clearing mNext makes it start only once.
            if (mNext != null) {
                mNext.start();
                mNext = null;
            }
            super.invokeCompletionListener();
        }
    }

    private static final byte[] AUDIO = new byte[512];
    static {
        // Fills all 512 bytes with a sine-shaped pattern. Files are matched by their content, so
        // every load of these bytes gets the 3-second media info.
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) (64 * Math.sin(i / 8.0));
    }

    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    private Activity activity;
    private AudioManager audio;

    /**
     * ISO-8859-1 maps each byte to exactly one char, so the string read from a descriptor equals
     * the one built from AUDIO below and matches it as a data source.
     */
    private static String content(FileDescriptor fd) {
        try {
            return new String(new FileInputStream(fd).readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The engine's part: the activity is up, then it makes the manager and resumes it. */
    private MusicManager start() {
        Engine.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The device knows a file by its content: these bytes are 3 seconds of audio.
        DataSource.setFileDescriptorTransform((fd, offset) -> content(fd));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new String(AUDIO, StandardCharsets.ISO_8859_1)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // As on a device, a call in a state that does not allow it throws.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        MusicManager music = new MusicManager();
        music.Resume();
        return music;
    }

    private static void idle(long millis) {
        // idleFor advances the looper clock and runs every message due within that time, including
        // the shadow's scheduled completions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private float volume(int player) {
        return ((ShadowMediaPlayer) shadowOf(players.get(player))).getLeftVolume();
    }

    @Test
    public void loadPlayWithLoopCountsAndStop() throws Exception {
        MusicManager music = start();
        int first = music.LoadResource("music/theme.ogg", AUDIO);
        int second = music.LoadResource("music/theme.ogg", AUDIO);
        assertNotEquals(first, second);
        // A path with a slash is cached under a flattened name: "music/theme.ogg" becomes
        // music_theme.ogg.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(activity.getCacheDir(), "music_theme.ogg").toPath()));

        music.Play(first, 2, 1.5f);
        idle(0);
        assertTrue(music.IsPlaying() && players.get(0).isPlaying());
        assertEquals(3.0f, music.GetTimeLength(), 0f);
        assertEquals(1.5f, music.GetTimePosition(), 0.001f);
        assertEquals(2, music.GetLoopCount());
        // Playback starts 1.5 s into the 3 s clip, so it ends after 1.5 s of idling. By 1.6 s the
        // chained player has run 0.1 s, giving position 0.1 and one loop left.
        idle(1600);
        assertEquals(1, music.GetLoopCount());
        assertTrue(players.get(1).isPlaying());
        assertEquals(0.1f, music.GetTimePosition(), 0.001f);
        // After the second player ends, neither player is playing, yet IsPlaying stays true until
        // Update notices the end.
        idle(3000);
        assertFalse(players.get(0).isPlaying() || players.get(1).isPlaying());
        assertTrue(music.IsPlaying());
        music.Update();
        assertFalse(music.IsPlaying());

        // With loop count 0, playback is still going after 10 s, more than three clip lengths, and
        // the count stays 0.
        music.Play(second, 0, 0f);
        idle(10000);
        assertTrue(music.IsPlaying());
        assertEquals(0, music.GetLoopCount());
        assertTrue(players.get(0).isPlaying() || players.get(1).isPlaying());
        music.Stop();
        assertFalse(music.IsPlaying());
        assertFalse(players.get(0).isPlaying() || players.get(1).isPlaying());
    }

    @Test
    public void suspendResumeAudioFocusAndVolume() {
        MusicManager music = start();
        int handle = music.LoadResource("theme.ogg", AUDIO);
        music.Play(handle, 0, 0f);
        idle(1200);
        music.Suspend();
        // Suspend keeps the 1.2 s position and releases the old player into END.
        assertEquals(1.2f, music.GetTimePosition(), 0.001f);
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) shadowOf(players.get(0))).getState());
        music.Resume();
        idle(0);
        assertTrue(players.get(2).isPlaying());
        // Resume builds new players; the one started, index 2, is sought back to the saved 1200
        // ms.
        assertEquals(1200, players.get(2).getCurrentPosition());

        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A transient loss mutes the player; a duckable loss lowers it to 0.1.
        assertEquals(0f, volume(2), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, volume(2), 0f);
        // While ducked, the player volume is the lower of the set volume and 0.1: setting 0.05
        // gives 0.05, and setting 0.5 gives 0.1.
        music.SetVolume(0.05f);
        assertEquals(0.05f, volume(2), 0f);
        music.SetVolume(0.5f);
        assertEquals(0.1f, volume(2), 0f);
        // A permanent loss disables music and releases the player. A later gain rebuilds the
        // players and restores the 0.5 volume set earlier.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(music.IsEnabled());
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) shadowOf(players.get(2))).getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(0);
        assertTrue(players.get(4).isPlaying());
        assertEquals(0.5f, volume(4), 0f);
    }

    @Test
    public void aPlayAfterALoopStopsTheSecondaryPlayer() {
        MusicManager music = start();
        int first = music.LoadResource("loop.ogg", AUDIO);
        int second = music.LoadResource("jingle.ogg", AUDIO);
        music.Play(first, 0, 0f);
        // After 4.5 s, the 3 s clip has ended on player 0 and the chained player 1 is playing.
        idle(4500);
        assertTrue(players.get(1).isPlaying());

        // A new Play stops the chained player and plays the new handle on player 0, which is still
        // playing 2 s later.
        music.Play(second, 1, 0f);
        idle(0);
        assertTrue(players.get(0).isPlaying());
        assertFalse(players.get(1).isPlaying());
        idle(2000);
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void withoutChainingTheSameHandlePlaysAgainWhilePlayingAndAfterItsEnd() {
        MusicManager music = start();
        // A platform without setNextMediaPlayer: the manager finds no method and keeps one player.
        ReflectionHelpers.setField(music, "mMediaPlayerSetNextMediaPlayer", null);
        music.Suspend();
        music.Resume();
        int handle = music.LoadResource("theme.ogg", AUDIO);
        music.Play(handle, 0, 0f);
        idle(1000);
        // Playing the same handle while it plays restarts it from 0, so 500 ms later the position
        // reads 500.
        music.Play(handle, 1, 0f);
        idle(500);
        assertTrue(music.IsPlaying() && players.get(2).isPlaying());
        assertEquals(500, players.get(2).getCurrentPosition());
        // Once the clip has ended, Update clears IsPlaying. Playing the handle again reuses player
        // 2.
        idle(3000);
        music.Update();
        assertFalse(music.IsPlaying());

        music.Play(handle, 1, 0f);
        idle(0);
        assertTrue(music.IsPlaying() && players.get(2).isPlaying());
    }

    @Test
    public void headsetPlugsAndDeviceQueries() {
        MusicManager music = start();
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        // With no headset present, the manager reports the device speaker.
        assertTrue(music.IsUsingDeviceSpeaker());
        shadowOf(audio).addOutputDevice(headset, false);
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle(0);
        assertFalse(music.IsUsingDeviceSpeaker());
        shadowOf(audio).removeOutputDevice(headset, false);
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle(0);
        assertTrue(music.IsUsingDeviceSpeaker());

        shadowOf(audio).setIsMusicActive(true);
        assertFalse(music.IsExternalMusicPlaying());
        // With the shadow reporting music active, the manager reports external music only once it
        // is suspended.
        music.Suspend();
        assertTrue(music.IsExternalMusicPlaying());
        shadowOf(audio).setStreamMaxVolume(10);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        // A stream volume of 4 out of a maximum of 10 gives 0.4.
        assertEquals(0.4f, music.GetHardwareOutputVolume(), 0.0001f);

        // Suspended, the manager no longer hears plugs.
        shadowOf(audio).addOutputDevice(headset, false);
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle(0);
        assertTrue(music.IsUsingDeviceSpeaker());
    }

    @Test
    public void aReleasedHandleDoesNotPlay() {
        MusicManager music = start();
        int kept = music.LoadResource("music/loop.ogg", AUDIO);
        int released = music.LoadResource("music/loop.ogg", AUDIO);
        // Releasing one of two handles for the same path leaves the cache file in place.
        music.ReleaseResource(released);
        music.Play(released, 0, 0f);
        idle(0);
        assertFalse(music.IsPlaying() || players.get(0).isPlaying());
        assertTrue(new File(activity.getCacheDir(), "music_loop.ogg").exists());

        music.Play(kept, 0, 0f);
        idle(0);
        assertTrue(music.IsPlaying());
        music.ReleaseResource(kept);
        music.Play(kept, 0, 0f);
        idle(0);
        assertFalse(music.IsPlaying() || players.get(0).isPlaying());
    }

    @Test
    public void reloadSuspendedPlayStartPastTheEndUnknownHandleDeniedAndDelayedFocus() throws Exception {
        MusicManager music = start();
        byte[] shorter = {1, 2, 3};
        // Loading the same path again overwrites the cache file, so it holds AUDIO rather than the
        // three earlier bytes.
        music.LoadResource("theme.ogg", shorter);
        int handle = music.LoadResource("theme.ogg", AUDIO);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(activity.getCacheDir(), "theme.ogg").toPath()));

        music.Suspend();
        // A Play while suspended only records the handle and start time: the position reads 2.0,
        // and the player starts at 2000 ms on resume.
        music.Play(handle, 0, 2.0f);
        assertEquals(2.0f, music.GetTimePosition(), 0f);
        music.Resume();
        idle(0);
        assertEquals(2000, players.get(2).getCurrentPosition());

        // A start of 5.0 s is past the 3 s length, so playback starts from 0 instead.
        music.Play(handle, 1, 5.0f);
        idle(0);
        assertTrue(players.get(2).isPlaying());
        assertEquals(0f, music.GetTimePosition(), 0f);
        // An unknown handle such as 99 stops the current playback.
        music.Play(99, 0, 0f);
        assertFalse(music.IsPlaying() || players.get(2).isPlaying());

        music.Play(handle, 0, 0f);
        music.Suspend();
        // When the focus request fails, IsPlaying stays true but the newly built player 4 does not
        // start.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        music.Resume();
        idle(0);
        assertTrue(music.IsPlaying());
        assertFalse(players.get(4).isPlaying());

        music.Suspend();
        // When the focus request is delayed, the new player waits until a focus gain arrives
        // through the listener.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        music.Resume();
        idle(0);
        assertFalse(players.get(6).isPlaying());
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(0);
        assertTrue(players.get(6).isPlaying());
    }
}
