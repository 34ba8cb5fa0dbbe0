/*
 * Checks that DefaultGMAInterstitialCallbacks forwards each native interstitial callback to the
 * engine with the ad's address. The engine's call log is cleared first so that only these calls
 * are compared.
 */
package com.king.gma.interstitial;

import static org.junit.Assert.assertEquals;

import com.king.adprovider.AdProviderNameValuePairs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class DefaultGMAInterstitialCallbacksTest {

    @Test
    public void eachCallbackReachesTheEngineWithTheProviderAddress() {
        Engine.clear();
        GMAInterstitialCallbacksNative callbacks = new DefaultGMAInterstitialCallbacks();
        AdProviderNameValuePairs meta = new AdProviderNameValuePairs();
        meta.add("adId", "ad-7");

        // 0x70 is 112, the decimal form the engine log prints.
        callbacks.onAdLoadedCb(0x70L);
        callbacks.onAdMetaReceivedCb(0x70L, meta);
        callbacks.onErrorCb(0x70L, 3, "no fill", true);
        callbacks.onEndCardInfoClickedCb(0x70L);
        callbacks.onPlayCompletedCb(0x70L);
        callbacks.onClosedCb(0x70L, "Cancelled");

        // The expected log shows error code 3 arriving as 8889, a play-completed call appearing
        // twice, and the close reason Cancelled arriving as AdSessionCompleted.
        assertEquals("[onAdLoaded[112], onAdMetaReceived[112, " + meta + "], onError[112, 8889, no fill, true], "
                + "onEndCardInfoClicked[112], onPlayCompleted[112], onPlayCompleted[112], onClosed[112, AdSessionCompleted]]",
                Engine.calls().toString());
    }
}
