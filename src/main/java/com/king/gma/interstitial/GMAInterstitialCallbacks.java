/*
 * Events an interstitial backend reports upward, without any native handle; GMAInterstitialImpl
 * implements them and attaches one.
 */
package com.king.gma.interstitial;

import com.king.adprovider.AdProviderNameValuePairs;

public interface GMAInterstitialCallbacks
{
    void onError(String message, boolean isRecoverable);
    void onClosed();
    void onEndCardInfoClicked();
    void onAdMetaReceived(AdProviderNameValuePairs eventData);
    void onAdLoaded();
}
