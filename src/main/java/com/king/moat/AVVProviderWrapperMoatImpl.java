/*
 * Reports video-ad playback to a Moat ReactiveVideoTracker. setUpMoatTracker must come first: it
 * creates the tracker and parses a comma-separated ad info string into an id map and a duration.
 * onVideoStarted begins tracking the video view and sends a start event; the other callbacks turn
 * the playhead string into an event of the matching type. Every event goes through
 * sendEventToMoatTracker, which drops it when no tracker exists and otherwise dispatches it on the
 * main thread.
 */
package com.king.moat;

import android.os.Looper;
import android.view.View;

import com.king.googlead.GoogleAdImplementationWrapper;
import com.moat.analytics.mobile.king.MoatAdEvent;
import com.moat.analytics.mobile.king.MoatAdEventType;
import com.moat.analytics.mobile.king.MoatFactory;
import com.moat.analytics.mobile.king.ReactiveVideoTracker;
import com.moat.analytics.mobile.king.ReactiveVideoTrackerPlugin;

import java.util.HashMap;

/**
 * Implementation of the Moat Wrapper interface. This class is able to setup a Moat tracker and send event to it.
 */
public class AVVProviderWrapperMoatImpl implements AVVProviderWrapper
{

    /**
     * Partner code given to the plugin when the tracker is created.
     */
    private static final String PARTNER_CODE = "YOUR_MOAT_PARTNER_CODE";

    /**
     * Token positions in adInfo: id, then title, then duration in seconds, as in "id,title,30.7".
     */
    private static final int AD_ID = 0;
    private static final int AD_TITLE = 1;
    private static final int AD_DURATION = 2;

    private MoatFactory mMoatFactory;
    private ReactiveVideoTracker mMoatVideoTracker;

    private HashMap<String, String> mAdIds;
    private Integer mAdDurationInMillis;
    private View mVideoView;

    public AVVProviderWrapperMoatImpl()
    {
        GoogleAdImplementationWrapper.log("AVVProviderWrapperMoatImpl: ctor");
    }

    /**
     * If the video views are absent this returns with the tracker still null, so every later event
     * is only logged and dropped.
     */
    public void setUpMoatTracker(String adInfo) {
        GoogleAdImplementationWrapper.log("AVVProviderWrapperMoatImpl: setUpMoatTracker");

        if (GoogleAdImplementationWrapper.mVideoAdViews == null)
        {
            return;
        }

        mMoatFactory = MoatFactory.create(GoogleAdImplementationWrapper.mVideoAdViews.getActivity());
        mMoatVideoTracker = mMoatFactory.createCustomTracker(new ReactiveVideoTrackerPlugin(PARTNER_CODE));

        // Fewer than three tokens throws ArrayIndexOutOfBoundsException, and a non-numeric
        // duration throws NumberFormatException below.
        String[] tokenized = adInfo.split(",");
        mAdIds = createAdIdMap(tokenized);

        Double durationInSeconds = Double.valueOf(tokenized[AD_DURATION]);
        // Scaled to milliseconds before rounding: "30.7" gives 30700 ms.
        mAdDurationInMillis = (int) Math.round(durationInSeconds * 1000);

        mVideoView = GoogleAdImplementationWrapper.mVideoAdViews.getVideoView();

    }

    /**
     * Maps the first two tokens to level3 and level4, leaves level1 and level2 empty, and fills
     * the slicers with the app package name and a fixed player type.
     */
    private HashMap<String, String> createAdIdMap(String[] tokenized) {
        final String esa = "";
        final String adGroup = "";
        final String adId = tokenized[AD_ID];
        final String creative = tokenized[AD_TITLE];
        final String appBundleId = GoogleAdImplementationWrapper.mVideoAdViews.getContext().getPackageName();
        final String playerType = "USER_INITIATED";
        HashMap<String, String> adIds = new HashMap<String, String>();
        adIds.put("level1", esa);
        adIds.put("level2", adGroup);
        adIds.put("level3", adId);
        adIds.put("level4", creative);
        adIds.put("slicer1", appBundleId);
        adIds.put("slicer2", playerType);
        return adIds;
    }

    @Override
    public void onVideoStarted() {
        Runnable myRunnable = new Runnable()
        {
            @Override
            public void run() {
                GoogleAdImplementationWrapper.log("AVVProviderWrapperMoatImpl: initialize tracker");

                mMoatVideoTracker.trackVideoAd(mAdIds, mAdDurationInMillis, mVideoView);
            }
        };
        if (mMoatVideoTracker != null) {
            GoogleAdImplementationWrapper.mVideoAdViews.getActivity().runOnUiThread(myRunnable);
        }

        // The start event carries no playhead.
        sendEventToMoatTracker(new MoatAdEvent(MoatAdEventType.AD_EVT_START, MoatAdEvent.TIME_UNAVAILABLE));

        GoogleAdImplementationWrapper.log("AVVProviderWrapperMoatImpl: onVideoStarted()");

    }

