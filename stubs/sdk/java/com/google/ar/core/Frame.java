// Stand-in for ARCore (a device: camera and motion tracking): what one update of the session saw.
// Display points are in pixels of the display geometry, display UVs run from the top left corner.
package com.google.ar.core;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Frame {
    private final Session mSession;
    private final Camera mCamera;
    private final List<Trackable> mUpdatedTrackables;
    private final List<Anchor> mUpdatedAnchors;
    private final LightEstimate mLightEstimate;
    private final boolean mDisplayGeometryChanged;

    Frame(Session session, Camera camera, List<Trackable> updatedTrackables, List<Anchor> updatedAnchors,
            LightEstimate lightEstimate, boolean displayGeometryChanged) {
        mSession = session;
        mCamera = camera;
        mUpdatedTrackables = updatedTrackables;
        mUpdatedAnchors = updatedAnchors;
        mLightEstimate = lightEstimate;
        mDisplayGeometryChanged = displayGeometryChanged;
    }

    public Camera getCamera() {
        return mCamera;
    }

    public boolean hasDisplayGeometryChanged() {
        return mDisplayGeometryChanged;
    }

    public <T extends Trackable> Collection<T> getUpdatedTrackables(Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Trackable trackable : mUpdatedTrackables) {
            if (type.isInstance(trackable)) {
                found.add(type.cast(trackable));
            }
        }
        return found;
    }

    public Collection<Anchor> getUpdatedAnchors() {
        return mUpdatedAnchors;
    }

    public LightEstimate getLightEstimate() {
        return mLightEstimate;
    }

    /** Maps display UV pairs to camera image UVs: turned back for the display rotation, then cropped. */
    public void transformDisplayUvCoords(FloatBuffer uvCoords, FloatBuffer outUvCoords) {
        for (int i = 0; i + 1 < uvCoords.remaining(); i += 2) {
            float u = uvCoords.get(uvCoords.position() + i);
            float v = uvCoords.get(uvCoords.position() + i + 1);
            for (int turn = 0; turn < mCamera.mRotation; turn++) {
                float turned = 1 - v;
                v = u;
                u = turned;
            }
            outUvCoords.put(outUvCoords.position() + i, 0.5f + (u - 0.5f) * mCamera.mShownWidth / Session.IMAGE_WIDTH);
            outUvCoords.put(outUvCoords.position() + i + 1, 0.5f + (v - 0.5f) * mCamera.mShownHeight / Session.IMAGE_HEIGHT);
        }
    }

    /** Casts the ray through the display point onto the floor, once found and tracked. */
    public List<HitResult> hitTest(float x, float y) {
        // Only the single floor plane is tested in this stub, unlike ARCore, whose hit test can
        // also return hits on other planes and on feature points.
        List<HitResult> hits = new ArrayList<HitResult>();
        Plane floor = mSession.mFloor;
        if (floor == null || floor.getTrackingState() != Trackable.TrackingState.TRACKING) {
            return hits;
        }
        Pose eye = mCamera.getDisplayOrientedPose();
        float[] dir = eye.rotate(new float[] {
                (2 * x / mCamera.mWidth - 1) * mCamera.mTanHalfX,
                (1 - 2 * y / mCamera.mHeight) * mCamera.mTanHalfY, -1}, false);
        Pose center = floor.getCenterPose();
        float[] normal = center.rotate(new float[] {0, 1, 0}, false);
        float along = 0;
        float toPlane = 0;
        for (int i = 0; i < 3; i++) {
            along += dir[i] * normal[i];
            toPlane += (center.mTranslation[i] - eye.mTranslation[i]) * normal[i];
        }
        float t = toPlane / along;
        if (along == 0 || t <= 0) {
            return hits;
        }
        float[] point = new float[3];
        for (int i = 0; i < 3; i++) {
            point[i] = eye.mTranslation[i] + t * dir[i];
        }
        Pose hitPose = new Pose(point, center.mRotation);
        if (floor.isPoseInPolygon(hitPose)) {
            hits.add(new HitResult(hitPose, floor));
        }
        return hits;
    }

    /** The feature points of the floor: its centre, edge midpoints and corners, with full confidence. */
    public PointCloud acquirePointCloud() {
        // The same nine floor points come back in every frame, whatever the tracking state, in
        // this stub, unlike ARCore, whose cloud holds the points the device observed in that
        // frame.
        float[] points = new float[9 * 4];
        int n = 0;
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                float[] offset = Session.FLOOR_POSE.rotate(new float[] {
                        i * Session.FLOOR_EXTENT_X / 2, 0, j * Session.FLOOR_EXTENT_Z / 2}, false);
                for (int k = 0; k < 3; k++) {
                    points[n++] = Session.FLOOR_POSE.mTranslation[k] + offset[k];
                }
                points[n++] = 1;
            }
        }
        return new PointCloud(points);
    }
}
