package com.facebook;

/** Stand-in for the Facebook SDK (a sign-in service): the SDK was used outside an app. */
public class FacebookSdkNotInitializedException extends FacebookException {
    public FacebookSdkNotInitializedException(String message) {
        super(message);
    }
}
