/*
 * Runs a Facebook rewarded video ad for a native provider identified by a pointer address, and
 * relays its events through static native methods. load stores the address and checks
 * initialization. On the main thread it then replaces any earlier ad and loads from a bid when
 * bidId is non-empty, otherwise with a plain load. show sets mIsShowing, which is cleared either
 * by the SDK close callback or when the activity resumes through a main-launcher intent. Callbacks
 * that report to native hold this object's lock, so they cannot interleave with
 * resetPointerToAdProviderAddress, which zeroes the address.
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

public class AdProviderFacebookRewardedVideoDeprecatedApi extends AdAbstractFacebookRewardedVideo implements RewardedVideoAdListener, Application.ActivityLifecycleCallbacks{
	
	private final String LOG_TAG;
	
	public AdProviderFacebookRewardedVideoDeprecatedApi(String providerName, boolean useTestMode, Activity activity){
		this.LOG_TAG = "ads_provider_" + providerName;
		
		mActivity = activity;
		AudienceNetworkInitializeHelper.initialize(mActivity.getApplicationContext(), useTestMode);
		
		if(mActivity != null){
			mActivity.getApplication().registerActivityLifecycleCallbacks(this);
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		if(mActivity != null){
			mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
		}
		super.finalize();
	}

	public void resetPointerToAdProviderAddress(){
		synchronized(this){
			// Once this runs, any later synchronized callback passes address 0 to native.
			mAdProviderAddress = 0;
			// Unregistered here: while registered, the application holds this object, so finalize never runs.
			if(mActivity != null){
				mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
			}
			
			// The destroy is posted to the main thread, the same thread where load creates and
			// loads the ad.
			new AdRunnable(LOG_TAG) {
				@Override
				public void wrappedCode() {
					if(mRewardedVideoAd!=null)
						mRewardedVideoAd.destroy();
				}
			}.postOnMainThread();
		}
	}
	public static native void onAdLoaded(final long pointerToAdProviderAddress, final String unitId, final int videoDuration);
	public static native void onAdError(final long pointerToAdProviderAddress, final int errorCode, final String message);
	public static native void onAdClosed(final long pointerToAdProviderAddress, final boolean clickedWithoutLeavingAppFix);
	public static native void onAdCompleted(final long pointerToAdProviderAddress);
	public static native void onAdClicked(final long pointerToAdProviderAddress);

	@Override
	public void load(final long pointerToThis, final String unitId, final boolean testMode, final String bidId){
		
		// The address is stored first, so the readiness error below is reported to the caller's
		// provider.
		mAdProviderAddress = pointerToThis;
		
		if(!AudienceNetworkInitializeHelper.isInitialized(mActivity.getApplicationContext())){
			onAdError(mAdProviderAddress, 5006, "provider not ready");
			return;
		}
		
		final AdProviderFacebookRewardedVideoDeprecatedApi listener = this;
		new AdRunnable(LOG_TAG) {
			@Override
			public void wrappedCode() throws Exception {
				
				if(mRewardedVideoAd != null){
					mRewardedVideoAd.destroy();
				}
				
				AdInternalSettings.setTestMode(testMode);
				// The ad is built with the Activity itself, not the application context used for
				// the initialization check.
				mRewardedVideoAd = new RewardedVideoAd(mActivity, unitId);
				mRewardedVideoAd.setAdListener(listener);
				
				// An empty bidId selects the plain load. A null bidId would throw inside
				// wrappedCode rather than choose either branch.
				if (bidId.isEmpty())
					mRewardedVideoAd.loadAd(true);
				else
					mRewardedVideoAd.loadAdFromBid(bidId);
			}
		}.postOnMainThread();
	}

	@Override
	public void show() {
		try {
			// If no ad is loaded yet, show does nothing, and no callback tells native that it did
			// nothing.
			if(mRewardedVideoAd != null && mRewardedVideoAd.isAdLoaded()){
				// The flag is set before show so that onActivityResumed can tell a return to the
				// app during playback.
				mIsShowing = true;
				mRewardedVideoAd.show();
			}
		}
		catch (Exception e) {
			Logging.logException(LOG_TAG + " exception in show ", e);
		}
	}

	@Override
	public void  onAdLoaded(Ad ad){
		synchronized(this){
			// The placement id and duration come from the current mRewardedVideoAd; the ad
			// argument is not compared with it.
			onAdLoaded(mAdProviderAddress, mRewardedVideoAd.getPlacementId(), mRewardedVideoAd.getVideoDuration());
		}
	}
	
	@Override
	public void onAdClicked(Ad ad) {
		synchronized(this){
			onAdClicked(mAdProviderAddress);
		}
	}

	@Override
	public void onError(Ad ad, AdError error){
		synchronized(this){
			onAdError(mAdProviderAddress, error.getErrorCode(), error.getErrorMessage());
		}
	}

	@Override
	public void onRewardedVideoClosed() {
		synchronized(this){
			mIsShowing = false;
			onAdClosed(mAdProviderAddress, false);
		}
	}
	
	@Override
	public void onRewardedVideoCompleted() {
		synchronized(this){
			onAdCompleted(mAdProviderAddress);
		}
	}

	@Override
	public void onLoggingImpression(Ad ad) {
	}
	
	@Override
	public void onActivityResumed(Activity activity) {
		// Resumes of other activities in the application are ignored, because the callbacks are
		// registered application-wide.
		if(activity != mActivity) return;
		
		Intent i = mActivity.getIntent();
		// The check needs an ad to be showing and the activity's intent to pass
		// IsIntentMainLauncher.
		if (mIsShowing && i != null && AdProviderFacebookRewardedVideoHelper.IsIntentMainLauncher(i)) {
			// Returning through the launcher while the ad is showing counts as a close
			synchronized (this) {
				mIsShowing = false;
				// The true flag tells native that this close came from the resume path and not
				// from onRewardedVideoClosed. Clearing mIsShowing keeps later resumes from
				// reporting again.
				onAdClosed(mAdProviderAddress, true);
			}
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		//NOOP
	}

	@Override
	public void onActivityStarted(Activity activity) {
		//NOOP
	}

	@Override
	public void onActivityPaused(Activity activity) {
		//NOOP
	}

	@Override
	public void onActivityStopped(Activity activity) {
		//NOOP		
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		//NOOP		
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		//NOOP
	}
}
