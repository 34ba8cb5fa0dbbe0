/*
 * Commands an interstitial backend accepts: load an ad with targeting parameters and flags, then
 * show it.
 */
package com.king.gma.interstitial;

public interface GMAInterstitialActions
{
    void load(String adUnitId, String[] customParams, int flags);
    void show();
}
