// Stand-in for ARCore (a device: camera and motion tracking): a plane the device found, a rectangle
// of two extents around its centre pose, in the pose's x and z.
package com.google.ar.core;

public class Plane implements Trackable {
    private final Session mSession;
    private final Pose mCenterPose;
    private final float mExtentX;
    private final float mExtentZ;

    Plane(Session session, Pose centerPose, float extentX, float extentZ) {
        mSession = session;
        mCenterPose = centerPose;
        mExtentX = extentX;
        mExtentZ = extentZ;
    }

    @Override
    public TrackingState getTrackingState() {
        return mSession.mTracking ? TrackingState.TRACKING : TrackingState.PAUSED;
    }

    public Pose getCenterPose() {
        return mCenterPose;
    }

    public float getExtentX() {
        return mExtentX;
    }

    public float getExtentZ() {
        return mExtentZ;
    }

    /** No other plane is ever found here, so none subsumes this one. */
    public Plane getSubsumedBy() {
        return null;
    }

    /** True when the pose's position, seen from the centre, lies within the rectangle. */
    public boolean isPoseInPolygon(Pose pose) {
        float[] offset = new float[3];
        for (int i = 0; i < 3; i++) {
            offset[i] = pose.mTranslation[i] - mCenterPose.mTranslation[i];
        }
        float[] local = mCenterPose.rotate(offset, true);
        return Math.abs(local[0]) <= mExtentX / 2 && Math.abs(local[2]) <= mExtentZ / 2;
    }
}
