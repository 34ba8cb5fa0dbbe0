/*
 * Loads Facebook Audience Network native ads and passes their content and errors to native code.
 * load records a native provider address and, on the UI thread, replaces any current NativeAd with
 * a new one for the placement. The listener forwards loaded content or errors through the static
 * native methods, tagged with that address. show and clickCTA report an impression or click for
 * the current ad by sending local broadcasts keyed on its id.
 */
package com.king.facebookad;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.king.core.GameLib;

public class AdProviderFacebookAudienceNetwork {
    /**
     * Static reference to the last-constructed provider; both initInstance and the constructor
     * assign it.
     */
    private static AdProviderFacebookAudienceNetwork instance;

    private Activity mActivity;

    /**
     * Native-side provider handle from the most recent load call, passed back with every callback.
     */
    private long mAdProviderAddress;

    /**
     * The current ad; written on the UI thread in load and read by show, clickCTA and the
     * listener.
     */
    private NativeAd mNativeAd;

    /**
     * Uses the activity held in GameLib.mActivity, so that field must be set before this runs.
     */
    public static void initInstance() {
        instance = new AdProviderFacebookAudienceNetwork(GameLib.mActivity);
    }

    public AdProviderFacebookAudienceNetwork(Activity activity) {
        log("creating AdProviderFacebookAudienceNetwork");

        instance = this;
        instance.mActivity = activity;
    }

    /**
     * Has an empty body, so every log call in this class produces no output.
     */
    private void log(String text) {
    }

    /**
     * Returns the SDK level as a float, or 0 if reading it throws.
     */
    public float getOSVersion() {
        log("checking os version");
        int result = 0;
        try {
            result = Build.VERSION.SDK_INT;
        } catch (Exception e) {
            log("exception trying to get os version");
        }
        return result;
    }


    public void load(final long adProviderAddress, final String placementId)
    {
        log("load");

        // Set on the calling thread before the UI-thread work runs, and later callbacks read the
        // field rather than the parameter, so they report to the address of the latest load.
        mAdProviderAddress = adProviderAddress;

        Runnable myRunnable = new Runnable() {
            public void run() {

                // The previous ad is destroyed before a new one replaces it; callbacks from a
                // replaced ad are ignored.
                if (mNativeAd != null) {
                    mNativeAd.destroy();
                }
                // Instantiate a NativeAd object for the given placement ID.
                mNativeAd = new NativeAd(mActivity, placementId);
                mNativeAd.setAdListener(new AdListener() {
                    @Override
                    public void onError(Ad ad, AdError error) {
                        log("error");
                        // A late error from a replaced ad is dropped so it cannot be reported
                        // against the current ad.
                        if (ad != mNativeAd) return;

                        // We need to forward the error to our native code Ad Provider
                        AdProviderFacebookAudienceNetwork.onError(mAdProviderAddress, error.getErrorCode(), error.getErrorMessage());
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        log("loaded");
                        if (ad != mNativeAd) return;

                        // Send the loaded ad's information to our native Ad Provider
                        onNativeDownload(mAdProviderAddress,
                                mNativeAd.getAdIcon().getUrl(),
                                mNativeAd.getAdCoverImage().getUrl(),
                                mNativeAd.getAdChoicesIcon().getUrl(),
                                mNativeAd.getAdTitle(),
                                mNativeAd.getAdBody(),
                                mNativeAd.getAdCallToAction(),
                                "AdChoices");
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                    }
                });
                mNativeAd.loadAd();

            }
        };
        // NativeAd creation, destroy and loading run on the UI thread; load itself returns before
        // the ad exists.
        mActivity.runOnUiThread(myRunnable);
    }


    /**
     * load must have run its UI-thread work first, since mNativeAd is dereferenced here for its
     * id.
     */
    public void show() {
        log("show");

        Intent impressionIntent = new Intent("com.facebook.ads.native.impression:" + mNativeAd.getId());
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(impressionIntent);
    }


    public void clickCTA() {
        log("cta clicked");

        // Same broadcast scheme as show, with a "click:" prefix on the ad id.
        Intent clickIntent = new Intent("com.facebook.ads.native.click:" + mNativeAd.getId());
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(clickIntent);
    }


    // Native functions that will be needed to send information to our Native Ad Provider

    public native static void onError(long adProviderAddress, int errorCode, String errorMessage);

    /**
     * Implemented in native code; the address arguments tell the native side which provider
     * instance the data belongs to.
     */
    public native static void onNativeDownload(long adProviderAddress,
                                               String adIconUrl,
                                               String adCoverImageUrl,
                                               String adChoicesIconUrl,

                                               String adTitle,
                                               String adBody,
                                               String adCallToAction,
                                               String adChoicesLabel );
}
