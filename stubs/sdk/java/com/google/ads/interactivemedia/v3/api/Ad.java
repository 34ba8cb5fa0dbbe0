/*
 * Stand-in for the IMA SDK (an ad service): an ad as the loader read it from the VAST: id, ad
 * system, title, creative id, duration in seconds, the wrappers it was reached through, its media
 * files (URL and bitrate) and its companions (size and resource URL).
 */
package com.google.ads.interactivemedia.v3.api;

import java.util.ArrayList;
import java.util.List;

public class Ad {
    private final String mAdId;
    private final String mAdSystem;
    private final String mTitle;
    private final String mCreativeId;
    private final double mDuration;
    private final String[] mAdWrapperIds;
    private final String[] mAdWrapperSystems;
    final List<String> mMediaUrls = new ArrayList<String>();
    final List<Integer> mMediaBitrates = new ArrayList<Integer>();
    final List<int[]> mCompanionSizes = new ArrayList<int[]>();
    final List<String> mCompanionResources = new ArrayList<String>();

    Ad(String adId, String adSystem, String title, String creativeId, double duration,
       List<String> adWrapperIds, List<String> adWrapperSystems) {
        mAdId = adId;
        mAdSystem = adSystem;
        mTitle = title;
        mCreativeId = creativeId;
        mDuration = duration;
        mAdWrapperIds = adWrapperIds.toArray(new String[0]);
        mAdWrapperSystems = adWrapperSystems.toArray(new String[0]);
    }

    public String getAdId() {
        return mAdId;
    }

    public String getAdSystem() {
        return mAdSystem;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getCreativeId() {
        return mCreativeId;
    }

    public double getDuration() {
        return mDuration;
    }

    public String[] getAdWrapperIds() {
        return mAdWrapperIds;
    }

    public String[] getAdWrapperSystems() {
        return mAdWrapperSystems;
    }

    /** The media file whose bitrate is nearest the wanted one; with none wanted (<= 0), the first. */
    String mediaUrlFor(int bitrateKbps) {
        int best = 0;
        for (int i = 1; i < mMediaUrls.size() && bitrateKbps > 0; i++) {
            if (Math.abs(mMediaBitrates.get(i) - bitrateKbps) < Math.abs(mMediaBitrates.get(best) - bitrateKbps)) {
                best = i;
            }
        }
        return mMediaUrls.get(best);
    }
}
