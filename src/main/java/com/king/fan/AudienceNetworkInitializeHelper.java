/*
 * Wraps Audience Network SDK setup: it initializes only when the SDK reports itself uninitialized,
 * and first applies a data processing option chosen by the LDU flag. The option setter is looked
 * up by reflection through doMethodCheck and invoked statically. Each initialization started here
 * refreshes a cached bidder token on an AsyncTask, whose result is written to the static
 * mBidderToken on the main thread. getBidderToken returns whatever is cached and starts a refresh
 * when the cache is empty. Most SDK exceptions are caught and ignored.
 */
package com.king.fan;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.BidderTokenProvider;

import java.lang.reflect.Method;

public class AudienceNetworkInitializeHelper {

    /**
     * Static handles for the two setDataProcessingOptions overloads; they stay null until
     * doMethodCheck finds them.
     */
    static Method FanSetDataProcessingOptions;
    static Method FanSetDataProcessingOptionsNull;
    /**
     * Stays true until both lookups succeed, so a failed lookup is retried on the next setLDU.
     */
    static boolean needsMethodCheck = true;
    private static String mBidderToken;

    public static void initialize(Context context, boolean LDU, AudienceNetworkAds.InitListener initListener) {
        try {
            // The listener is attached only when this call starts initialization; if the SDK is
            // already initialized, it is never notified.
            if (!AudienceNetworkAds.isInitialized(context)) {
                Log.d("Ads-Fan", "initialize with listener called in AudienceNetworkInitializeHelper");
                setLDU(context, LDU);
                AudienceNetworkAds.buildInitSettings(context).withInitListener(initListener).initialize();
            }
        } catch (Exception exc) {
        }
    }

    public static void initialize(Context context, boolean LDU)
    {
        try {
            if (!AudienceNetworkAds.isInitialized(context)) {
                Log.d("Ads-Fan", "initialize1 called in AudienceNetworkInitializeHelper");
                setLDU(context, LDU);
                AudienceNetworkAds.initialize(context);
            }
        } catch (Exception exc) {
        }
    }

    public static boolean isInitialized(Context context) {
        boolean isInitialized = true; // Return 'true' in case of error in order not to initialize again.
        try {
            isInitialized = AudienceNetworkAds.isInitialized(context);
        } catch (Exception exc) {
        }
        return isInitialized;
    }

    static void setLDU(Context context, boolean LDU) {
        doMethodCheck();
        if (FanSetDataProcessingOptions != null) {
            try {
                Log.d("Ads-Fan", "LDU is set as " + LDU);
                if (LDU) {
                    FanSetDataProcessingOptions.invoke(null, new String[]{"LDU"}, 0, 0);
                } else {
                    // The cast passes the empty array as the single String[] argument; without it,
                    // varargs invoke would spread it into zero arguments and fail the arity check.
                    FanSetDataProcessingOptionsNull.invoke(null, (Object) new String[]{});
                }
            } catch (Exception ignored) {
            }
        }
        // The token refresh runs even when the reflection lookup failed.
        updateBidderToken(context);
    }

    private static void updateBidderToken(Context context) {
        new GetTokenTask().execute(context);
    }

    public static String getBidderToken(Context context) {
        Log.d("Ads-Fan", "getBidderToken called in AudienceNetworkInitializeHelper");
        // The refresh is asynchronous, so the first call can return null; a later call sees the
        // stored token.
        if (mBidderToken == null || mBidderToken.isEmpty()) {
            updateBidderToken(context);
        }
        return mBidderToken;
    }

    static class GetTokenTask extends AsyncTask<Context, Void, String> {
        @Override
        protected String doInBackground(Context... cont) {
            try {
                Context context = cont[0];
                // A null context or any SDK exception yields an empty string, which onPostExecute
                // ignores, keeping the earlier token.
                return (context != null) ? BidderTokenProvider.getBidderToken(context) : "";
            } catch (Exception e) {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String token) {
            if (!token.isEmpty()) {
                mBidderToken = token;
            }
        }
    }

    static void doMethodCheck() {
        if (needsMethodCheck) {
            try {
                FanSetDataProcessingOptions = AdSettings.class.getMethod("setDataProcessingOptions", String[].class, int.class, int.class);
                FanSetDataProcessingOptionsNull = AdSettings.class.getMethod("setDataProcessingOptions", String[].class);
                needsMethodCheck = false;
            } catch (NoSuchMethodException | SecurityException nsme) {
            }
        }
    }
}
