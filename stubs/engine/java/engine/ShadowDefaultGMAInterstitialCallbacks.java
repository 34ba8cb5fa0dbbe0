package engine;

import com.king.adprovider.AdProviderNameValuePairs;
import com.king.gma.interstitial.DefaultGMAInterstitialCallbacks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for the natives of DefaultGMAInterstitialCallbacks. */
@Implements(DefaultGMAInterstitialCallbacks.class)
public class ShadowDefaultGMAInterstitialCallbacks {
    @Implementation
    protected static void onError(long adProvider, int code, String description, boolean isRecoverable) {
        Engine.record("onError", adProvider, code, description, isRecoverable);
    }

    @Implementation
    protected static void onClosed(long adProvider, String status) {
        Engine.record("onClosed", adProvider, status);
    }

    @Implementation
    protected static void onEndCardInfoClicked(long adProvider) {
        Engine.record("onEndCardInfoClicked", adProvider);
    }

    @Implementation
    protected static void onAdMetaReceived(long adProvider, AdProviderNameValuePairs eventData) {
        Engine.record("onAdMetaReceived", adProvider, eventData);
    }

    @Implementation
    protected static void onPlayCompleted(long adProvider) {
        Engine.record("onPlayCompleted", adProvider);
    }

    @Implementation
    protected static void onAdLoaded(long adProvider) {
        Engine.record("onAdLoaded", adProvider);
    }
}
