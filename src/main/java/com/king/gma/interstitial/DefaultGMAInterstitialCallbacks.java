/*
 * Bridges interstitial events to native code: each instance callback takes the native ad provider
 * handle and forwards it to the static native method of matching name. The handle passes through
 * unchanged, while error codes and close reasons are replaced by fixed values.
 */
package com.king.gma.interstitial;

import com.king.adprovider.AdProviderNameValuePairs;

public class DefaultGMAInterstitialCallbacks implements GMAInterstitialCallbacksNative {
    public void onAdLoadedCb(long adProviderAddress) {
        onAdLoaded(adProviderAddress);
    }

    /**
     * The code argument is dropped; native code always receives 8889 along with the original
     * message and recoverable flag.
     */
    public void onErrorCb(long adProvider, int code, String message, boolean isRecoverable) {
        DefaultGMAInterstitialCallbacks.onError(adProvider, 8889, message, isRecoverable);
    }

    public void onClosedCb(long adProvider, String reason) {
        // Play-completed is sent before closed, so native code sees the session finish before the
        // close arrives.
        DefaultGMAInterstitialCallbacks.onPlayCompleted(adProvider);
        DefaultGMAInterstitialCallbacks.onClosed(adProvider, "AdSessionCompleted"); // always reported as complete, regardless of reason
    }

    public void onEndCardInfoClickedCb(long adProvider) {
        DefaultGMAInterstitialCallbacks.onEndCardInfoClicked(adProvider);
    }

    public void onAdMetaReceivedCb(long adProvider, AdProviderNameValuePairs eventData) {
        DefaultGMAInterstitialCallbacks.onAdMetaReceived(adProvider, eventData);
    }

    public void onPlayCompletedCb(long adProvider) {
        DefaultGMAInterstitialCallbacks.onPlayCompleted(adProvider);
    }

    public static native void onError(long adProvider, int code, String description, boolean isRecoverable);
    public static native void onClosed(long adProvider, String status);
    public static native void onEndCardInfoClicked(long adProvider);
    public static native void onAdMetaReceived(long adProvider, AdProviderNameValuePairs eventData);
    public static native void onPlayCompleted(long adProvider);
    public static native void onAdLoaded(long adProvider);
}
