/*
 * Connects a Facebook Audience Network native ad to a native provider that is identified by a
 * pointer address, and passes the ad's events back through static native methods. onEnterLoading
 * stores the address and checks that the SDK is initialized. On the main thread it then builds the
 * view controller once, destroys any earlier ad and starts loading a new NativeAd. SDK callbacks
 * are ignored unless they come from the current mNativeAd. Native calls that read
 * mAdProviderAddress hold this object's lock, and a click also counts as show completion.
 */
package com.king.facebookmv;

import android.app.Activity;

import com.abm.logging.Logging;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.internal.settings.AdInternalSettings;
import com.king.adprovider.AdRunnable;
import com.king.fan.AudienceNetworkInitializeHelper;

public class AdProviderFacebookMediaViewDeprecatedApi extends AdAbstractFacebookMediaView{
	
	private final String LOG_TAG;
	
	public AdProviderFacebookMediaViewDeprecatedApi(String providerName, boolean useTestMode, Activity activity){
		// Each provider name gets its own tag, so the name "mv" gives "ads_provider_mv".
		LOG_TAG = "ads_provider_" + providerName;
		
		mActivity = activity;
		
		AudienceNetworkInitializeHelper.initialize(mActivity.getApplicationContext(), useTestMode);
	}
	
	public static native void onRequestSuccess(final long pointerToAdProviderAddress, final String advertiserName, final String adBodyText,
			final String socialContext, final String adCallToAction, final String adCallToActionLinkUrl, final String adChoicesText,
			final String adChoicesLinkUrl);
	
	public static native void onError(final long pointerToAdProviderAddress, final int errorCode, final String message);
	
	public static native void onNativeAdClicked(final long pointerToAdProviderAddress);
	
	public static native void onShowCompleted(final long pointerToAdProviderAddress);
	
	@Override
	public String getLogTag(){
		return LOG_TAG;
	}

	public void onEnterLoading(final long pointerToAdProviderAddress, final String unitId, final boolean testMode)
	{
		// The address is stored before the readiness check so the error below reaches the same
		// native provider.
		mAdProviderAddress = pointerToAdProviderAddress;
		
		if(!AudienceNetworkInitializeHelper.isInitialized(mActivity.getApplicationContext())){
			onError(5006, "provider not ready");
			return;
		}
		
		// The anonymous AdRunnable needs this reference to hand the outer instance to the view
		// controller and the listener.
		final AdProviderFacebookMediaViewDeprecatedApi provider = this;
		new AdRunnable(LOG_TAG) {
			@Override
			public void wrappedCode() throws Exception {
				
				if(mViewController == null){
					mViewController = new AdProviderFacebookMediaViewController(provider, mActivity);
				}
				
				// After the replacement, callbacks that arrive late from the old ad fail the
				// identity checks in onAdLoaded, onAdClicked and onAdError.
				if(mNativeAd != null){
					mNativeAd.destroy();
					mNativeAd = null;
				}
				
				mViewController.refreshLayout();
				
				mNativeAd = new NativeAd(mViewController.getContext(), unitId);
				
				mNativeAd.setAdListener(new FacebookMediaViewAdListener(provider));
				
				// Test mode is a global SDK setting, so it has to be set before loadAd for this
				// request to use it.
				AdInternalSettings.setTestMode(testMode);
				
				try{
					mNativeAd.loadAd();
				}
				catch(Exception e){
					// The native side learns of the failure, and the rethrow still lets the
					// exception leave wrappedCode.
					AdProviderFacebookMediaViewDeprecatedApi.this.onError(5006, "loadAd threw exception");
					throw e;
				}
			}
		}.postOnMainThread();
	}

	@Override
	public void onAdLoaded(Ad ad) {
		try {
			synchronized (this) {
				if(mNativeAd != ad) return;

				// Social context and the call-to-action link go to native as empty strings, and
				// the AdChoices text is always the literal "AdChoices".
				onRequestSuccess(
						mAdProviderAddress,
						mNativeAd.getAdvertiserName(),
						mNativeAd.getAdBodyText(),
						"",
						mNativeAd.getAdCallToAction(),
						"",
						"AdChoices",
						mNativeAd.getAdChoicesLinkUrl());
			}
		} catch (Exception e) {
			Logging.logException(LOG_TAG + " exception in onAdLoaded ", e);
		}
	}

	@Override
	public void onAdClicked(Ad ad) {
		// This identity check runs outside the lock; only the native call is synchronized.
		if(mNativeAd != ad) return;

		synchronized(this){
			onNativeAdClicked(mAdProviderAddress);
		}

		// A click also ends the show, so native gets a click event followed by a show-completed
		// event.
		ShowCompleted();
	}

	@Override
	protected void ShowCompleted() {
		// The flag limits the completion report to the first call made while mShowCompleted is
		// false.
		if(!mShowCompleted){
			mShowCompleted = true;

			synchronized (this) {
				onShowCompleted(mAdProviderAddress);
			}
		}
	}
	@Override
	public void onAdImpressionLogged(Ad ad) {

	}

	@Override
	public void onMediaDownloaded(Ad ad) {

	}

	@Override
	public void onAdError(Ad ad, AdError error) {

		if(mNativeAd != ad) return;

		onError(error.getErrorCode(), error.getErrorMessage());
	}

	/**
	 * Adds the stored address, so callers with only a code and a message can still reach the
	 * native onError.
	 */
	@Override
	public void onError(final int errorCode, final String message){
		synchronized (this) {
			onError(mAdProviderAddress, errorCode, message);
		}
	}
}
