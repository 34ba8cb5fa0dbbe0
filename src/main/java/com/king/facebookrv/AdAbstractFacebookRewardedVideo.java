/*
 * Holds the state shared by the Facebook rewarded-video provider: the native address passed back
 * in callbacks, the ad, its activity and a showing flag. Subclasses supply load and show.
 */
package com.king.facebookrv;

import android.app.Activity;
import android.os.Build;

import com.facebook.ads.RewardedVideoAd;

public abstract class AdAbstractFacebookRewardedVideo
{
    protected long mAdProviderAddress;
    protected RewardedVideoAd mRewardedVideoAd;
    protected Activity mActivity;
    protected boolean mIsShowing = false;

    /**
     * Returns the API level as a float, so level 30 becomes 30.0f, or 0.0f if reading it throws.
     */
    public float getOSVersion() {
        float ver = 0.0f;
        try {
            ver = Build.VERSION.SDK_INT;
        } catch (Exception exc) {
        }
        return ver;
    }

    public abstract void load(long pAdProviderAddress, String placementId, boolean useTestMode, String additionalData);

    public abstract void show();
}
