/*
 * Adapts MyVideoView to the VideoPlayer interface and reports playback events to registered
 * PlayerCallbacks. A private PlaybackState, updated by play, pause, stopPlayback and the view's
 * completion and error listeners, decides whether play reports onPlay or onResume. Callbacks are
 * kept in a list and invoked in registration order; a callback added twice is invoked twice.
 */
package com.king.googlead;

import android.media.MediaPlayer;
import android.widget.MediaController;

import com.king.logging.Logging;

import java.util.ArrayList;
import java.util.List;

class GoogleAdVideoPlayer implements VideoPlayer {
    private static String LOG_TAG = GoogleAdImplementationWrapper.LOG_TAG;

    /**
     * Starts as STOPPED; seekTo never changes it.
     */
    private enum PlaybackState {STOPPED, PAUSED, PLAYING}

    private MyVideoView mVideoView;
    private final List<PlayerCallback> mVideoPlayerCallbacks = new ArrayList<PlayerCallback>(1);
    private PlaybackState mPlaybackState;

    GoogleAdVideoPlayer(VideoAdViews videoAdViews) {
        mVideoView = videoAdViews.getVideoView();

        // Set video MediaController (i.e. play, pause, etc buttons)
        final MediaController mediaController = new MediaController(videoAdViews.getContext());
        mediaController.setAnchorView(mVideoView);

        mPlaybackState = PlaybackState.STOPPED;

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {

                // reset mediaPlayer with its own surface holder for next calls
                mediaPlayer.reset();
                mediaPlayer.setDisplay(mVideoView.getHolder());

                // Completion counts as stopped, so the next play reports onPlay rather than
                // onResume.
                mPlaybackState = PlaybackState.STOPPED;
                for (PlayerCallback videoPlayerCallback : mVideoPlayerCallbacks) {
                    videoPlayerCallback.onCompleted();
                }
            }
        });

        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mPlaybackState = PlaybackState.STOPPED;
                Logging.logError(LOG_TAG, "MediaPlayer Error: " + what);
                for (PlayerCallback videoPlayerCallback : mVideoPlayerCallbacks) {
                    videoPlayerCallback.onError(what, extra);
                }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener and callbacks get onError without onCompleted.
                return true;
            }
        });

    }

    @Override
    public void play() {
        mVideoView.requestFocus();
        mVideoView.start();
        mVideoView.playMusic();

        // The state before this call picks the event: STOPPED gives onPlay, PAUSED gives onResume,
        // and a second play while already PLAYING reports nothing.
        switch (mPlaybackState) {
            case STOPPED:
                for (PlayerCallback videoPlayerCallback : mVideoPlayerCallbacks) {
                    videoPlayerCallback.onPlay();
                }
                break;
            case PAUSED:
                for (PlayerCallback videoPlayerCallback : mVideoPlayerCallbacks) {
                    videoPlayerCallback.onResume();
                }
                break;
            default:
                break;
        }
        mPlaybackState = PlaybackState.PLAYING;
    }

    @Override
    public void stopPlayback() {
        // Unlike pause, stopping fires no callback.
        mVideoView.stopPlayback();
        mPlaybackState = PlaybackState.STOPPED;
    }

    @Override
    public void pause() {
        mVideoView.pause();
        mPlaybackState = PlaybackState.PAUSED;
        for (PlayerCallback videoPlayerCallback : mVideoPlayerCallbacks) {
            videoPlayerCallback.onPause();
        }
    }

    @Override
    public void addPlayerCallback(PlayerCallback videoPlayerCallback) {
        mVideoPlayerCallbacks.add(videoPlayerCallback);
    }

    @Override
    public void setVideoPath(String videoUrl) {
        // There is nothing to do on setting the video URL, but give a callback anyway
        for (PlayerCallback videoPlayerCallback : mVideoPlayerCallbacks) {
            videoPlayerCallback.onUrlRetrieved(videoUrl);
        }
    }

    @Override
    public int getDuration() {
        return mVideoView.getDuration();
    }

    /**
     * Seeking calls resume on the view but neither updates mPlaybackState nor fires callbacks, so
     * after a seek while paused the next play still reports onResume.
     */
    @Override
    public void seekTo(int timeMs) {
        mVideoView.requestFocus();
        mVideoView.seekTo(timeMs);
        mVideoView.resume();
        mVideoView.playMusic();
    }

    @Override
    public int getCurrentPosition() {
        return mVideoView.getCurrentPosition();
    }

}
