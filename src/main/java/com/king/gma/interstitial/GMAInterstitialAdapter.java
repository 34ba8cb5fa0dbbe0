/*
 * Drives one network-specific interstitial through a pluggable strategy and turns SDK listener
 * events into GMAInterstitialCallbacks calls. load asks the strategy for a request, creates the ad
 * object, wires this adapter as metadata listener plus an anonymous AdListener, then starts
 * loading; show acts only once the strategy reports the current ad loaded. The current ad, the
 * event sink and a metadata cache are state shared by load, the listener callbacks and show, so a
 * new load replaces the ad that show and the failure handler refer to.
 */
package com.king.gma.interstitial;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.AdMetadataListener;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.king.adprovider.AdProviderNameValuePairs;
import com.king.adprovider.Utils;

public class GMAInterstitialAdapter<T_ADS, T_REQUEST>
        extends AdMetadataListener
        implements GMAInterstitialActions {

    /**
     * Maps the four AdRequest error codes to readable text; any other code yields a generic
     * message embedding the number, e.g. 7 gives "Unknown Android error (7)".
     */
    public static String errorCodeToString(int code) {
        switch(code) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return "Internal error. Something happened internally; for instance, an invalid response was received from the ad server.";
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return "Invalid request. The ad request was invalid; for instance, the ad unit ID was incorrect.";
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return "Network error. The ad request was unsuccessful due to network connectivity.";
            case AdRequest.ERROR_CODE_NO_FILL:
                return "No fill. The ad request was successful, but no ad was returned due to lack of ad inventory.";
        }
        return "Unknown Android error (" + code + ")";
    }


    private static final String LOG_TAG = "GMAInterstitialAdapter";
    private GMAInterstitialCallbacks mEvents;
    private Activity mActivity;
    /**
     * Held as a raw type, so its results are cast back to T_ADS and T_REQUEST unchecked in load.
     */
    private IAdsNetworkStrategy mAdsNetwork;


    /**
     * Hides the SDK-specific ad and request types; each method is a thin hook the adapter calls on
     * the object returned by initAds.
     */
    public interface IAdsNetworkStrategy<T_ADS, T_REQUEST>{

        T_ADS initAds();
        T_REQUEST getRequest(String[] customParams, int flags);
        void setAdUnitId(T_ADS ads, String id);
        void setAdMetadataListener(T_ADS ads, AdMetadataListener listener);
        void setAdListener(T_ADS ads, AdListener listener);
        void loadAd(T_ADS ads, T_REQUEST request);
        boolean isLoaded(T_ADS ads);
        void show(T_ADS ads);
        void setAppEventListener(T_ADS ads);
        Bundle getAdMetadata(T_ADS ads);
    }

    public GMAInterstitialAdapter(GMAInterstitialCallbacks events, Activity activity, IAdsNetworkStrategy iAdsNetworkStrategy) {
        mEvents = events;
        mActivity = activity;
        mAdsNetwork = iAdsNetworkStrategy;
    }

    private T_ADS mAd;
    /**
     * Once it holds entries, onAdMetadataChanged returns early, and nothing here clears it.
     */
    private AdProviderNameValuePairs mMetaData = new AdProviderNameValuePairs();

    public void load(String adUnitId, String[] customParams, int flags) {
        try {
            // The request is built before the ad object exists, so a strategy that throws here
            // leaves the previous mAd in place.
            T_REQUEST adRequest = (T_REQUEST)mAdsNetwork.getRequest(customParams, flags);
            mAd = (T_ADS)mAdsNetwork.initAds();
            mAdsNetwork.setAdUnitId(mAd, adUnitId);
            mAdsNetwork.setAdMetadataListener(mAd, this);
            mAdsNetwork.setAdListener(mAd,
                    new AdListener() {

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            Utils.log(LOG_TAG,  "onAdFailedToLoad");
                            String errorMessage = errorCodeToString(errorCode);
                            mEvents.onError(errorMessage, false);
                            // Dropping the ad makes a later show do nothing until the next load.
                            mAd = null;
                        }

                        @Override
                        public void onAdLeftApplication() {
                            mEvents.onEndCardInfoClicked();
                        }

                        @Override
                        public void onAdClosed() {
                            mEvents.onClosed();
                        }

                        @Override
                        public void onAdOpened() {
                            Utils.log(LOG_TAG, "interstitial ad opened");
                        }

                        @Override
                        public void onAdLoaded() {
                            RewardedVideoAd rewardedVideoAd =
                                    MobileAds.getRewardedVideoAdInstance(mActivity);
                            Utils.log(LOG_TAG, "RewarededVideoAd = " + rewardedVideoAd.toString()
                                    + " loaded=" + rewardedVideoAd.isLoaded() + " >>" + rewardedVideoAd.getAdMetadata());
                            mEvents.onAdLoaded();
                        }

                        @Override
                        public void onAdClicked() {
                            Utils.log(LOG_TAG, "onAdClicked");
                        }

                        @Override
                        public void onAdImpression() {

                        }
                    });
            mAdsNetwork.loadAd(mAd, adRequest);

        } catch (Throwable thr) {
            // Any failure while building or wiring the ad is reported as non-recoverable with the
            // exception message appended, so the caller sees an error event rather than an
            // exception.
            mEvents.onError("error loading interstitial ads: " + thr.getMessage(), false);
            Utils.logBreadcrumb(LOG_TAG, "failed to load interstitial ads: " + thr.getMessage());
        }
    }

    public void show() {
        // Both checks are needed: mAd is null before the first load or after a failed one, and a
        // created ad may still be loading.
        if (mAd != null && mAdsNetwork.isLoaded(mAd)) {
            mAdsNetwork.show(mAd);
        }
    }

    @Override
    public void onAdMetadataChanged() {
        // Once the cache holds any entry, later metadata changes are ignored; if parsing leaves it
        // empty, the next change tries again.
        if (!mMetaData.isEmpty())
            return;

        Utils.parseMetaData(mAdsNetwork.getAdMetadata(mAd), mMetaData);
        mEvents.onAdMetaReceived(mMetaData);
    }
}
