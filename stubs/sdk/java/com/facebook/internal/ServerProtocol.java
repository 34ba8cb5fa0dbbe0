package com.facebook.internal;

/** Stand-in for the Facebook SDK (a sign-in service): the Graph API version requests use by default. */
public final class ServerProtocol {
    private ServerProtocol() {
    }

    public static String getDefaultAPIVersion() {
        return "v3.3";
    }
}
