/*
 * Starts Audience Network initialization for an activity and caches a bidder token. init registers
 * this object as the listener, and a successful onInitialized prefetches the token so later
 * getBidderToken calls can return the cached value. SDK exceptions are swallowed: init does
 * nothing, isInitialized returns true and getBidderToken returns an empty string.
 */
package com.king.fan;

import android.app.Activity;

import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.BidderTokenProvider;

public class FanHelper implements AudienceNetworkAds.InitListener
{
    private String mBidderToken = null;
    private final Activity mActivity;

    public FanHelper(Activity activity)
    {
        mActivity = activity;
    }

    public void init()
    {
        try
        {
            AudienceNetworkAds
              .buildInitSettings(mActivity.getApplicationContext())
              .withInitListener(this)
              .initialize();
        }
        catch (Exception ignored) {}
    }

    public boolean isInitialized()
    {
        try
        {
            return AudienceNetworkAds.isInitialized(mActivity);
        }
        catch (Exception e)
        {
            return true;
        }
    }

    public String getBidderToken()
    {
        // A null or empty cached token counts as absent, so the provider is queried again on each
        // call until it returns a non-empty token.
        if (mBidderToken != null && !mBidderToken.isEmpty()) return mBidderToken;
        try
        {
            mBidderToken = BidderTokenProvider.getBidderToken(mActivity);
            return mBidderToken;
        }
        catch (Exception e)
        {
            return "";
        }
    }

    @Override
    public void onInitialized(AudienceNetworkAds.InitResult initResult)
    {
        // On failure nothing is fetched; the token is then fetched lazily by the first
        // getBidderToken call.
        if (initResult.isSuccess()) getBidderToken();
    }
}
