// Stand-in for the Audience Network SDK (an ad service): bidder tokens, made here for the app
// and the data-processing options in force, each with a fresh nonce.
package com.facebook.ads;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class BidderTokenProvider {
    public static String getBidderToken(Context context) {
        String claims = "app=" + context.getPackageName() + ";" + AdSettings.describeDataProcessingOptions()
                + ";nonce=" + UUID.randomUUID();
        return Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE);
    }
}
