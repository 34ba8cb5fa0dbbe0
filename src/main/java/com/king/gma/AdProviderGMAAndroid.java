/*
 * Bridges a Google Mobile Ads rewarded ad to native code: load builds a PublisherAdRequest with
 * consent extras and custom targeting inside an AdRunnable posted with postOnMainThread, and SDK
 * callbacks are forwarded through the static native methods along with a stored native address.
 * That address, the play status and the metadata are read and written under the instance's
 * monitor, and resetPointerToAdProviderGMAAndroid zeroes the address. Call load before show; show
 * does nothing unless the RewardedAd exists and reports isLoaded. Ad metadata from the SDK is
 * copied into name/value pairs and sent to native code, and getDuration reads the duration back
 * from those pairs.
 */
package com.king.gma;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.abm.logging.Logging;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.rewarded.OnAdMetadataChangedListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.king.adprovider.AdProviderNameValuePairs;
import com.king.adprovider.AdProviderStateMachineNativeFunctions;
import com.king.adprovider.AdRunnable;

import java.util.Arrays;

/**
 * Registered as the metadata listener on each RewardedAd created in load, so onAdMetadataChanged
 * arrives from the SDK.
 */
public class AdProviderGMAAndroid implements  OnAdMetadataChangedListener
{
    /**
     * indicates different states of ad playing
     */
    public static enum AdPlayStatus
    {
        /**
         * Status that load sets at the start of every load.
         */
        PlayUnrewarded,
        PlayRewardedUncompleted,
        /**
         * Set by onRewardedVideoCompleted when the SDK reports that the user earned the reward.
         */
        PlayCompleted,
        /**
         * Set on close only when the status was PlayCompleted. onClosed receives the status name()
         * as a string.
         */
        AdSessionCompleted
    };

    /**
     * Called when the ad loads
     */
    public static native void onAdLoaded(long adProviderGMAAndroid);

    /**
     * Called when the ad metadata is received
     */
    public static native void onAdMetaReceived(long adProviderGMAAndroid, AdProviderNameValuePairs metadata);

    /**
     * Called when the ad player completes
     */
    public static native void onPlayCompleted(long adProviderGMAAndroid);

    /**
     * Called when the ad player is closed
     */
    public static native void onClosed(long adProviderGMAAndroid, String playStatus);

    /**
     * Called when there is an error getting / playing the ad
     */
    public static native void onError(long adProviderGMAAndroid, int errorCode, String message, boolean isDatabaseUpdateRequired);

    /**
     * Returns the duration of the ad in seconds
     */
    public float getDuration()
    {
        // Locked because load replaces mMetadata from the caller's thread while callbacks fill it.
        synchronized (this)
        {
            Object duration = mMetadata.getValue("adDuration");
            if (duration == null)
            {
                return 0.0f;
            }
            else
            {
                // addDurationToMetadata stores a Float, so this unboxes it. For example, 30500 ms
                // becomes 30.5f.
                return (float) duration;
            }
        }
    }

    public void resetPointerToAdProviderGMAAndroid()
    {
        synchronized (this)
        {
            AdProviderStateMachineNativeFunctions.logBreadcrumb(LOG_TAG, "reset address");
            // Later callbacks pass 0 as the address to the native methods.
            mAdProviderAddress = 0;
        }
    }

    private  AdPlayStatus                       mAdPlayStatus;
    /**
     * Address passed as the first argument of every native callback. It is set in load and zeroed
     * in resetPointerToAdProviderGMAAndroid.
     */
    private  long                               mAdProviderAddress;
    /**
     * Replaced on each load and set to null after a load failure or an earned reward, so show does
     * nothing until the next load.
     */
    private  RewardedAd                         mRewardedAd;
    /**
     * Replaced on each load so onMetadataReceived's emptiness check starts fresh for the new ad.
     */
    private  AdProviderNameValuePairs           mMetadata = new AdProviderNameValuePairs();
    private  final String                       LOG_TAG;
    private  Activity                           mActivity;

