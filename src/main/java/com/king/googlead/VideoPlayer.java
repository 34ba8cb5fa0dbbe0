package com.king.googlead;

/**
 * The video player that GoogleAdVideoPlayerWithAdPlayback drives, and the callbacks through which
 * it reports what the video did.
 */
interface VideoPlayer {
    interface PlayerCallback {
        void onUrlRetrieved(String url);
        void onPlay();
        void onPause();
        void onResume();
        void onError(int what, int extra);
        void onCompleted();
    }

    void play();
    void stopPlayback();
    void pause();
    void addPlayerCallback(PlayerCallback videoPlayerCallback);
    void setVideoPath(String videoUrl);
    int getDuration();
    void seekTo(int timeMs);
    int getCurrentPosition();
}
