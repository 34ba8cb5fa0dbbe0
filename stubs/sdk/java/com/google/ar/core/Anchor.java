// Stand-in for ARCore (a device: camera and motion tracking): a pose the session keeps track of
// until it is detached. It is listed as updated in the frame after it is made and after it is
// detached.
package com.google.ar.core;

public class Anchor {
    private final Session mSession;
    private final Pose mPose;
    private boolean mDetached;

    Anchor(Session session, Pose pose) {
        mSession = session;
        mPose = pose;
    }

    public Trackable.TrackingState getTrackingState() {
        if (mDetached) {
            return Trackable.TrackingState.STOPPED;
        }
        return mSession.mTracking ? Trackable.TrackingState.TRACKING : Trackable.TrackingState.PAUSED;
    }

    public void detach() {
        if (!mDetached) {
            mDetached = true;
            mSession.mAnchors.remove(this);
            mSession.mChangedAnchors.add(this);
        }
    }
}
