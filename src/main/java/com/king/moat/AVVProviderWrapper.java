/*
 * Declares video-ad viewability callbacks: one setup call taking ad info, then playback events
 * that each carry a millisecond playhead string, except onVideoStarted.
 */
package com.king.moat;

public interface AVVProviderWrapper {

    void setUpMoatTracker(String adInfo);

    void onVideoStarted();

    void onVideoFirstQuartile(String playheadMs);

    void onVideoMidPoint(String playheadMs);

    void onVideoThirdQuartile(String playheadMs);

    void onVideoCompleted(String playheadMs);

    void onVideoPaused(String playheadMs);

    void onVideoResumed(String playheadMs);

    void onVideoPlayFailed(String playheadMs);

    void onVolumeChanged(String playheadMs);
}