    public AdProviderGMAAndroid(String logTag, Activity activity )
    {
        LOG_TAG                         = "ads_provider_" + logTag;
        mActivity                       = activity;
    }

    /**
     * Loads a rewarded ad
     * @param adProviderGMAAndroidPointer   native pointer
     * @param adUnitId         ad unit id
     * @param customTargetingData        custom targeting data
     */

    public void load(final long adProviderGMAAndroidPointer,final String adUnitId,final String[] customTargetingData, final int cmpFlagsToAdd )
    {
        //
        // save pointer to ad provider in case we need it later
        //
        synchronized (this)
        {
            // Per-load state is reset under the lock before the asynchronous request starts, so
            // callbacks for this load see the new address, status and empty metadata.
            mAdProviderAddress = adProviderGMAAndroidPointer;

            mAdPlayStatus = AdPlayStatus.PlayUnrewarded;
            mMetadata = new AdProviderNameValuePairs();
        }

        //
        // capture this for callbacks etc
        //
        final AdProviderGMAAndroid instance = this;

        // The SDK objects are created inside this runnable, so load returns before the ad request
        // is built.
        new AdRunnable(LOG_TAG)
        {
            @Override
            public void wrappedCode()
            {
                AdProviderStateMachineNativeFunctions.logBreadcrumb(LOG_TAG, "no mRewardedAd, creating now" );
                //
                // create reward video ad
                //
                mRewardedAd = new RewardedAd( mActivity, adUnitId );
                // Without this listener, no metadata reaches native code.
                mRewardedAd.setOnAdMetadataChangedListener( instance );
                PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
                //
                //  CMP
                //
                if( cmpFlagsToAdd == 1 )
                {
                    // A flag of 1 adds the npa extra. Because 1 is not 2, the else branch below
                    // also removes gad_rdp.
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                }
                //
                //  California Consumer Privacy Act
                //
                if( cmpFlagsToAdd == 2 )
                {
                    // A flag of 2 adds the rdp extra and stores gad_rdp=1 in the activity's
                    // private preferences. Any other value removes gad_rdp.
                    Bundle extras = new Bundle();
                    extras.putInt("rdp", 1);
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);

                    if( mActivity != null )
                    {
                        SharedPreferences.Editor editor = mActivity.getPreferences(Context.MODE_PRIVATE).edit();
                        editor.putInt("gad_rdp", 1);
                        // commit writes synchronously, so the preference is stored before the
                        // request is built.
                        editor.commit();
                    }
                }
                else
                {
                    if( mActivity != null )
                    {
                        SharedPreferences.Editor editor = mActivity.getPreferences(Context.MODE_PRIVATE).edit();
                        editor.remove("gad_rdp");
                        editor.commit();
                    }
                }

                //
                // set the targeting information
                //
                for ( int lcv = 0; lcv < customTargetingData.length; lcv += 2 )
                {
                    //
                    // if it starts with a | then it is an array
                    //
                    if(customTargetingData[lcv+1].startsWith("|"))
                    {
                        // customTargetingData holds name/value pairs at even/odd indexes, so its
                        // length must be even or lcv+1 runs past the end. A value starting with |
                        // is a list: "|a|b" becomes "a|b" and is split into ["a","b"].
                        builder.addCustomTargeting(customTargetingData[lcv], Arrays.asList(customTargetingData[lcv+1].substring(1).split("\\|")));
                    }
                    else
                    {
                        // A value without a leading bar is added as a single string.
                        builder.addCustomTargeting(customTargetingData[lcv], customTargetingData[lcv + 1]);
                    }
                    AdProviderStateMachineNativeFunctions.logBreadcrumb(LOG_TAG, "adding custom targeting " + customTargetingData[lcv] + " : " + customTargetingData[lcv+1] );
                }
                PublisherAdRequest adRequest = builder.build();
                // Load results go to the instance methods, which forward them to native code.
                mRewardedAd.loadAd( adRequest, new RewardedAdLoadCallback()
                {
                    @Override
                    public void onRewardedAdLoaded() {
                        Log.d(LOG_TAG, "AdProviderGMAAndroid:onRewardedAdLoaded");
                        instance.onRewardedVideoAdLoaded();
                    }

                    @Override
                    public void onRewardedAdFailedToLoad(int errorCode)
                    {
                        Log.d(LOG_TAG, "AdProviderGMAAndroid:onRewardedAdFailedToLoad | Error code:" + errorCode);
                        instance.onRewardedVideoAdFailedToLoad(errorCode);
                    }
                } );
            }
        }.postOnMainThread();
    }

    /**
     * Shows the loaded rewarded ad, if any
     */
    public void show()
    {
        final AdProviderGMAAndroid instance = this;
        new AdRunnable(LOG_TAG)
        {
            @Override
            public void wrappedCode() {
                // If there is no ad, or it has not finished loading, show returns without calling
                // any native callback.
                if (mRewardedAd != null) {
                    if (mRewardedAd.isLoaded()) {

                        // A new callback is built for each show and routes the SDK events to the
                        // instance methods.
                        RewardedAdCallback adCallback = new RewardedAdCallback() {
                            @Override
                            public void onRewardedAdOpened() {
                                Log.d(LOG_TAG, "AdProviderGMAAndroid:onRewardedAdOpened");
                                // Ad opened.
                            }

                            @Override
                            public void onRewardedAdClosed() {
                                Log.d(LOG_TAG, "AdProviderGMAAndroid:onRewardedAdClosed");
                                // The status set by onUserEarnedReward decides what onClosed
                                // reports.
                                instance.onRewardedVideoAdClosed();
                                // Ad closed.
                            }

                            @Override
                            public void onUserEarnedReward(RewardItem reward)
                            {
                                Log.d(LOG_TAG, "AdProviderGMAAndroid:onUserEarnedReward");
                                // Marks the play as completed and drops mRewardedAd.
                                instance.onRewardedVideoCompleted();
                                // User earned reward.
                            }

                            @Override
                            public void onRewardedAdFailedToShow(int errorCode) {
                                Log.d(LOG_TAG, "AdProviderGMAAndroid:onRewardedAdFailedToShow");
                                // Ad failed to display
                                synchronized (instance)
                                {
                                    // Locked so that the address is read consistently with
                                    // resetPointerToAdProviderGMAAndroid. Show failures are sent
                                    // with isDatabaseUpdateRequired false.
                                    AdProviderGMAAndroid.onError(mAdProviderAddress, errorCode, "error showing video", false);
                                }
                            }
                        };
                        // The ad is shown on mActivity, the activity passed to the constructor.
                        mRewardedAd.show(mActivity, adCallback);
                    }
                }
            }
        }.postOnMainThread();
    }

    //
    // REWARDED VIDEO LISTENER
    //
    public void onRewardedVideoAdLoaded()
    {
        // called to let native code know that ad is loaded
        AdProviderStateMachineNativeFunctions.logBreadcrumb(LOG_TAG, "onRewardedVideoAdLoaded");

        // Any Throwable from the native call is caught and reported back to native code as error
        // 8888.
        try
        {
            synchronized (this)
            {
                // Passes the address saved by load, or 0 after a reset.
                onAdLoaded(mAdProviderAddress);
            }
        }
        catch (final Throwable t)
        {
            Logging.logError(LOG_TAG, "error in onRewardedVideoAdLoaded");

            synchronized (this)
            {
                this.onError(mAdProviderAddress, 8888, "error loading video", false);
            }
        }
    }

    // Converts an ad load error code to a readable message
    private static String errorCodeToString(int error)
    {
        // Maps the four AdRequest load error codes to text. Any other code is returned with its
        // number, e.g. 7 gives "Unknown Android error (7)".
        switch (error)
        {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return "Internal error. Something happened internally; for instance, an invalid response was received from the ad server.";
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return "Invalid request. The ad request was invalid; for instance, the ad unit ID was incorrect.";
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return "Network error. The ad request was unsuccessful due to network connectivity.";
            case AdRequest.ERROR_CODE_NO_FILL:
                return "No fill. The ad request was successful, but no ad was returned due to lack of ad inventory.";
            default:
                return "Unknown Android error (" + Integer.toString(error) + ")";
        }
    }

    public void onRewardedVideoAdFailedToLoad(int error)
    {
        try
        {
            synchronized (this)
            {
                // The SDK error code is passed through unchanged, together with its text.
                onError(mAdProviderAddress, error, errorCodeToString(error), false);
            }
        }
        catch (final Throwable ex)
        {
            // A failure in the native call is only logged, and mRewardedAd is still cleared
            // afterwards.
            AdProviderStateMachineNativeFunctions.logBreadcrumb(LOG_TAG, "failed to load failed: " + ex.getMessage());
        }
        //
        // on failed to load release
        //
        mRewardedAd = null;
    }

    public void onRewardedVideoCompleted()
    {
        try
        {
            synchronized (this)
            {
                // The status is set before the native call, so a close that follows reports
                // AdSessionCompleted even if onPlayCompleted throws.
                mAdPlayStatus = AdPlayStatus.PlayCompleted;
                onPlayCompleted(mAdProviderAddress);
            }
        }
        catch (final Throwable ex)
        {
            // Only logged. mRewardedAd is still cleared below, so show needs a fresh load.
            AdProviderStateMachineNativeFunctions.logBreadcrumb(LOG_TAG, "play completed failed: " + ex.getMessage());
        }
        //
        // on play completed, set it null so it has to be recreated
        //
        mRewardedAd = null;
    }

    public void onRewardedVideoAdClosed()
    {
        //
        // let native side know the video was closed
        //
        try
        {
            synchronized (this)
            {
                //
                // update status if the ad was completed
                //
                if (mAdPlayStatus == AdPlayStatus.PlayCompleted)
                {
                    // Example: reward then close reports "AdSessionCompleted". Closing before the
                    // reward reports "PlayUnrewarded".
                    mAdPlayStatus = AdPlayStatus.AdSessionCompleted;
                }
                // Failures here are only logged, and no error is sent to native code.
                onClosed(mAdProviderAddress, mAdPlayStatus.name());
            }
        }
        catch (final Throwable ex)
        {
            AdProviderStateMachineNativeFunctions.logBreadcrumb(LOG_TAG, "video ad closed failed: " + ex.getMessage());
        }
    }

    private void onMetadataReceived()
    {
        //
        // let native side know the metadata was received
        //
        AdProviderStateMachineNativeFunctions.logBreadcrumb(LOG_TAG, "onMetadataReceived");

        try
        {
            synchronized (this)
            {
                //
                // if its not empty, you already added the metadata
                //
                if (!mMetadata.isEmpty())
                {
                    return;
                }
                //
                // get metadata from source and turn it into name/value pairs
                //
                Bundle metadataBundle = mRewardedAd.getAdMetadata();
                //
                // don't throw an error on missing or empty metadata
                //
                addMetadataAsStringIfValueIsValid(metadataBundle, "adId", "AdId");
                // Each call reads the SDK bundle key given as the third argument and stores its
                // value under the name given as the second.
                addMetadataAsStringIfValueIsValid(metadataBundle, "adCreativeName", "AdTitle");
                addMetadataAsStringIfValueIsValid(metadataBundle, "dealId", "DealId");
                // Stores adDuration in seconds, and only when the bundle has a duration.
                addDurationToMetadata(metadataBundle);
                addMetadataAsStringIfValueIsValid(metadataBundle, "vastAdSystem", "AdSystem");
                addMetadataAsStringIfValueIsValid(metadataBundle, "vastCreativeId", "CreativeId");
                addMetadataAsStringIfValueIsValid(metadataBundle, "mainAssetURL", "MediaUrl");
                // Adds the wrapper lists only when the bundle has a non-empty Wrappers array.
                addMetadataWrappersIfPresent(metadataBundle);
                // Sends whatever was collected, even if nothing was found, to the address saved by
                // load.
                onAdMetaReceived(mAdProviderAddress, mMetadata);
            }
        }
        catch (final Throwable ex)
        {
            // Any Throwable from reading the bundle or from the native call becomes error 9999 for
            // native code.
            Logging.logError(LOG_TAG, "error in onMetadataReceived");
            synchronized (this)
            {
                // Locked so that the address is read consistently with
                // resetPointerToAdProviderGMAAndroid.
                this.onError(mAdProviderAddress, 9999, "error receiving metadata", false);
            }
        }
    }

    /**
     * Null or empty values are skipped, so the native side never receives an empty entry for these
     * keys.
     */
    private void addMetadataAsStringIfValueIsValid(Bundle bundle, String nameField, String valueField)
    {
        String value = bundle.getString(valueField);
        if (value != null && value.length() >= 1)
        {
            mMetadata.add(nameField, value);
        }
    }

    private void addMetadataWrappersIfPresent(Bundle bundle)
    {
        // Wrappers is read as an array of Parcelables. Each element is expected to be a Bundle
        // with AdId and AdSystem strings.
        Parcelable[] wrapperArray = bundle.getParcelableArray("Wrappers");
        if (wrapperArray != null && wrapperArray.length >= 1)
        {
            StringBuilder wrapperAdIds = new StringBuilder();
            StringBuilder wrapperAdSystems = new StringBuilder();

            for (Parcelable wrapperElement : wrapperArray)
            {
                Bundle wrapperBundle = null;

                if (wrapperElement instanceof Bundle)
                {
                    wrapperBundle = (Bundle) wrapperElement;
                }

                if (wrapperBundle == null)
                {
                    // Elements that are not Bundles are skipped with a warning, and the loop
                    // continues.
                    Logging.logWarning(LOG_TAG, "Metadata wrapper is not of type Bundle");
                }
                else
                {
                    String wrapperAdId = wrapperBundle.getString("AdId");
                    if (wrapperAdId != null && wrapperAdId.length() > 0)
                    {
                        // Non-empty ids are joined with trailing commas. For example, wrappers "a"
                        // and "b" give "a,b," before the trim below.
                        wrapperAdIds.append(wrapperAdId);
                        wrapperAdIds.append(",");
                    }

                    String wrapperAdSystem = wrapperBundle.getString("AdSystem");
                    if (wrapperAdSystem != null && wrapperAdSystem.length() > 0)
                    {
                        wrapperAdSystems.append(wrapperAdSystem);
                        wrapperAdSystems.append(",");
                    }
                }
            }

            if (wrapperAdIds.length() > 0)
            {
                // Drops the final comma, so "a,b," becomes "a,b".
                wrapperAdIds.setLength(wrapperAdIds.length() - 1);
            }

            if (wrapperAdSystems.length() > 0)
            {
                wrapperAdSystems.setLength(wrapperAdSystems.length() - 1);
            }

            // Both keys are added whenever the array is non-empty, with an empty string if no
            // wrapper had a usable value.
            mMetadata.add("wrapperAdIds", wrapperAdIds.toString());
            mMetadata.add("wrapperAdSystems", wrapperAdSystems.toString());
        }
    }

    private void addDurationToMetadata(Bundle metadataBundle)
    {
        // A bundle without CreativeDurationMs stores no adDuration, so getDuration returns 0.
        Integer durationMS = metadataBundle.containsKey("CreativeDurationMs") ? Integer.valueOf(metadataBundle.getInt("CreativeDurationMs")) : null;
        if (durationMS == null)
        {
            return;
        }

        // Milliseconds are converted to seconds, e.g. 15000 gives 15.0.
        double durationS = (durationMS.intValue() / 1000.0);
        // Stored as a Float so the cast in getDuration succeeds.
        mMetadata.add("adDuration", new Float(durationS));
    }

    @Override
    public void onAdMetadataChanged()
    {
        Log.d(LOG_TAG, "AdProviderGMAAndroid:onAdMetadataChanged");
        // Called by the SDK because load registers this object with
        // setOnAdMetadataChangedListener.
        onMetadataReceived();
    }

}
