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
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.reward.AdMetadataListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.king.adprovider.AdProviderNameValuePairs;
import com.king.adprovider.AdProviderStateMachineNativeFunctions;
import com.king.adprovider.AdRunnable;

import java.util.Arrays;

/**
 * Ads provider class for Google Mobile Ads Android SDK mediation.
 * <p>
 * This class is interacting with the GoogleMobileAds SDK and posting event to the native code via JNI calls.
 */
public class AdProviderGMAAndroidNoMultiFetch implements RewardedVideoAdListener
{
    private final String LOG_TAG;
    /**
     * Address of the native counterpart. It is read and written only under the lock on this, and
     * is 0 after resetPointerToAdProviderGMAAndroid.
     */
    private long mAdProviderAddress;
    private RewardedVideoAd mAd;
    private AdPlayStatus mAdPlayStatus;
    private AdProviderNameValuePairs mMetadata = new AdProviderNameValuePairs();
    private Activity mActivity;

    public AdProviderGMAAndroidNoMultiFetch(String configName, Activity activity)
    {
        LOG_TAG = "ads_provider_" + configName;
        mActivity = activity;
    }

    /**
     * Duration in seconds as stored by addDurationToMetadata, or 0 when the current metadata has
     * no duration.
     */
    public float getDuration()
    {
        synchronized (this)
        {
            Object duration = mMetadata.getValue("adDuration");
            // The cast holds because adDuration is only ever stored as a Float.
            return duration == null ? 0f : (float) duration;
        }
    }

    public void resetPointerToAdProviderGMAAndroid()
    {
        synchronized (this)
        {
            AdProviderStateMachineNativeFunctions.logBreadcrumb(LOG_TAG, "reset address");
            // SDK callbacks arriving after this pass 0 as the address to the native functions.
            mAdProviderAddress = 0;
        }
    }

