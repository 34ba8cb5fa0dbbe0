// Stand-in for ARCore (a device: camera and motion tracking): the feature points of one frame,
// x, y, z and confidence for each.
package com.google.ar.core;

import java.nio.FloatBuffer;

public class PointCloud {
    private final FloatBuffer mPoints;

    PointCloud(float[] points) {
        mPoints = FloatBuffer.wrap(points);
    }

    public FloatBuffer getPoints() {
        return mPoints;
    }
}
