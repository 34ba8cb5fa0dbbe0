package com.king.googlead;

import android.content.Context;

import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.king.adprovider.AdRunnable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the media file to the device first and plays it from there. Loading is complete once
 * both the download and the ad's LOADED are in; a failed download is a load error.
 */
class PreloadingVideoBehaviour implements VideoDownloadBehaviour {

    private GoogleAdVideoPlayerController mController;
    private File mVideoFile;
    private boolean mIsVideoDownloaded;
    private boolean mIsAdLoaded;

    PreloadingVideoBehaviour(GoogleAdVideoPlayerController controller) {
        mController = controller;
    }

    /**
     * The download runs on its own thread, into a file of this ad's own; its outcome comes back on the main thread.
     */
    @Override
    public void onUrlRetrieved(final String url, final Context context, MyVideoView videoView, String userAgent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mVideoFile = File.createTempFile("ad_video", null, context.getCacheDir());
                    download(url, mVideoFile);
                    new AdRunnable() {
                        public void wrappedCode() {
                            mIsVideoDownloaded = true;
                            loadCompleteWhenReady();
                        }
                    }.postOnMainThread();
                } catch (final IOException ex) {
                    new AdRunnable() {
                        public void wrappedCode() {
                            mController.videoDownloadError(ex.getMessage());
                        }
                    }.postOnMainThread();
                }
            }
        }).start();
    }

    @Override
    public void onAdEventLoaded() {
        mIsAdLoaded = true;
        loadCompleteWhenReady();
    }

    @Override
    public void onAttemptToUsePreloading(AdsRenderingSettings adsRenderingSettings) {
        // The media file is downloaded here, so nothing is asked of IMA
    }

    @Override
    public void onShowAd(MyVideoView videoView) {
        videoView.setVideoPath(mVideoFile.getPath());
    }

    @Override
    public AdError.AdErrorBuilder onMediaPlayerError(AdError.AdErrorBuilder adErrorBuilder) {
        return adErrorBuilder.addToErrorLog("preloadedVideoFile", mVideoFile.getPath() + " (" + mVideoFile.length() + " bytes)");
    }

    private void loadCompleteWhenReady() {
        if (mIsVideoDownloaded && mIsAdLoaded) {
            mController.loadComplete();
        }
    }

    private static void download(String url, File file) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400) {
            throw new IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode() + " for " + url);
        }
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
