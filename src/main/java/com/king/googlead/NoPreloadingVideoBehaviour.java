/*
 * Implements the download behaviour without preloading: a retrieved URL goes straight to the video
 * view, and a loaded-ad event at once tells the controller that loading is complete. The
 * preloading, show and error hooks change nothing, and the error builder is returned as given.
 */
package com.king.googlead;

import android.content.Context;

import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;

/**
 * No preloading of videos.
 */
class NoPreloadingVideoBehaviour implements VideoDownloadBehaviour {

    private GoogleAdVideoPlayerController mController;

    NoPreloadingVideoBehaviour(GoogleAdVideoPlayerController controller) {
        mController = controller;
    }

    @Override
    public void onUrlRetrieved(String url, Context context, MyVideoView videoView, String userAgent) {
        videoView.setVideoPath(url);
    }

    @Override
    public void onAdEventLoaded() {
        mController.loadComplete();
    }

    @Override
    public void onAttemptToUsePreloading(AdsRenderingSettings adsRenderingSettings) {
        // Nothing to do here
    }

    @Override
    public void onShowAd(MyVideoView videoView) {
        // Do nothing
    }

    @Override
    public AdError.AdErrorBuilder onMediaPlayerError(AdError.AdErrorBuilder adErrorBuilder) {
        return adErrorBuilder;
    }
}
