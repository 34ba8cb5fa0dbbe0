/*
 * Native-facing form of the interstitial events: each method carries the native ad provider
 * handle, plus an error code, close status or play-completed signal that the Java-side callbacks
 * lack.
 */
package com.king.gma.interstitial;

import com.king.adprovider.AdProviderNameValuePairs;

public interface GMAInterstitialCallbacksNative
{
    void onErrorCb(long adProvider, int code, String description, boolean isRecoverable);
    void onClosedCb(long adProvider, String status);
    void onEndCardInfoClickedCb(long adProvider);
    void onAdMetaReceivedCb(long adProvider, AdProviderNameValuePairs eventData);
    void onPlayCompletedCb(long adProvider);
    void onAdLoadedCb(long adProvider);

}
