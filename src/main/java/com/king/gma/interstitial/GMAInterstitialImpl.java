/*
 * Owns one interstitial ad for a native ad provider: native code calls load and show with its
 * handle, the work is posted through AdRunnable, and backend events return through the
 * GMAInterstitialCallbacks methods, which forward them with the stored handle to a
 * GMAInterstitialCallbacksNative. The network constructor builds a GMAInterstitialAdapter with an
 * AdMob or Ad Manager strategy; the other constructor takes the actions and native sink directly.
 * mAdProviderAddress is read and written only under this object's monitor, so resetPointer, load
 * and the event methods never interleave on it. Each event method catches and logs its own
 * failures.
 */
package com.king.gma.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.AppEventListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.reward.AdMetadataListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.king.adprovider.AdProviderNameValuePairs;
import com.king.adprovider.AdRunnable;
import com.king.adprovider.Utils;

import java.util.Arrays;

public class GMAInterstitialImpl implements GMAInterstitialCallbacks {

    /**
     * Built from the provider name, so log lines from each instance are tagged with it.
     */
    private final String LOG_TAG;

    private GMAInterstitialActions mImpl;
    /**
     * Defaults to DefaultGMAInterstitialCallbacks; the first constructor replaces it only when
     * given a non-null sink.
     */
    private GMAInterstitialCallbacksNative mNativeImpl = new DefaultGMAInterstitialCallbacks();
    /**
     * Native handle sent with every event; zero before the first load and after resetPointer.
     */
    private long mAdProviderAddress;

    /**
     * Leaves mActivity null; the supplied impl is used as given.
     */
    public GMAInterstitialImpl(String adProvider, GMAInterstitialActions impl, GMAInterstitialCallbacksNative nativeImpl) {
        LOG_TAG = "ads_provider_" + adProvider;
        mImpl = impl;
        if (nativeImpl != null)
            mNativeImpl = nativeImpl;
    }

    /**
     * Used by both strategies to create ads and write preferences; null under the first
     * constructor.
     */
    private Activity mActivity;

