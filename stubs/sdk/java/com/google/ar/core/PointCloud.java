// Stand-in for ARCore (a device: camera and motion tracking): the feature points of one frame,
// x, y, z and confidence for each.
package com.google.ar.core;

import java.nio.FloatBuffer;

public class PointCloud {
    private FloatBuffer mPoints;

    PointCloud(float[] points) {
        mPoints = FloatBuffer.wrap(points);
    }

    public FloatBuffer getPoints() {
        return mPoints;
    }

    /** Frees the points: the cloud holds none after this. */
    public void release() {
        mPoints = null;
    }
}
