/*
 * Gives an activity-bound handle on AudienceNetworkInitializeHelper: each method forwards to the
 * matching static call with the activity's application context, so all instances share one SDK
 * state and token cache.
 */
package com.king.fan;

import android.app.Activity;

public class FanImpl {

    private final Activity mActivity;

    public FanImpl(Activity activity) {

        mActivity = activity;
    }

    public void init(boolean isLDU) {

        AudienceNetworkInitializeHelper.initialize(mActivity.getApplicationContext(), isLDU);
    }

    public boolean isInitialized() {

        return AudienceNetworkInitializeHelper.isInitialized(mActivity.getApplicationContext());
    }

    public String getBidderToken() {

        return AudienceNetworkInitializeHelper.getBidderToken(mActivity.getApplicationContext());
    }
}
