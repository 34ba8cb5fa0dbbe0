/*
 * Stand-in for the IMA SDK (an ad service): an ad request, the ad tag URL and the display
 * container that the ad is to be played in.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdsRequest {
    String mAdTagUrl;
    AdDisplayContainer mAdDisplayContainer;

    AdsRequest() {
    }

    public void setAdTagUrl(String adTagUrl) {
        mAdTagUrl = adTagUrl;
    }

    public void setAdDisplayContainer(AdDisplayContainer adDisplayContainer) {
        mAdDisplayContainer = adDisplayContainer;
    }
}
