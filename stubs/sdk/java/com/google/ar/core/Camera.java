// Stand-in for ARCore (a device: camera and motion tracking): the camera of one frame, with the
// display geometry of that frame. The display-oriented pose turns the camera's pose a quarter turn
// back about its view axis for each step of display rotation.
package com.google.ar.core;

public class Camera {
    private final Session mSession;
    final int mRotation;
    final int mWidth;
    final int mHeight;
    final float mShownWidth;
    final float mShownHeight;
    final float mTanHalfX;
    final float mTanHalfY;

    Camera(Session session, int rotation, int width, int height) {
        mSession = session;
        mRotation = rotation;
        mWidth = width;
        mHeight = height;
        // The part of the image the display shows: its aspect, in the image's orientation.
        float aspect = rotation % 2 == 0 ? (float) width / height : (float) height / width;
        if (aspect < (float) Session.IMAGE_WIDTH / Session.IMAGE_HEIGHT) {
            mShownHeight = Session.IMAGE_HEIGHT;
            mShownWidth = Session.IMAGE_HEIGHT * aspect;
        } else {
            mShownWidth = Session.IMAGE_WIDTH;
            mShownHeight = Session.IMAGE_WIDTH / aspect;
        }
        float tanX = mShownWidth / 2 / Session.FOCAL_LENGTH;
        float tanY = mShownHeight / 2 / Session.FOCAL_LENGTH;
        mTanHalfX = rotation % 2 == 0 ? tanX : tanY;
        mTanHalfY = rotation % 2 == 0 ? tanY : tanX;
    }

    public Trackable.TrackingState getTrackingState() {
        return mSession.mTracking ? Trackable.TrackingState.TRACKING : Trackable.TrackingState.PAUSED;
    }

    public Pose getDisplayOrientedPose() {
        double half = -mRotation * Math.PI / 4;
        return Session.CAMERA_POSE.compose(new Pose(new float[3],
                new float[] {0, 0, (float) Math.sin(half), (float) Math.cos(half)}));
    }

    /** The inverse of the display-oriented pose's matrix, column by column. */
    public void getViewMatrix(float[] viewMatrix, int offset) {
        float[] m = new float[16];
        getDisplayOrientedPose().toMatrix(m, 0);
        float[] v = new float[16];
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                v[c * 4 + r] = m[r * 4 + c];
                v[12 + r] -= m[r * 4 + c] * m[12 + c];
            }
        }
        v[15] = 1;
        System.arraycopy(v, 0, viewMatrix, offset, 16);
    }

    /** A perspective projection of the part of the image the display shows, column by column. */
    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        float[] p = new float[16];
        p[0] = 1 / mTanHalfX;
        p[5] = 1 / mTanHalfY;
        p[10] = -(far + near) / (far - near);
        p[11] = -1;
        p[14] = -2 * far * near / (far - near);
        System.arraycopy(p, 0, dest, offset, 16);
    }
}
