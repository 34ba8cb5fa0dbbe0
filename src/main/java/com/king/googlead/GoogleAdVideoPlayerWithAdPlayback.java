/*
 * Adapts a player to the IMA VideoAdPlayer interface and relays the player's playback events back
 * to the callbacks IMA registers. init() builds the adapter and registers one player callback, so
 * it must run before getVideoAdPlayer returns anything but null and before any event is relayed.
 * The mIsAdDisplayed flag, shared by both sides, gates relaying: loadAd, playAd and setAsDisplayed
 * set it, while init, an error or completion clear it. savePosition and restorePosition keep a
 * playback position across a stop.
 */
package com.king.googlead;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a GoogleAdVideoPlayer and exposes it as an IMA VideoAdPlayer. Playback
 * events from the wrapped player are forwarded to the registered ad callbacks
 * while an ad is displayed.
 */
public class GoogleAdVideoPlayerWithAdPlayback {

    /**
     * Filled through the adapter's addCallback and removeCallback and iterated by every relayed
     * event; the initial capacity of 1 only sizes the list.
     */
    private final List<VideoAdPlayer.VideoAdPlayerCallback> mAdCallbacks = new ArrayList<VideoAdPlayer.VideoAdPlayerCallback>(1);

    private VideoAdPlayer mVideoAdPlayer;
    private VideoPlayer mVideoPlayer;
    /**
     * While false, play, pause, resume, error and completion events from the player are dropped
     * rather than forwarded to mAdCallbacks.
     */
    private boolean mIsAdDisplayed;
    private ContentProgressProvider mContentProgressProvider;
    private ViewGroup mAdUiContainer;
    /**
     * Holds whatever getCurrentPosition returned at savePosition; init resets it to 0, so
     * restorePosition before any save seeks to 0.
     */
    private int mSavedVideoPosition;
    private MediaPlayerErrorListener mMediaPlayerErrorListener;
    private OnUrlRetrievedListener mOnUrlRetrievedListener;

    public GoogleAdVideoPlayerWithAdPlayback(GoogleAdVideoPlayer videoPlayer, ViewGroup adUiContainer, OnUrlRetrievedListener callback,
                                             MediaPlayerErrorListener errorListener) {
        mVideoPlayer = videoPlayer;
        mAdUiContainer = adUiContainer;
        mOnUrlRetrievedListener = callback;
        mMediaPlayerErrorListener = errorListener;
    }

    public void setAsDisplayed() {
        mIsAdDisplayed = true;
    }

    /**
     * Each call builds a new adapter and calls addPlayerCallback again on the same player, besides
     * resetting the flag and saved position.
     */
    public void init() {
        mIsAdDisplayed = false;
        mSavedVideoPosition = 0;

        mVideoAdPlayer = new VideoAdPlayer() {

            @Override
            public VideoProgressUpdate getAdProgress() {
                // Reports not ready until an ad is flagged as displayed and the duration is
                // positive, e.g. a duration of 0 before the media is prepared yields
                // VIDEO_TIME_NOT_READY.
                if (!mIsAdDisplayed || mVideoPlayer.getDuration() <= 0) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                return new VideoProgressUpdate(mVideoPlayer.getCurrentPosition(), mVideoPlayer.getDuration());
            }

            @Override
            public void loadAd(String url) {
                mVideoPlayer.setVideoPath(url);
                // Setting the flag at load lets play events that arrive after this call be relayed
                // to IMA.
                mIsAdDisplayed = true;
            }

            @Override
            public void playAd() {
                mIsAdDisplayed = true;
                mVideoPlayer.play();
            }

            @Override
            public void stopAd() {
                mVideoPlayer.stopPlayback();
            }

            @Override
            public void pauseAd() {
                mVideoPlayer.pause();
            }

            @Override
            public void resumeAd() {
                // Resuming goes through the same path as playing, so it also sets the flag again
                // before calling play.
                playAd();
            }

            @Override
            public void addCallback(VideoAdPlayer.VideoAdPlayerCallback callback) {
                mAdCallbacks.add(callback);
            }

            @Override
            public void removeCallback(VideoAdPlayer.VideoAdPlayerCallback callback) {
                mAdCallbacks.remove(callback);
            }
        };

        mVideoPlayer.addPlayerCallback(new VideoPlayer.PlayerCallback() {
            @Override
            public void onUrlRetrieved(String url) {
                // URL retrieval is forwarded whether or not an ad is flagged as displayed, and
                // skipped when no listener was given.
                if (mOnUrlRetrievedListener != null) {
                    mOnUrlRetrievedListener.onUrlRetrieved(url);
                }
            }

            @Override
            public void onPlay() {
                if (mIsAdDisplayed) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                        callback.onPlay();
                    }
                }
            }

            @Override
            public void onPause() {
                if (mIsAdDisplayed) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                        callback.onPause();
                    }
                }
            }

            @Override
            public void onResume() {
                if (mIsAdDisplayed) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                        callback.onResume();
                    }
                }
            }

            @Override
            public void onError(int what, int extra) {
                // On an error while an ad is shown, IMA callbacks hear first, then the error
                // listener gets the raw what and extra codes, and the flag is cleared so later
                // events are dropped until the next load or play.
                if (mIsAdDisplayed) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                        callback.onError();
                    }
                    if (mMediaPlayerErrorListener != null) {
                        mMediaPlayerErrorListener.mediaPlayerError(what, extra);
                    }
                    mIsAdDisplayed = false;
                }
            }

            @Override
            public void onCompleted() {
                if (mIsAdDisplayed) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                        callback.onEnded();
                    }
                    // Clearing after completion stops any further events from this player reaching
                    // IMA until an ad is loaded or played again.
                    mIsAdDisplayed = false;
                }
            }
        });

    }

    public ViewGroup getAdUiContainer() {
        return mAdUiContainer;
    }

    public VideoAdPlayer getVideoAdPlayer() {
        return mVideoAdPlayer;
    }

    public boolean getIsAdDisplayed() {
        return mIsAdDisplayed;
    }


    public ContentProgressProvider getContentProgressProvider() {
        return mContentProgressProvider;
    }

    /**
     * Unlike savePosition, this stops without recording the current position.
     */
    public void forceStop() {
        mVideoPlayer.stopPlayback();
    }

    public void savePosition() {
        mSavedVideoPosition = mVideoPlayer.getCurrentPosition(); // Must do this before calling stopPlayback
        mVideoPlayer.stopPlayback();
    }

    public void restorePosition() {
        mVideoPlayer.seekTo(mSavedVideoPosition);
    }

    public interface OnUrlRetrievedListener {
        public void onUrlRetrieved(String url);
    }

    public interface MediaPlayerErrorListener {
        public void mediaPlayerError(int what, int extra);
    }
}
