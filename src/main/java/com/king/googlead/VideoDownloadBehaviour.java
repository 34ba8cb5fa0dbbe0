package com.king.googlead;

import android.content.Context;

import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;

/**
 * How the ad's media file reaches the video view: streamed from its URL or downloaded first.
 */
interface VideoDownloadBehaviour {
    void onUrlRetrieved(String url, Context context, MyVideoView videoView, String userAgent);
    void onAdEventLoaded();
    void onAttemptToUsePreloading(AdsRenderingSettings adsRenderingSettings);
    void onShowAd(MyVideoView videoView);
    AdError.AdErrorBuilder onMediaPlayerError(AdError.AdErrorBuilder adErrorBuilder);
}
