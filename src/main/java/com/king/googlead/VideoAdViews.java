package com.king.googlead;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

/**
 * The views of a video ad, built in code over the activity's content: the video view, the ad UI
 * container above it, the portrait and landscape companion containers and the button that closes
 * the companion. init builds them hidden, show and hide show them over the game and hide them
 * again, term takes them off the activity.
 */
class VideoAdViews {
    private final Activity mActivity;
    private FrameLayout mRootView;
    private MyVideoView mVideoView;
    private FrameLayout mAdUIContainer;
    private FrameLayout mCompanionViewPortrait;
    private FrameLayout mCompanionViewLandscape;
    private ImageButton mButtonCloseCompanion;

    VideoAdViews(Activity activity) {
        mActivity = activity;
    }

    Context getContext() {
        return mActivity;
    }

    void init() {
        term();
        mVideoView = new MyVideoView(mActivity);
        mAdUIContainer = new FrameLayout(mActivity);
        mCompanionViewPortrait = new FrameLayout(mActivity);
        mCompanionViewLandscape = new FrameLayout(mActivity);
        mButtonCloseCompanion = new ImageButton(mActivity);
        mButtonCloseCompanion.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);

        mRootView = new FrameLayout(mActivity);
        mRootView.setBackgroundColor(Color.BLACK);
        mRootView.addView(mVideoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mRootView.addView(mAdUIContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mRootView.addView(mCompanionViewPortrait, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mRootView.addView(mCompanionViewLandscape, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mRootView.addView(mButtonCloseCompanion, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        mRootView.setVisibility(View.GONE);
        mActivity.addContentView(mRootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void show() {
        mCompanionViewPortrait.setVisibility(View.GONE);
        mCompanionViewLandscape.setVisibility(View.GONE);
        mButtonCloseCompanion.setVisibility(View.GONE);
        mRootView.setVisibility(View.VISIBLE);
        mRootView.bringToFront();
        mVideoView.requestFocus();
    }

    /**
     * Shows the companion of the current orientation, with its close button, over the video.
     */
    void showCompanionAds() {
        (isPortrait() ? mCompanionViewPortrait : mCompanionViewLandscape).setVisibility(View.VISIBLE);
        mButtonCloseCompanion.setVisibility(View.VISIBLE);
    }

    void hide() {
        if (mRootView != null) {
            mRootView.setVisibility(View.GONE);
        }
    }

    void term() {
        if (mRootView != null) {
            ((ViewGroup) mRootView.getParent()).removeView(mRootView);
            mRootView = null;
        }
    }

    boolean hasCompanionsLoaded() {
        return mCompanionViewPortrait.getChildCount() > 0 && mCompanionViewLandscape.getChildCount() > 0;
    }

    boolean isPortrait() {
        return mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    MyVideoView getVideoView() {
        return mVideoView;
    }

    ViewGroup getAdUIContainer() {
        return mAdUIContainer;
    }

    ViewGroup getCompanionViewPortrait() {
        return mCompanionViewPortrait;
    }

    ViewGroup getCompanionViewLandscape() {
        return mCompanionViewLandscape;
    }

    View getButtonCloseCompanion() {
        return mButtonCloseCompanion;
    }
}