    /**
     * Load an ad.
     * <p>
     * The rewarded video ad is created if needed and then loaded.
     *
     * @param adProviderAddress Ads provider's c++ counterpart object's address.
     * @param adUnitId          The adunit id for which the ad should be requested.
     * @param customTargetingKeyValues Key-value pairs added as custom targeting parameters to the ad request.
     * @param cmpFlagsToAdd       Personalized ads(pass 0): Do not pass any mediation extras for the AdMobAdapter class.
     *                          Non-personalized ads(pass 1): Pass npa=1 as an extra when making an ad request.
     *                          Restricted data processing(pass 2): Pass rdp=1 as an extra when making an ad request and store gad_rdp=1 in the activity preferences.
     */
    public void load(long adProviderAddress, String adUnitId, String[] customTargetingKeyValues, int cmpFlagsToAdd)
    {
        synchronized (this)
        {
            // Written under the same lock the SDK callbacks hold while reading it, so a callback
            // sees either the old or the new address in full.
            mAdProviderAddress = adProviderAddress;
            // Each load starts a fresh play status and empty metadata. The empty metadata lets
            // onMetadataReceived report onAdLoaded again for this load.
            mAdPlayStatus = AdPlayStatus.PlayUnrewarded;
            mMetadata = new AdProviderNameValuePairs();
        }

        final AdProviderGMAAndroidNoMultiFetch listener = this;
        new AdRunnable(LOG_TAG)
        {
            @Override
            public void wrappedCode()
            {
                // The rewarded ad instance is created once and reused for every later load. Its
                // listeners are attached only at creation.
                if (mAd == null)
                {
                    AdProviderStateMachineNativeFunctions.logBreadcrumb(LOG_TAG, "no mAd, creating now");
                    mAd = MobileAds.getRewardedVideoAdInstance(mActivity);
                    mAd.setAdMetadataListener(new AdMetadataListener()
                    {
                        @Override
                        public void onAdMetadataChanged()
                        {
                            android.util.Log.d(LOG_TAG, "AdProviderGMAAndroidNoMultiFetch:onAdMetadataChanged");
                            onMetadataReceived();
                        }
                    });
                    mAd.setRewardedVideoAdListener(listener);
                }

                PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();

                // Only the exact values 1 and 2 add extras. Any other value sends a request with
                // no AdMob extras.
                if (cmpFlagsToAdd == 1)
                {
                    Bundle extra = new Bundle();
                    extra.putString("npa", "1");
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, extra);
                }
                if (cmpFlagsToAdd == 2)
                {
                    Bundle extra = new Bundle();
                    extra.putInt("rdp", 1);
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, extra);
                    if (mActivity != null)
                    {
                        SharedPreferences.Editor editor = mActivity.getPreferences(Context.MODE_PRIVATE).edit();
                        editor.putInt("gad_rdp", 1);
                        // commit writes synchronously here on the main thread.
                        editor.commit();
                    }
                }
                else
                {
                    if (mActivity != null)
                    {
                        SharedPreferences.Editor editor = mActivity.getPreferences(Context.MODE_PRIVATE).edit();
                        editor.remove("gad_rdp");
                        editor.commit();
                    }
                }

                // The custom targeting array holds key/value pairs one after the other
                for (int i = 0; i < customTargetingKeyValues.length; i += 2)
                {
                    builder.addCustomTargeting(customTargetingKeyValues[i], customTargetingKeyValues[i + 1]);
                    AdProviderStateMachineNativeFunctions.logBreadcrumb(LOG_TAG, "adding custom targeting " + customTargetingKeyValues[i] + " : " + customTargetingKeyValues[i + 1]);
                }

                PublisherAdRequest adRequest = builder.build();
                mAd.loadAd(adUnitId, adRequest);
            }
        }.postOnMainThread();
    }

    /**
     * Show the loaded ad.
     */
    public void show()
    {
        new AdRunnable(LOG_TAG)
        {
            @Override
            public void wrappedCode()
            {
                if (mAd != null)
                {
                    // If there is no ad or it has not finished loading, nothing is shown and the
                    // native code gets no callback.
                    if (mAd.isLoaded()) mAd.show();
                }
            }
        }.postOnMainThread();
    }

    /**
     * Called when RewardedVideoAd is loaded.
     * <p>
     * Only logs; the native code is notified with onAdLoaded once the metadata is received.
     */
    @Override
    public void onRewardedVideoAdLoaded()
    {
        android.util.Log.d(LOG_TAG, "AdProviderGMAAndroidNoMultiFetch:onRewardedVideoAdLoaded");
        AdProviderStateMachineNativeFunctions.logBreadcrumb(LOG_TAG, "onRewardedVideoAdLoaded");
    }

    /**
     * Maps codes 0 to 3 to readable text. Any other code keeps its number, e.g. 7 gives "Unknown
     * Android error (7)".
     */
    private static String errorCodeToString(int errorCode)
    {
        switch (errorCode)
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
                return "Unknown Android error (" + Integer.toString(errorCode) + ")";
        }
    }

    /**
     * Called when RewardedVideoAd ad fails to load.
     * <p>
     * The native code is notified with onError when the ad fails to load.
     *
     * @param errorCode Error code of the ad failed to load.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode)
    {
        android.util.Log.d(LOG_TAG, "AdProviderGMAAndroidNoMultiFetch:onRewardedVideoAdFailedToLoad | Error code: " + errorCode);
        try
        {
            synchronized (this)
            {
                onError(mAdProviderAddress, errorCode, errorCodeToString(errorCode), false);
            }
        }
        catch (Throwable e)
        {
            AdProviderStateMachineNativeFunctions.logBreadcrumb(LOG_TAG, "failed to load failed: " + e.getMessage());
        }
    }

    /**
     * Called when the user should be rewarded for watching a video.
     * <p>
     * Only the mAdPlayStatus is updated; it is reported to the native code when the ad is closed.
     *
     * @param reward Reward object.
     */
    @Override
    public void onRewarded(RewardItem reward)
    {
        android.util.Log.d(LOG_TAG, "AdProviderGMAAndroidNoMultiFetch:onRewarded");
        // The status only moves forward in enum declaration order. A reward arriving after
        // PlayCompleted does not downgrade it.
        if (mAdPlayStatus.compareTo(AdPlayStatus.PlayRewardedUncompleted) < 0)
        {
            mAdPlayStatus = AdPlayStatus.PlayRewardedUncompleted;
            // Nothing is posted here.
        }
    }

    /**
     * Called when the rewarded video ad has left the application.
     * <p>
     * The native code is notified with onEndCardInfoClicked when the rewarded ad triggers an intent such as launching the browser.
     */
    @Override
    public void onRewardedVideoAdLeftApplication()
    {
        android.util.Log.d(LOG_TAG, "AdProviderGMAAndroidNoMultiFetch:onRewardedVideoAdLeftApplication");
        try
        {
            synchronized (this)
            {
                onEndCardInfoClicked(mAdProviderAddress);
            }
        }
        catch (Throwable e)
        {
            AdProviderStateMachineNativeFunctions.logBreadcrumb(LOG_TAG, "left application failed: " + e.getMessage());
        }
    }

    /**
     * Called when the rewarded video has completed.
     * <p>
     * The native code is notified with onPlayCompleted.
     */
    @Override
    public void onRewardedVideoCompleted()
    {
        android.util.Log.d(LOG_TAG, "AdProviderGMAAndroidNoMultiFetch:onRewardedVideoCompleted");
        try
        {
            synchronized (this)
            {
                // Set unconditionally, so a completion without an earlier onRewarded still reaches
                // PlayCompleted.
                mAdPlayStatus = AdPlayStatus.PlayCompleted;
                onPlayCompleted(mAdProviderAddress);
            }
        }
        catch (Throwable e)
        {
            AdProviderStateMachineNativeFunctions.logBreadcrumb(LOG_TAG, "play completed failed: " + e.getMessage());
        }
    }

    /**
     * Called when the rewarded video ad is closed.
     * <p>
     * The native code is notified with onClosed.
     */
    @Override
    public void onRewardedVideoAdClosed()
    {
        android.util.Log.d(LOG_TAG, "AdProviderGMAAndroidNoMultiFetch:onRewardedVideoAdClosed");
        try
        {
            synchronized (this)
            {
                // Only a completed video becomes AdSessionCompleted on close. Otherwise the status
                // reached during playback is reported.
                if (mAdPlayStatus == AdPlayStatus.PlayCompleted)
                {
                    mAdPlayStatus = AdPlayStatus.AdSessionCompleted;
                }
                // The native side receives the constant's name, so renaming an AdPlayStatus
                // constant changes what it gets.
                onClosed(mAdProviderAddress, mAdPlayStatus.name());
            }
        }
        catch (Throwable e)
        {
            AdProviderStateMachineNativeFunctions.logBreadcrumb(LOG_TAG, "video ad closed failed: " + e.getMessage());
        }
    }

    /**
     * Called when the rewarded video ad is opened.
     * <p>
     * This method doesn't trigger any event for the native code.
     */
    @Override
    public void onRewardedVideoAdOpened()
    {
        android.util.Log.d(LOG_TAG, "AdProviderGMAAndroidNoMultiFetch:onRewardedVideoAdOpened");
    }

    /**
     * Called when the video is started.
     * <p>
     * This method doesn't trigger any event for the native code.
     */
    @Override
    public void onRewardedVideoStarted()
    {
        android.util.Log.d(LOG_TAG, "AdProviderGMAAndroidNoMultiFetch:onRewardedVideoStarted");
    }

    /**
     * Called when the ad new metadata availability is received from the GMA SDK.
     * <P>
     * This method will read the available metadata, and translate it from an Android Bundle to a AdProviderNameValuePairs instance, which will be sent to the native code.
     * <P>
     * When something goes wrong while receiving the metadata an error is reported with onError.
     * <P>
     * The native code is notified with onAdLoaded.
     */
    private void onMetadataReceived()
    {
        AdProviderStateMachineNativeFunctions.logBreadcrumb(LOG_TAG, "onMetadataReceived");
        try
        {
            synchronized (this)
            {
                // The metadata callback can fire more than once per load. Only the first one that
                // finds empty metadata reports onAdLoaded. If nothing was added, a later change
                // reports again.
                if (!mMetadata.isEmpty())
                    return;

                // Keys are copied in a fixed order. Values that are missing or empty are left out.
                Bundle metadata = mAd.getAdMetadata();
                addMetadataAsStringIfValueIsValid(metadata, "adId", "AdId");
                addMetadataAsStringIfValueIsValid(metadata, "adCreativeName", "AdTitle");
                addMetadataAsStringIfValueIsValid(metadata, "dealId", "DealId");
                addDurationToMetadata(metadata);
                addMetadataAsStringIfValueIsValid(metadata, "vastAdSystem", "AdSystem");
                addMetadataAsStringIfValueIsValid(metadata, "vastCreativeId", "CreativeId");
                addMetadataAsStringIfValueIsValid(metadata, "mainAssetURL", "MediaUrl");
                addMetadataWrappersIfPresent(metadata);

                onAdLoaded(mAdProviderAddress, mMetadata);
            }
        }
        catch (Throwable e)
        {
            Logging.logError(LOG_TAG, "error in onMetadataReceived");
            // 9999 marks a metadata failure. This includes a wrapper entry that is not a Bundle,
            // which makes the array copy throw.
            synchronized (this)
            {
                onError(mAdProviderAddress, 9999, "error receiving metadata", false);
            }
        }
    }

    /**
     * Helper method. Adds the value to the metadata if the value is valid.
     *
     * @param metadata The received metadata as an Android Bundle.
     * @param aKey     The key of the value under which it will be saved in the metadata AdProviderNameValuePairs.
     * @param GmaKey   The key of the value under which the value is saved in the GMA SDKs metadata as an Android Bundle.
     */
    private void addMetadataAsStringIfValueIsValid(Bundle metadata, final String aKey, final String GmaKey)
    {
        String value = metadata.getString(GmaKey);
        // Empty strings are treated like missing values and are not added.
        if (value != null && value.length() >= 1)
        {
            mMetadata.add(aKey, value);
        }
    }

    private void addMetadataWrappersIfPresent(Bundle metadata)
    {
        // Wrapper ids and systems are each joined with commas. For example, two wrappers with AdId
        // "a" and "b" give "a,b".
        Parcelable[] parcelableArray = metadata.getParcelableArray("Wrappers");
        if (parcelableArray == null || parcelableArray.length < 1)
            return;

        Bundle[] arrayOfWrappers = Arrays.copyOf(parcelableArray, parcelableArray.length, Bundle[].class);
        StringBuilder idsBuilder = new StringBuilder();
        StringBuilder systemsBuilder = new StringBuilder();

        for (Bundle wrapper : arrayOfWrappers)
        {
            String adId = wrapper.getString("AdId");
            if (adId != null && adId.length() > 0)
            {
                idsBuilder.append(adId).append(",");
            }
            String system = wrapper.getString("AdSystem");
            if (system != null && system.length() > 0)
            {
                systemsBuilder.append(system).append(",");
            }
        }
        // Drops the trailing comma left by the loop.
        if (idsBuilder.length() > 0)
        {
            idsBuilder.setLength(idsBuilder.length() - 1);
        }
        if (systemsBuilder.length() > 0)
        {
            systemsBuilder.setLength(systemsBuilder.length() - 1);
        }

        // Both keys are added whenever the Wrappers array is non-empty, even as empty strings when
        // no wrapper had values.
        mMetadata.add("wrapperAdIds", idsBuilder.toString());
        mMetadata.add("wrapperAdSystems", systemsBuilder.toString());
    }

    private void addDurationToMetadata(Bundle metadata)
    {
        Integer durationInMs = metadata.containsKey("CreativeDurationMs") ? metadata.getInt("CreativeDurationMs") : null;
        if (durationInMs == null)
            return;

        // Stored in seconds as a Float. For example, 15000 ms gives 15.0.
        mMetadata.add("adDuration", new Float(durationInMs / 1000.0));
    }

    /**
     * Enumeration of the ads play statuses.
     */
    public enum AdPlayStatus
    {
        PlayUnrewarded,         // Rewarded video is about to start.
        PlayRewardedUncompleted,// User reward has been triggered, but rewarded video ad is not complete yet.
        PlayCompleted,          // User reward has been triggered. Rewarded video ad is complete.
        AdSessionCompleted      // User reward has been triggered. Rewarded video ad is complete. Rewarded video is closed.
    }

    /* The following specified functions are implemented in C++ and called from Java. */
    public static native void onAdLoaded(long adProviderAddress, AdProviderNameValuePairs metadata);

    public static native void onError(long adProviderAddress, int errorCode, String errorDescription, boolean fillRate);

    public static native void onEndCardInfoClicked(long adProviderAddress);

    public static native void onPlayCompleted(long adProviderAddress);

    public static native void onClosed(long adProviderAddress, String currentAdPlayStatus);
}
