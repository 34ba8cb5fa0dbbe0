/*
 * Wraps a Facebook RewardedVideoAd and relays its events to native code through static native
 * methods, each given the address stored by load. The constructor initializes Audience Network and
 * registers for activity lifecycle callbacks. load then builds and loads a fresh ad inside a
 * posted AdRunnable, and show displays it once it is loaded. SDK callbacks and the resume handler
 * read the address under the object's lock, the same lock resetPointerToAdProviderAddress takes to
 * zero it. mIsShowing, set by show, lets a resume of the host activity with a main-launcher intent
 * also report a close.
 */
package com.king.facebookrv;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.abm.logging.Logging;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.facebook.ads.internal.settings.AdInternalSettings;
import com.king.adprovider.AdRunnable;
import com.king.fan.AudienceNetworkInitializeHelper;

/**
 * This class works as a wrapper class for Facebook RewardedVideoAd.
 */
public class AdProviderFacebookRewardedVideo extends AdAbstractFacebookRewardedVideo implements RewardedVideoAdListener, Application.ActivityLifecycleCallbacks {
    /**
     * Tag for all logging here, built from the provider name, so "rv" gives "ads_provider_rv".
     */
    private final String LOG_TAG;

    public AdProviderFacebookRewardedVideo(String providerName, boolean LDU, Activity activity) {
        LOG_TAG = "ads_provider_" + providerName;

        mActivity = activity;

        // The helper skips this when the SDK already reports itself initialized, so later
        // instances reuse the first initialization.
        AudienceNetworkInitializeHelper.initialize(mActivity.getApplicationContext(), LDU);

        if (mActivity != null) {
            // Registration is what lets onActivityResumed see returns to the host activity while
            // an ad is showing.
            mActivity.getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    @Override
    protected void finalize() throws Throwable {

        if (mActivity != null) {
            mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }

        super.finalize();
    }

    // Clears the native address and destroys the ad on the main thread.
    public void resetPointerToAdProviderAddress() {
        // Zeroing under the lock means a concurrent callback either finishes with the old address
        // or runs afterwards and sees 0.
        synchronized (this) {
            mAdProviderAddress = 0;
            // Unregistered here: while registered, the application holds this object, so finalize never runs.
            if (mActivity != null) {
                mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
            // Destroy is posted rather than run here, matching load, which touches the ad only
            // inside a posted AdRunnable.
            new AdRunnable(LOG_TAG) {
                @Override
                public void wrappedCode() {

                    if (mRewardedVideoAd != null) {
                        mRewardedVideoAd.destroy();
                    }
                }
            }.postOnMainThread();
        }
    }

    @Override
    public void load(final long pAdProviderAddress, final String placementId, final boolean useTestMode, final String additionalData) {
        // Stored before the readiness check so the error callback below and all later SDK
        // callbacks report to this address.
        mAdProviderAddress = pAdProviderAddress;

        if (!AudienceNetworkInitializeHelper.isInitialized(mActivity.getApplicationContext()))
        {
            // When the SDK is not initialized, the load fails at once through the native error
            // callback with code 5006, and no ad is created.
            onAdError(pAdProviderAddress, 5006, "provider not ready");
            return;
        }

        // Inside the anonymous runnable 'this' is the AdRunnable, so the provider is captured here
        // to register as the ad listener.
        final AdProviderFacebookRewardedVideo listener = this;
        new AdRunnable(LOG_TAG) {
            @Override
            public void wrappedCode() throws Exception {

                // Each load replaces the ad, and the previous instance is destroyed before the
                // field is overwritten.
                if(mRewardedVideoAd != null){
                    mRewardedVideoAd.destroy();
                }

                Logging.logInfo(LOG_TAG, "FB wants you to be flexible!");

                // Set test mode before the rewarded video ad is created.
                AdInternalSettings.setTestMode(useTestMode);
                mRewardedVideoAd = new RewardedVideoAd(mActivity, placementId);

                RewardedVideoAd.RewardedVideoAdLoadConfigBuilder builder = mRewardedVideoAd.buildLoadAdConfig();

                //registering listener
                builder.withAdListener(listener);

                // additionalData must not be null, because isEmpty is called on it.
                if(additionalData.isEmpty()){
                    // Enable failing upon cache failure.
                    builder.withFailOnCacheFailureEnabled(true);
                }
                else{
                    // Load with the given bid response.
                    builder.withBid(additionalData);
                }
                // Create the ad request.
                RewardedVideoAd.RewardedVideoLoadAdConfig config = builder.build();

                // Load the ad.
                mRewardedVideoAd.loadAd(config);
            }
        }.postOnMainThread();
    }

    @Override
    public void show() {

        // Until the posted load has created an ad, show only logs and returns.
        if(mRewardedVideoAd == null)
        {
            Logging.logWarning(LOG_TAG, "RV ad is null.");
            return;
        }

        try{
            if (mRewardedVideoAd.isAdLoaded()) {
                // Set before showing so onActivityResumed and onRewardedVideoClosed know a display
                // is in progress.
                mIsShowing = true;

                RewardedVideoAd.RewardedVideoAdShowConfigBuilder builder = mRewardedVideoAd.buildShowAdConfig();

                mRewardedVideoAd.show(builder.build());
            }
            else{
                Logging.logWarning(LOG_TAG, "RV is not loaded.");
            }
        }
        catch(Exception e){
            Logging.logException(LOG_TAG + " exception in show ", e);
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        synchronized (this) {
            // The placement id and video duration are read from the field, not from the ad
            // argument.
            onAdLoaded(mAdProviderAddress, mRewardedVideoAd.getPlacementId(), mRewardedVideoAd.getVideoDuration());
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        synchronized (this) {
            onAdClicked(mAdProviderAddress);
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    @Override
    public void onError(Ad ad, AdError error) {
        synchronized (this) {
            // SDK errors reach native code through the same callback that load uses for the 5006
            // readiness failure.
            onAdError(mAdProviderAddress, error.getErrorCode(), error.getErrorMessage());
        }
    }

    @Override
    public void onRewardedVideoClosed() {
        synchronized (this) {
            // Cleared so a later resume of the activity does not report the close a second time;
            // false marks a close reported by the SDK.
            mIsShowing = false;
            onAdClosed(mAdProviderAddress, false);
        }
    }

    @Override
    public void onRewardedVideoCompleted() {
        synchronized (this){
            onAdCompleted(mAdProviderAddress);
        }
    }

    /**
     * Implemented in native code; each receives the address from load, which is 0 after
     * resetPointerToAdProviderAddress.
     */
    public native static void onAdLoaded(long pAdProviderAddress, String placementId, int videoDuration);
    public native static void onAdClicked(long pAdProviderAddress);
    public native static void onAdError(long pAdProviderAddress, int errorCode, String errorMessage);
    public native static void onAdClosed(long pAdProviderAddress, boolean closedFromPause);
    public native static void onAdCompleted(long pAdProviderAddress); // user rewarded

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {

        // Callbacks arrive for every activity of the application, so only the activity given to
        // the constructor is handled.
        if (activity != mActivity) {
            return;
        }

        Intent intent = mActivity.getIntent();

        // A resume while showing, with an intent the helper classes as main launcher, is reported
        // as a close from pause (true). The flag is cleared so this is reported once.
        if (mIsShowing && intent != null && AdProviderFacebookRewardedVideoHelper.IsIntentMainLauncher(intent)) {

            synchronized (this) {
                mIsShowing = false;
                onAdClosed(mAdProviderAddress, true);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
