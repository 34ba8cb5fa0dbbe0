/*
 * Bridges native ad state-machine transitions to a GoogleAdVideoPlayerController on the main
 * thread. onEnterInit stores a callback wrapper for the state machine; each later onEnter method
 * wraps the matching controller call in an AdRunnable posted with postOnMainThread, so calls reach
 * the controller in the order they were posted. The controller is created inside the
 * onEnterLoading runnable, so runnables posted before it see null; among the posted calls only
 * onEnterReadyToLoad and terminate check for that. The activity lifecycle listener is added and
 * removed on the calling thread right away, not through the posted runnables.
 */
package com.king.googlead;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.king.adprovider.AdProviderNativeCallbackWrapper;
import com.king.adprovider.AdRunnable;
import com.king.core.activityhelper.ActivityHelper;

class GoogleAdImplementationWrapper {
    static String LOG_TAG = "ads_provider_ima";
    /**
     * Returned by getVideoDuration until the controller exists.
     */
    private static final double VIDEO_DURATION_UNAVAILABLE = 0.0;
    private static final float OS_VERSION_UNAVAILABLE = 0.0f;


    private final ActivityHelper activityHelper = ActivityHelper.getInstance();
    private VideoAdViews mVideoAdViews;
    private GoogleAdVideoPlayerController mGoogleAdVideoPlayerController;
    private AdProviderNativeCallbackWrapper mAdProviderNativeCallbackWrapper;

    /**
     * Relays app focus changes to the controller while one exists. It is registered on entering
     * AboutToPlay and removed on session completion, play failure or terminate.
     */
    private ActivityHelper.ActivityLifeCycleListener mActivityLifeCycleListener = new ActivityHelper.ActivityLifeCycleListener() {
        public void onCreate(Bundle savedInstanceState) { }
        public void onNewIntent(Intent intent) { }
        public void onDestroy() { }
        public void onResume() {
            if (mGoogleAdVideoPlayerController == null) {
                return;
            }

            mGoogleAdVideoPlayerController.appGotFocus();
        }
        public void onPause() {
            if (mGoogleAdVideoPlayerController == null) {
                return;
            }

            mGoogleAdVideoPlayerController.appLostFocus();
        }
    };

    /**
     * The views are built once here from the current activity and shared by every controller
     * created in onEnterLoading.
     */
    public GoogleAdImplementationWrapper() {
        Activity activity = activityHelper.getActivity();
        mVideoAdViews = new VideoAdViews(activity);
    }

    public View getVideoView(){
        if(mVideoAdViews == null) {
            return null;
        }

        return mVideoAdViews.getVideoView();
    }

    public double getVideoDuration() {
        if(mGoogleAdVideoPlayerController == null) {
            return VIDEO_DURATION_UNAVAILABLE;
        }

        return mGoogleAdVideoPlayerController.getVideoDuration();
    }

    /**
     * SDK_INT is returned widened to float, e.g. level 28 gives 28.0; the catch yields 0.0 if
     * reading it throws.
     */
    public float getOSVersion() {
        try {
            return Build.VERSION.SDK_INT;
        } catch (Throwable err) {
            return OS_VERSION_UNAVAILABLE;
        }
    }

    /**
     * Must run before the onEnterLoading runnable, since the controller is given whatever wrapper
     * this field holds at that moment.
     */
    public void onEnterInit(long adProviderStateMachineAddress) {
        mAdProviderNativeCallbackWrapper = new AdProviderNativeCallbackWrapper(adProviderStateMachineAddress);
    }

    public void onEnterReadyToLoad() {
        new AdRunnable() {
            public void wrappedCode() {
                if (mGoogleAdVideoPlayerController != null) {
                    mGoogleAdVideoPlayerController.onEnterReadyToLoad();
                }
            }
        }.postOnMainThread();
    }


    /**
     * Each call builds a new controller and replaces the field, so the previous controller no
     * longer receives later calls.
     */
    public void onEnterLoading(final String incompleteAdTagUrl, final int bitRate, final boolean isVideoDownloadEnabled, final String adUnitType) {
        new AdRunnable() {
            public void wrappedCode() {
                mGoogleAdVideoPlayerController =
                        new GoogleAdVideoPlayerController(mVideoAdViews, mAdProviderNativeCallbackWrapper);

                mGoogleAdVideoPlayerController.onEnterLoading(incompleteAdTagUrl, bitRate, isVideoDownloadEnabled, adUnitType);
            }
        }.postOnMainThread();
    }

    /**
     * Relies on onEnterLoading having been posted earlier, as the controller is used here without
     * a null check.
     */
    public void onEnterLoadingAd() {
        new AdRunnable() {
            public void wrappedCode() {
                mGoogleAdVideoPlayerController.onEnterLoadingAd();
            }
        }.postOnMainThread();
    }

    public void onEnterAboutToPlay() {
        // Registered immediately on the caller's thread; the listener itself ignores focus events
        // while the controller is null.
        activityHelper.addActivityLifeCycleListener(mActivityLifeCycleListener);
        new AdRunnable() {
            public void wrappedCode() {
                mGoogleAdVideoPlayerController.onEnterAboutToPlay();
            }
        }.postOnMainThread();
    }

    public void onEnterPlayingPaused() {
        new AdRunnable() {
            public void wrappedCode() {
                mGoogleAdVideoPlayerController.onEnterPlayingPaused();
            }
        }.postOnMainThread();
    }

    public void onEnterPlayingResumed() {
        new AdRunnable() {
            public void wrappedCode() {
                mGoogleAdVideoPlayerController.onEnterPlayingResumed();
            }
        }.postOnMainThread();
    }

    public void onEnterDisplayingCompanionAd() {
        new AdRunnable() {
            public void wrappedCode() {
                mGoogleAdVideoPlayerController.onEnterDisplayingCompanionAd();
            }
        }.postOnMainThread();
    }

    public void onEnterAdSessionCompleted() {
        // Removed before posting, so focus changes stop reaching the controller even while the
        // completion call is still queued.
        activityHelper.removeActivityLifeCycleListener(mActivityLifeCycleListener);
        new AdRunnable() {
            public void wrappedCode() {
                mGoogleAdVideoPlayerController.onEnterAdSessionCompleted();
            }
        }.postOnMainThread();
    }

    public void onEnterPlayFailed() {
        activityHelper.removeActivityLifeCycleListener(mActivityLifeCycleListener);
        new AdRunnable() {
            public void wrappedCode() {
                mGoogleAdVideoPlayerController.onEnterPlayFailed();
            }
        }.postOnMainThread();
    }

    /**
     * Not posted: it acts on the callback wrapper directly and requires onEnterInit to have run.
     */
    public void resetAdProviderStateMachineAddress() {
        mAdProviderNativeCallbackWrapper.resetAdProviderStateMachineAddress();
    }

    public void terminate() {
        activityHelper.removeActivityLifeCycleListener(mActivityLifeCycleListener);
        new AdRunnable() {
            public void wrappedCode() {
                // Posted after any pending onEnterLoading, so the controller it creates is
                // terminated too.
                if (mGoogleAdVideoPlayerController != null) {
                    mGoogleAdVideoPlayerController.terminate();
                }
            }
        }.postOnMainThread();
    }

}
