package com.facebook.appevents;

import android.app.Application;

/**
 * Stand-in for the Facebook SDK (a sign-in service): app events. Remembers whether automatic tracking
 * is on and which app was activated.
 */
public class AppEventsLogger {
    private static boolean facebookAutotracking;
    private static Application activatedApplication;

    public static synchronized void kingSetFacebookAutotracking(boolean enabled) {
        facebookAutotracking = enabled;
    }

    public static synchronized boolean isFacebookAutotracking() {
        return facebookAutotracking;
    }

    public static synchronized void activateApp(Application application) {
        activatedApplication = application;
    }
}
