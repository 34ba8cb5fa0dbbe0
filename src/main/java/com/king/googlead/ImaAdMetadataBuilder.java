package com.king.googlead;

import android.text.TextUtils;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.king.adprovider.AdProviderNameValuePairs;

/**
 * Turns the IMA ad into the name/value pairs the engine gets, and gives the play head of the video
 * view as adPlayHead, in seconds.
 */
class ImaAdMetadataBuilder {
    private final VideoAdViews mVideoAdViews;

    ImaAdMetadataBuilder(VideoAdViews videoAdViews) {
        mVideoAdViews = videoAdViews;
    }

    /**
     * Wrapper ids and systems are joined with commas, e.g. "w1,w2", and added only when the ad
     * came through wrappers.
     */
    AdProviderNameValuePairs makeFromAdEvent(AdEvent adEvent, float videoDuration) {
        Ad ad = adEvent.getAd();
        AdProviderNameValuePairs metadata = new AdProviderNameValuePairs();
        metadata.add("adId", ad.getAdId());
        metadata.add("adCreativeName", ad.getTitle());
        metadata.add("vastAdSystem", ad.getAdSystem());
        metadata.add("vastCreativeId", ad.getCreativeId());
        metadata.add("adDuration", Float.valueOf(videoDuration));
        if (ad.getAdWrapperIds().length > 0) {
            metadata.add("wrapperAdIds", TextUtils.join(",", ad.getAdWrapperIds()));
            metadata.add("wrapperAdSystems", TextUtils.join(",", ad.getAdWrapperSystems()));
        }
        return metadata;
    }

    AdProviderNameValuePairs makeParametersWithPlayHeadPos() {
        AdProviderNameValuePairs parameters = new AdProviderNameValuePairs();
        parameters.add("adPlayHead", Float.valueOf(mVideoAdViews.getVideoView().getCurrentPosition() / 1000.0f));
        return parameters;
    }
}
