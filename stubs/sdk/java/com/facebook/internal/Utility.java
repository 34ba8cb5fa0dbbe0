package com.facebook.internal;

import android.net.Uri;
import android.os.Bundle;

/** Stand-in for the Facebook SDK (a sign-in service): URL helpers. */
public final class Utility {
    private Utility() {
    }

    /** "a=1&b=x%20y" gives a=1 and b="x y"; a key without "=" gets ""; null or "" gives an empty bundle. */
    public static Bundle parseUrlQueryString(String queryString) {
        Bundle params = new Bundle();
        if (queryString == null || queryString.isEmpty()) {
            return params;
        }
        for (String parameter : queryString.split("&")) {
            if (parameter.isEmpty()) {
                continue;
            }
            int equals = parameter.indexOf('=');
            String key = equals < 0 ? parameter : parameter.substring(0, equals);
            String value = equals < 0 ? "" : parameter.substring(equals + 1);
            params.putString(Uri.decode(key), Uri.decode(value));
        }
        return params;
    }
}