    /**
     * Network names are matched exactly; any other name logs an error and leaves mImpl null, so a
     * later load or show throws inside its runnable and is reported through onError. A null
     * network throws here.
     */
    public GMAInterstitialImpl(String adProvider, String network, Activity activity) {
        LOG_TAG = "ads_provider_" + adProvider;
        Utils.log(LOG_TAG, "network is " + network);
        mActivity = activity;
        if (network.equals("AdMob")) {
            // The adapter receives this object as its event sink, so adapter events come back
            // through the methods below.
            mImpl = new GMAInterstitialAdapter(this, mActivity
                    , new GMAInterstitialAdapter.IAdsNetworkStrategy<InterstitialAd, AdRequest>() {
                @Override
                public InterstitialAd initAds() {
                    // A fresh InterstitialAd is created on each load; its rewarded-video listener
                    // only logs.
                    InterstitialAd interstitialAd = new InterstitialAd(mActivity);
                    interstitialAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                        @Override
                        public void onRewardedVideoAdLoaded() {
                            Utils.log(LOG_TAG, "onRewardedVideoAdLoaded");
                        }

                        @Override
                        public void onRewardedVideoAdOpened() {
                            Utils.log(LOG_TAG, "onRewardedVideoAdOpened");
                        }

                        @Override
                        public void onRewardedVideoStarted() {
                            Utils.log(LOG_TAG, "onRewardedVideoStarted");
                        }

                        @Override
                        public void onRewardedVideoAdClosed() {
                            Utils.log(LOG_TAG, "onRewardedVideoAdClosed");
                        }

                        @Override
                        public void onRewarded(RewardItem rewardItem) {
                            Utils.log(LOG_TAG, "onRewarded");
                        }

                        @Override
                        public void onRewardedVideoAdLeftApplication() {
                            Utils.log(LOG_TAG, "onRewardedVideoAdLeftApplication");
                        }

                        @Override
                        public void onRewardedVideoAdFailedToLoad(int errorCode) {
                            Utils.log(LOG_TAG, "onRewardedVideoAdFailedToLoad");
                        }

                        @Override
                        public void onRewardedVideoCompleted() {
                            Utils.log(LOG_TAG, "onRewardedVideoCompleted");
                        }
                    });
                    return interstitialAd;
                }

                @Override
                public AdRequest getRequest(String[] customParams, int flags) {
                    // AdMob ignores customParams. flags is compared for equality, so only exactly
                    // 1 or 2 has an effect: 1 adds npa=1, 2 adds rdp=1 and stores gad_rdp=1 in the
                    // activity's private preferences, and any other value, including 1, removes
                    // gad_rdp. A value such as 3 adds neither extra.
                    AdRequest.Builder requestBuilder = new AdRequest.Builder();
                    // 1: non-personalized ads
                    if (flags == 1) {
                        Bundle npa = new Bundle();
                        npa.putString("npa", "1");
                        requestBuilder = requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class,
                                npa);
                    }
                    // 2: restricted data processing
                    if (flags == 2) {
                        Bundle rdp = new Bundle();
                        rdp.putInt("rdp", 1);
                        requestBuilder = requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class,
                                rdp);
                        // Without an activity the request still gets the rdp extra, but nothing is
                        // persisted.
                        if (mActivity != null) {
                            SharedPreferences gmSettings = mActivity.getPreferences(Context.MODE_PRIVATE);
                            SharedPreferences.Editor gmSettingsEditor = gmSettings.edit();
                            gmSettingsEditor.putInt("gad_rdp", 1);
                            // commit writes synchronously, so the stored value is in place before
                            // the request is built and loaded.
                            gmSettingsEditor.commit();
                        }
                    }
                    else {
                        if (mActivity != null) {
                            SharedPreferences gmSettings = mActivity.getPreferences(Context.MODE_PRIVATE);
                            SharedPreferences.Editor gmSettingsEditor = gmSettings.edit();
                            gmSettingsEditor.remove("gad_rdp");
                            gmSettingsEditor.commit();
                        }
                    }

                    return requestBuilder.build();
                }

                @Override
                public void setAdUnitId(InterstitialAd ads, String id) {
                    ads.setAdUnitId(id);
                }

                @Override
                public void setAdMetadataListener(InterstitialAd ads, AdMetadataListener listener) {
                    ads.setAdMetadataListener(listener);
                }

                @Override
                public void setAdListener(InterstitialAd ads, AdListener listener) {
                    ads.setAdListener(listener);
                }

                @Override
                public void loadAd(InterstitialAd ads, AdRequest adRequest) {
                    ads.loadAd(adRequest);
                }

                @Override
                public boolean isLoaded(InterstitialAd ads) {
                    return ads.isLoaded();
                }

                @Override
                public void show(InterstitialAd ads) {
                    ads.show();
                }

                @Override
                public Bundle getAdMetadata(InterstitialAd ads) {
                    return ads.getAdMetadata();
                }

