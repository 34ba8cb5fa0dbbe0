package com.king.core.activityhelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the game's current activity and hands its lifecycle and activity results on to the
 * listeners that the modules register. The activity itself calls the on* methods.
 */
public class ActivityHelper {
    public interface ActivityLifeCycleListener {
        void onCreate(Bundle savedInstanceState);
        void onResume();
        void onPause();
        void onNewIntent(Intent intent);
        void onDestroy();
    }

    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private static final ActivityHelper sInstance = new ActivityHelper();

    private Activity mActivity;
    private final List<ActivityLifeCycleListener> mLifeCycleListeners = new CopyOnWriteArrayList<ActivityLifeCycleListener>();
    private final List<ActivityResultListener> mResultListeners = new CopyOnWriteArrayList<ActivityResultListener>();

    public static ActivityHelper getInstance() {
        return sInstance;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void addActivityLifeCycleListener(ActivityLifeCycleListener listener) {
        mLifeCycleListeners.add(listener);
    }

    public void removeActivityLifeCycleListener(ActivityLifeCycleListener listener) {
        mLifeCycleListeners.remove(listener);
    }

    public void addActivityResultListener(ActivityResultListener listener) {
        mResultListeners.add(listener);
    }

    public void removeActivityResultListener(ActivityResultListener listener) {
        mResultListeners.remove(listener);
    }

    public void onCreate(Bundle savedInstanceState) {
        for (ActivityLifeCycleListener listener : mLifeCycleListeners) {
            listener.onCreate(savedInstanceState);
        }
    }

    public void onResume() {
        for (ActivityLifeCycleListener listener : mLifeCycleListeners) {
            listener.onResume();
        }
    }

    public void onPause() {
        for (ActivityLifeCycleListener listener : mLifeCycleListeners) {
            listener.onPause();
        }
    }

    public void onNewIntent(Intent intent) {
        for (ActivityLifeCycleListener listener : mLifeCycleListeners) {
            listener.onNewIntent(intent);
        }
    }

    public void onDestroy() {
        for (ActivityLifeCycleListener listener : mLifeCycleListeners) {
            listener.onDestroy();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityResultListener listener : mResultListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
