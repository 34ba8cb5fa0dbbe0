/*
 * Stand-in for the IMA SDK (an ad service): where an ad is shown, the app's player, the ad UI
 * container and the companion slots.
 */
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AdDisplayContainer {
    VideoAdPlayer mPlayer;
    ViewGroup mAdContainer;
    final List<CompanionAdSlot> mCompanionSlots = new ArrayList<CompanionAdSlot>();

    AdDisplayContainer() {
    }

    public void setPlayer(VideoAdPlayer player) {
        mPlayer = player;
    }

    public void setAdContainer(ViewGroup adContainer) {
        mAdContainer = adContainer;
    }

    public void setCompanionSlots(Collection<CompanionAdSlot> companionSlots) {
        mCompanionSlots.clear();
        mCompanionSlots.addAll(companionSlots);
    }
}