    @Override
    public void onVideoFirstQuartile(String playheadMs) {
        Integer playhead = getPlayhead(playheadMs);

        sendEventToMoatTracker(new MoatAdEvent(MoatAdEventType.AD_EVT_FIRST_QUARTILE, playhead));
        GoogleAdImplementationWrapper.log("AVVProviderWrapperMoatImpl: onVideoFirstQuartile(): " + playhead);

    }

    @Override
    public void onVideoMidPoint(String playheadMs) {
        Integer playhead = getPlayhead(playheadMs);

        sendEventToMoatTracker(new MoatAdEvent(MoatAdEventType.AD_EVT_MID_POINT, playhead));
        GoogleAdImplementationWrapper.log("AVVProviderWrapperMoatImpl: onVideoMidPoint(): " + playhead);
    }

    @Override
    public void onVideoThirdQuartile(String playheadMs) {
        Integer playhead = getPlayhead(playheadMs);

        sendEventToMoatTracker(new MoatAdEvent(MoatAdEventType.AD_EVT_THIRD_QUARTILE, playhead));
        GoogleAdImplementationWrapper.log("AVVProviderWrapperMoatImpl: onVideoThirdQuartile(): " + playhead);

    }

    @Override
    public void onVideoCompleted(String playheadMs) {
        Integer playhead = getPlayhead(playheadMs);

        sendEventToMoatTracker(new MoatAdEvent(MoatAdEventType.AD_EVT_COMPLETE, playhead));
        GoogleAdImplementationWrapper.log("AVVProviderWrapperMoatImpl: onVideoCompleted(): " + playhead);

    }

    @Override
    public void onVideoPaused(String playheadMs) {
        Integer playhead = getPlayhead(playheadMs);

        sendEventToMoatTracker(new MoatAdEvent(MoatAdEventType.AD_EVT_PAUSED, playhead));
        GoogleAdImplementationWrapper.log("AVVProviderWrapperMoatImpl: onVideoPaused(): " + playhead);

    }

    @Override
    public void onVideoResumed(String playheadMs) {
        Integer playhead = getPlayhead(playheadMs);

        // A resume is reported as a playing event.
        sendEventToMoatTracker(new MoatAdEvent(MoatAdEventType.AD_EVT_PLAYING, playhead));
        GoogleAdImplementationWrapper.log("AVVProviderWrapperMoatImpl: onVideoResumed(): " + playhead);

    }

    @Override
    public void onVideoPlayFailed(String playheadMs) {
        Integer playhead = getPlayhead(playheadMs);

        // A failed play is reported as a stopped event.
        sendEventToMoatTracker(new MoatAdEvent(MoatAdEventType.AD_EVT_STOPPED, playhead));
        GoogleAdImplementationWrapper.log("AVVProviderWrapperMoatImpl: onVideoPlayFailed(): " + playhead);

    }

    @Override
    public void onVolumeChanged(String playheadMs) {
        Integer playhead = getPlayhead(playheadMs);

        sendEventToMoatTracker(new MoatAdEvent(MoatAdEventType.AD_EVT_VOLUME_CHANGE, playhead));
        GoogleAdImplementationWrapper.log("AVVProviderWrapperMoatImpl: onVolumeChanged(): " + playhead);

    }

    /**
     * "15000" stays 15000, while "0" or any negative value becomes TIME_UNAVAILABLE; non-numeric
     * text throws NumberFormatException.
     */
    private Integer getPlayhead(String playheadMs) {
        Integer playhead = Integer.parseInt(playheadMs);
        if (playhead <= 0) {
            playhead = MoatAdEvent.TIME_UNAVAILABLE;
        }
        return playhead;
    }

    /**
     * Dispatches directly when already on the main thread; otherwise queues the dispatch on the
     * activity's UI thread, keeping calls in order.
     */
    private void sendEventToMoatTracker(final MoatAdEvent event)
    {
        if (mMoatVideoTracker == null) {
            GoogleAdImplementationWrapper.log("There was a problem setting up moat. The tracker is null.");

        } else {
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                mMoatVideoTracker.dispatchEvent(event);
            } else {
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mMoatVideoTracker.dispatchEvent(event);
                    }
                };
                GoogleAdImplementationWrapper.mVideoAdViews.getActivity().runOnUiThread(myRunnable);
            }
        }
    }

}
