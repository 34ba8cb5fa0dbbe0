// Stand-in for ARCore (a device: camera and motion tracking): where a hit test's ray met a trackable.
package com.google.ar.core;

public class HitResult {
    private final Pose mHitPose;
    private final Trackable mTrackable;

    HitResult(Pose hitPose, Trackable trackable) {
        mHitPose = hitPose;
        mTrackable = trackable;
    }

    public Pose getHitPose() {
        return mHitPose;
    }

    public Trackable getTrackable() {
        return mTrackable;
    }
}
