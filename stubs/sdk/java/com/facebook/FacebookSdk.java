package com.facebook;

import android.app.ActivityThread;
import android.app.Application;
import android.os.AsyncTask;

import com.facebook.internal.ServerProtocol;

import java.util.concurrent.Executor;

/**
 * Stand-in for the Facebook SDK (a sign-in service): the SDK's settings. It initialises itself with
 * the running app; a new app (an app start) begins with no current token and no trackers.
 */
public final class FacebookSdk {
    private static Application application;
    private static String applicationId;
    private static String graphApiVersion = ServerProtocol.getDefaultAPIVersion();
    private static Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;

    private FacebookSdk() {
    }

    public static synchronized boolean isInitialized() {
        Application running = ActivityThread.currentApplication();
        if (running != application) {
            application = running;
            AccessTokenTracker.tracking.clear();
            AccessToken.setCurrentAccessToken(null);
        }
        return application != null;
    }

    public static synchronized void setApplicationId(String id) {
        applicationId = id;
    }

    public static synchronized String getApplicationId() {
        return applicationId;
    }

    public static synchronized void setGraphApiVersion(String version) {
        graphApiVersion = version;
    }

    public static synchronized void setExecutor(Executor newExecutor) {
        executor = newExecutor;
    }

    public static synchronized Executor getExecutor() {
        return executor;
    }

    public static String getSdkVersion() {
        return "5.0.0";
    }
}
