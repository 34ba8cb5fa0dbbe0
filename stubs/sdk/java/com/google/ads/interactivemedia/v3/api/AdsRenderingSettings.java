/*
 * Stand-in for the IMA SDK (an ad service): rendering settings; the wanted bitrate picks the
 * ad's media file (-1: the first one).
 */
package com.google.ads.interactivemedia.v3.api;

public class AdsRenderingSettings {
    int mBitrateKbps = -1;

    AdsRenderingSettings() {
    }

    public void setBitrateKbps(int bitrateKbps) {
        mBitrateKbps = bitrateKbps;
    }
}
