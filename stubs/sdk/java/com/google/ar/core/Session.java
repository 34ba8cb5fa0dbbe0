// Stand-in for ARCore (a device: camera and motion tracking). The device's world: its camera hangs
// 1.5 m over a horizontal floor and looks straight down, the top of its image facing -z; the floor
// is a 2.0 m (x) by 1.0 m (z) plane centred at (0.25, 0, -0.25). The camera image is 1080 x 1920
// pixels in the display's natural orientation with a vertical field of view of 60 degrees; the
// display shows it centred and cropped to fill the display geometry (1080 x 1920, rotation 0,
// until setDisplayGeometry). The camera tracks from the first update after each resume, and that
// frame lists the floor as updated when the config finds horizontal planes. The session reads the
// modes of the config it was last given at each update. The room's light is 0.6.
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.NotTrackingException;
import com.google.ar.core.exceptions.SessionPausedException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Session {
    static final int IMAGE_WIDTH = 1080;
    static final int IMAGE_HEIGHT = 1920;
    static final float FOCAL_LENGTH = (IMAGE_HEIGHT / 2f) / (float) Math.tan(Math.toRadians(30));
    static final Pose CAMERA_POSE = new Pose(new float[] {0, 1.5f, 0}, new float[] {-1, 0, 0, 1});
    static final Pose FLOOR_POSE = new Pose(new float[] {0.25f, 0, -0.25f}, new float[] {0, 0, 0, 1});
    static final float FLOOR_EXTENT_X = 2.0f;
    static final float FLOOR_EXTENT_Z = 1.0f;
    static final float ROOM_LIGHT = 0.6f;

    private Config mConfig = new Config(this);
    private boolean mResumed;
    boolean mTracking;
    private int mCameraTextureName;
    private int mDisplayRotation;
    private int mViewportWidth = IMAGE_WIDTH;
    private int mViewportHeight = IMAGE_HEIGHT;
    private boolean mDisplayGeometryChanged;
    Plane mFloor;
    final List<Anchor> mAnchors = new ArrayList<Anchor>();
    final List<Anchor> mChangedAnchors = new ArrayList<Anchor>();

    public Session(Context context) throws UnavailableArcoreNotInstalledException,
            UnavailableApkTooOldException, UnavailableSdkTooOldException {
    }

    /** True for a config made for this session: the device has every mode a config can name. */
    public boolean isSupported(Config config) {
        return config.mSession == this;
    }

    public void configure(Config config) {
        mConfig = config;
    }

    public void setCameraTextureName(int textureName) {
        mCameraTextureName = textureName;
    }

    public void resume() {
        mResumed = true;
    }

    public void pause() {
        mResumed = false;
        mTracking = false;
    }

    public void setDisplayGeometry(int rotation, int width, int height) {
        if (rotation != mDisplayRotation || width != mViewportWidth || height != mViewportHeight) {
            mDisplayRotation = rotation;
            mViewportWidth = width;
            mViewportHeight = height;
            mDisplayGeometryChanged = true;
        }
    }

    public Frame update() {
        if (!mResumed) {
            throw new SessionPausedException();
        }
        List<Trackable> updated = new ArrayList<Trackable>();
        if (!mTracking) {
            mTracking = true;
            if (mConfig.planeFindingMode() == Config.PlaneFindingMode.HORIZONTAL) {
                if (mFloor == null) {
                    mFloor = new Plane(this, FLOOR_POSE, FLOOR_EXTENT_X, FLOOR_EXTENT_Z);
                }
                updated.add(mFloor);
            }
        }
        List<Anchor> anchors = new ArrayList<Anchor>(mChangedAnchors);
        mChangedAnchors.clear();
        LightEstimate light = mConfig.getLightEstimationMode() == Config.LightEstimationMode.AMBIENT_INTENSITY
                ? new LightEstimate(LightEstimate.State.VALID, ROOM_LIGHT)
                : new LightEstimate(LightEstimate.State.NOT_VALID, 0);
        boolean geometryChanged = mDisplayGeometryChanged;
        mDisplayGeometryChanged = false;
        Camera camera = new Camera(this, mDisplayRotation, mViewportWidth, mViewportHeight);
        return new Frame(this, camera, updated, anchors, light, geometryChanged);
    }

    public Anchor createAnchor(Pose pose) {
        if (!mResumed) {
            throw new SessionPausedException();
        }
        if (!mTracking) {
            throw new NotTrackingException();
        }
        Anchor anchor = new Anchor(this, pose);
        mAnchors.add(anchor);
        mChangedAnchors.add(anchor);
        return anchor;
    }

    /** The anchors not yet detached, as a copy. */
    public Collection<Anchor> getAllAnchors() {
        return new ArrayList<Anchor>(mAnchors);
    }
}
