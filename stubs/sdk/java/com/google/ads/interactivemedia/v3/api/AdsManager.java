/*
 * Stand-in for the IMA SDK (an ad service): plays one loaded ad through the app's VideoAdPlayer.
 * init loads the chosen media file into the player and reports LOADED; start asks the player to
 * play and reports STARTED when the player says it plays, filling the companion slots that the
 * ad has a companion of the size of. While the video plays it reads the player's progress every
 * 200 ms and reports FIRST_QUARTILE, MIDPOINT and THIRD_QUARTILE as the play head passes them;
 * the video's end gives COMPLETED and ALL_ADS_COMPLETED, a player error an ad error of type PLAY
 * (VAST code 405), a tap on the ad UI container CLICKED. destroy stops the ad and lets go of the
 * player.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdsManager {
    private static final long PROGRESS_INTERVAL_MS = 200;
    private static final AdEvent.AdEventType[] QUARTILES = {
            AdEvent.AdEventType.FIRST_QUARTILE, AdEvent.AdEventType.MIDPOINT, AdEvent.AdEventType.THIRD_QUARTILE};

    private final Ad mAd;
    private final AdDisplayContainer mContainer;
    private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new CopyOnWriteArrayList<AdErrorEvent.AdErrorListener>();
    private final List<AdEvent.AdEventListener> mEventListeners = new CopyOnWriteArrayList<AdEvent.AdEventListener>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mMediaUrl;
    private boolean mStarted;
    private int mQuartilesPassed;

    private final Runnable mProgressCheck = new Runnable() {
        @Override
        public void run() {
            VideoProgressUpdate progress = mContainer.mPlayer.getAdProgress();
            while (progress.getDurationMs() > 0 && mQuartilesPassed < QUARTILES.length
                    && 4 * progress.getCurrentTimeMs() >= (mQuartilesPassed + 1) * progress.getDurationMs()) {
                fire(QUARTILES[mQuartilesPassed++]);
            }
            mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    private final VideoAdPlayer.VideoAdPlayerCallback mPlayerCallback = new VideoAdPlayer.VideoAdPlayerCallback() {
        @Override
        public void onPlay() {
            if (!mStarted) {
                mStarted = true;
                fillCompanionSlots();
                fire(AdEvent.AdEventType.STARTED);
            }
            watchProgress();
        }

        @Override
        public void onPause() {
            mHandler.removeCallbacks(mProgressCheck);
        }

        @Override
        public void onResume() {
            watchProgress();
        }

        @Override
        public void onError() {
            mHandler.removeCallbacks(mProgressCheck);
            AdErrorEvent event = new AdErrorEvent(new AdError(AdError.AdErrorType.PLAY, 405, "the player could not play " + mMediaUrl));
            for (AdErrorEvent.AdErrorListener listener : mErrorListeners) {
                listener.onAdError(event);
            }
        }

        @Override
        public void onEnded() {
            mHandler.removeCallbacks(mProgressCheck);
            fire(AdEvent.AdEventType.COMPLETED);
            fire(AdEvent.AdEventType.ALL_ADS_COMPLETED);
        }
    };

    AdsManager(Ad ad, AdDisplayContainer container) {
        mAd = ad;
        mContainer = container;
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        mErrorListeners.add(listener);
    }

    public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        mErrorListeners.remove(listener);
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        mEventListeners.add(listener);
    }

    public void removeAdEventListener(AdEvent.AdEventListener listener) {
        mEventListeners.remove(listener);
    }

    public void init(AdsRenderingSettings settings) {
        mMediaUrl = mAd.mediaUrlFor(settings.mBitrateKbps);
        mContainer.mPlayer.addCallback(mPlayerCallback);
        mContainer.mAdContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fire(AdEvent.AdEventType.CLICKED);
            }
        });
        mContainer.mPlayer.loadAd(mMediaUrl);
        fire(AdEvent.AdEventType.LOADED);
    }

    public void start() {
        mContainer.mPlayer.playAd();
    }

    public void pause() {
        mContainer.mPlayer.pauseAd();
    }

    public void resume() {
        mContainer.mPlayer.resumeAd();
    }

    public void destroy() {
        mHandler.removeCallbacks(mProgressCheck);
        mContainer.mPlayer.removeCallback(mPlayerCallback);
        mContainer.mPlayer.stopAd();
    }

    private void watchProgress() {
        mHandler.removeCallbacks(mProgressCheck);
        mHandler.postDelayed(mProgressCheck, PROGRESS_INTERVAL_MS);
    }

    private void fillCompanionSlots() {
        for (CompanionAdSlot slot : mContainer.mCompanionSlots) {
            for (int i = 0; i < mAd.mCompanionSizes.size(); i++) {
                int[] size = mAd.mCompanionSizes.get(i);
                if (!slot.isFilled() && size[0] == slot.mWidth && size[1] == slot.mHeight) {
                    slot.fill(mAd.mCompanionResources.get(i));
                }
            }
        }
    }

    private void fire(AdEvent.AdEventType type) {
        AdEvent event = new AdEvent(type, mAd);
        for (AdEvent.AdEventListener listener : mEventListeners) {
            listener.onAdEvent(event);
        }
    }
}