                @Override
                public void setAppEventListener(InterstitialAd ads) {

                }
            });
        } else if (network.equals("AdManager")) {
            // Ad Manager uses PublisherInterstitialAd with the same consent flag handling as
            // AdMob, plus custom targeting.
            mImpl = new GMAInterstitialAdapter(this, mActivity
                    , new GMAInterstitialAdapter.IAdsNetworkStrategy<PublisherInterstitialAd, PublisherAdRequest>() {
                @Override
                public PublisherInterstitialAd initAds() {
                    return new PublisherInterstitialAd(mActivity);
                }

                @Override
                public PublisherAdRequest getRequest(String[] customParams, int flags) {
                    PublisherAdRequest.Builder requestBuilder = new PublisherAdRequest.Builder();
                    // 1: non-personalized ads
                    if (flags == 1) {
                        Bundle npa = new Bundle();
                        npa.putString("npa", "1");
                        requestBuilder = requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class,
                                npa);
                    }
                    // 2: restricted data processing
                    if (flags == 2) {
                        Bundle rdp = new Bundle();
                        rdp.putInt("rdp", 1);
                        requestBuilder = requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class,
                                rdp);
                        if (mActivity != null) {
                            SharedPreferences gmSettings = mActivity.getPreferences(Context.MODE_PRIVATE);
                            SharedPreferences.Editor gmSettingsEditor = gmSettings.edit();
                            gmSettingsEditor.putInt("gad_rdp", 1);
                            gmSettingsEditor.commit();
                        }
                    }
                    else {
                        if (mActivity != null) {
                            SharedPreferences gmSettings = mActivity.getPreferences(Context.MODE_PRIVATE);
                            SharedPreferences.Editor gmSettingsEditor = gmSettings.edit();
                            gmSettingsEditor.remove("gad_rdp");
                            gmSettingsEditor.commit();
                        }
                    }
                    // key/value pairs; a value starting with '|' holds a '|'-separated list
                    for (int i = 0; i < customParams.length; i += 2) {
                        // customParams must have even length; an odd length makes customParams[i +
                        // 1] throw ArrayIndexOutOfBoundsException, which the adapter's load
                        // reports as an error. For example {"team", "|red|blue"} targets team with
                        // [red, blue], {"level", "5"} targets level with 5, and a bare "|" gives a
                        // one-element list holding an empty string.
                        if (customParams[i + 1].startsWith("|"))
                            requestBuilder
                                    .addCustomTargeting(
                                            customParams[i],
                                            Arrays.asList(customParams[i + 1]
                                                    .substring(1).split("\\|")));
                        else
                            requestBuilder.addCustomTargeting(
                                    customParams[i], customParams[i + 1]);
                    }
                    return requestBuilder.build();
                }

                @Override
                public void setAdUnitId(PublisherInterstitialAd ads, String id) {
                    ads.setAdUnitId(id);
                }

                // Left empty, so the adapter is never registered for metadata and
                // onAdMetadataChanged is not triggered for Ad Manager ads.
                @Override
                public void setAdMetadataListener(PublisherInterstitialAd ads, AdMetadataListener listener) {
                }

                @Override
                public void setAdListener(PublisherInterstitialAd ads, AdListener listener) {
                    ads.setAdListener(listener);
                }

                @Override
                public void loadAd(PublisherInterstitialAd ads, PublisherAdRequest adRequest) {
                    ads.loadAd(adRequest);
                }

                @Override
                public boolean isLoaded(PublisherInterstitialAd ads) {
                    return ads.isLoaded();
                }

                @Override
                public void show(PublisherInterstitialAd ads) {
                    ads.show();
                }

                @Override
                public void setAppEventListener(PublisherInterstitialAd ads) {
                    ads.setAppEventListener(new AppEventListener() {
                        @Override
                        public void onAppEvent(String s, String s1) {

                        }
                    });
                }

                // Returns null; this strategy supplies no ad metadata.
                @Override
                public Bundle getAdMetadata(PublisherInterstitialAd ads) {
                    return null;
                }
            });
        } else {
            Utils.error(LOG_TAG, "invalid ads network name");
        }
    }

    /**
     * Zeroing the handle under the monitor means any event method that runs afterwards passes 0 to
     * native code instead of the old address.
     */
    public void resetPointer() {
        synchronized (this) {
            Utils.log(LOG_TAG, "reset address");
            mAdProviderAddress = 0;
        }
    }

    /**
     * Wraps the runnable in an AdRunnable tagged with LOG_TAG and posts it with postOnMainThread;
     * load and show route all ad work through here.
     */
    public void run(final Runnable impl) {
        new AdRunnable(LOG_TAG) {

            @Override
            public void wrappedCode() {
                impl.run();
            }
        }.postOnMainThread();

    }
    public void load(long adProvider, final String adUnitId, final String[] customParams, final int cmpFlagsToAdd) {
        synchronized (this) {
            // The handle is stored before the load is posted, so events from this load carry it; a
            // later load with a different handle also redirects events still arriving from the
            // earlier ad.
            mAdProviderAddress = adProvider;
        }

        run(new Runnable(){

            public void run() {
                Utils.logBreadcrumb(LOG_TAG, "creating interstitial ads");
                try {
                    // cmpFlagsToAdd becomes the strategy's flags argument, e.g. 2 requests
                    // restricted data processing.
                    mImpl.load(adUnitId, customParams, cmpFlagsToAdd);

                } catch (Throwable thr) {
                    // Catches failures outside the adapter's own handler, such as a null mImpl,
                    // and reports them as non-recoverable.
                    onError("error loading interstitial ads: " + thr.getMessage(), false);
                    Utils.warning(LOG_TAG, "failed to load interstitial ads: " + thr.getMessage());
                }

            }
        });
    }

    public void show() {
        run(new Runnable(){

            public void run() {
                Utils.log(LOG_TAG, "will show interstitial ads");
                try {
                    // Does nothing when no ad is loaded, since the adapter checks readiness
                    // itself; only a thrown error produces an event.
                    mImpl.show();
                } catch (Throwable thr) {
                    onError("error showing interstitial ads: " + thr.getMessage(), false);

                    Utils.warning(LOG_TAG, "failed to show interstitial ads: " + thr.getMessage());
                }
            }
        });
    }


    @Override
    public void onAdLoaded() {
        Utils.logBreadcrumb(LOG_TAG, "onAdLoaded");
        try {
            synchronized (this) {
                mNativeImpl.onAdLoadedCb(mAdProviderAddress);
            }

        } catch (Throwable thr) {
            // A failure delivering the loaded event is turned into an error event, and onError has
            // its own catch, so nothing is thrown back here.
            Utils.error(LOG_TAG, "error in onAdLoaded: " + thr.getMessage());
            onError("error loading video", false);

        }

    }

    @Override
    public void onError(String message, boolean recoverable) {
        try {
            synchronized (this) {
                // Every error reaches native code with code 8889, whatever its source.
                mNativeImpl.onErrorCb(mAdProviderAddress,
                        8889,
                        message,
                        recoverable);
            }
        } catch (Throwable thr) {
            Utils.error(LOG_TAG, "error in interstitial onError: " + thr.getMessage());
        }
    }

    @Override
    public void onClosed() {
        try {
            synchronized (this) {
                // Play-completed precedes closed, and both go out under one lock, so a concurrent
                // resetPointer cannot split them between two handles.
                mNativeImpl.onPlayCompletedCb(mAdProviderAddress);
                mNativeImpl.onClosedCb(mAdProviderAddress, "AdSessionCompleted");
            }
        } catch (Throwable thr) {
            Utils.logBreadcrumb(LOG_TAG, "interstitial ad closed failed: " + thr.getMessage());
        }
    }

    @Override
    public void onEndCardInfoClicked() {
        try {
            synchronized (this) {
                // The adapter fires this when the ad sends the user out of the app.
                mNativeImpl.onEndCardInfoClickedCb(mAdProviderAddress);
            }
        } catch (Throwable thr) {
            Utils.logBreadcrumb(LOG_TAG, "left application failed: " + thr.getMessage());
        }
      }

    @Override
    public void onAdMetaReceived(AdProviderNameValuePairs eventData) {
        try {
            synchronized (this) {
                // eventData is passed by reference, so native code receives the adapter's cached
                // metadata object itself.
                mNativeImpl.onAdMetaReceivedCb(mAdProviderAddress, eventData);
            }
        } catch (Throwable thr) {
            Utils.logBreadcrumb(LOG_TAG, "on meta received failed: " + thr.getMessage());
        }
    }
}
