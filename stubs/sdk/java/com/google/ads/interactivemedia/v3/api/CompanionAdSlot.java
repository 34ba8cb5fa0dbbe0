/*
 * Stand-in for the IMA SDK (an ad service): a companion slot of one size in a container of the
 * app. When the ad has a companion of that size, the slot is filled with a view of it (its
 * resource URL as content description) whose click reaches the slot's click listeners.
 */
package com.google.ads.interactivemedia.v3.api;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CompanionAdSlot {
    public interface ClickListener {
        void onCompanionAdClick();
    }

    private final List<ClickListener> mClickListeners = new CopyOnWriteArrayList<ClickListener>();
    private ViewGroup mContainer;
    int mWidth;
    int mHeight;
    private boolean mFilled;

    CompanionAdSlot() {
    }

    public void setContainer(ViewGroup container) {
        mContainer = container;
    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void addClickListener(ClickListener listener) {
        mClickListeners.add(listener);
    }

    public boolean isFilled() {
        return mFilled;
    }

    void fill(String resourceUrl) {
        View companion = new View(mContainer.getContext());
        companion.setContentDescription(resourceUrl);
        companion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (ClickListener listener : mClickListeners) {
                    listener.onCompanionAdClick();
                }
            }
        });
        mContainer.addView(companion, new ViewGroup.LayoutParams(mWidth, mHeight));
        mFilled = true;
    }
}
