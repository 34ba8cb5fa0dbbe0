/*
 * Stand-in for the IMA SDK (an ad service): the video player that the app implements and the
 * ads manager drives (load, play, pause, resume, stop, progress), and the callbacks through which
 * the player tells the ads manager what the video did.
 */
package com.google.ads.interactivemedia.v3.api.player;

public interface VideoAdPlayer {
    interface VideoAdPlayerCallback {
        void onPlay();
        void onPause();
        void onResume();
        void onError();
        void onEnded();
    }

    VideoProgressUpdate getAdProgress();
    void loadAd(String url);
    void playAd();
    void stopAd();
    void pauseAd();
    void resumeAd();
    void addCallback(VideoAdPlayerCallback callback);
    void removeCallback(VideoAdPlayerCallback callback);
}
