// Stand-in for ARCore (a device: camera and motion tracking): a rigid transform, a translation and
// a rotation quaternion (x, y, z, w), which is normalised.
package com.google.ar.core;

public class Pose {
    final float[] mTranslation = new float[3];
    final float[] mRotation = new float[4];

    /** Reads the first three floats of translation and the first four of rotation. */
    public Pose(float[] translation, float[] rotation) {
        System.arraycopy(translation, 0, mTranslation, 0, 3);
        float norm = (float) Math.sqrt(rotation[0] * rotation[0] + rotation[1] * rotation[1]
                + rotation[2] * rotation[2] + rotation[3] * rotation[3]);
        for (int i = 0; i < 4; i++) {
            mRotation[i] = rotation[i] / norm;
        }
    }

    /** Writes the 4x4 matrix of this pose, column by column, at dest[offset]. */
    public void toMatrix(float[] dest, int offset) {
        float x = mRotation[0], y = mRotation[1], z = mRotation[2], w = mRotation[3];
        float[] m = {
                1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w), 0,
                2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w), 0,
                2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y), 0,
                mTranslation[0], mTranslation[1], mTranslation[2], 1};
        System.arraycopy(m, 0, dest, offset, 16);
    }

    /** This pose followed by other, in this pose's frame. */
    Pose compose(Pose other) {
        float[] a = mRotation, b = other.mRotation;
        float[] q = {
                a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
                a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
                a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
                a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]};
        float[] t = rotate(other.mTranslation, false);
        for (int i = 0; i < 3; i++) {
            t[i] += mTranslation[i];
        }
        return new Pose(t, q);
    }

    /** Turns v by this pose's rotation, or by its inverse. */
    float[] rotate(float[] v, boolean inverse) {
        float ux = inverse ? -mRotation[0] : mRotation[0];
        float uy = inverse ? -mRotation[1] : mRotation[1];
        float uz = inverse ? -mRotation[2] : mRotation[2];
        float w = mRotation[3];
        // v + 2w (u x v) + 2 u x (u x v)
        float cx = uy * v[2] - uz * v[1], cy = uz * v[0] - ux * v[2], cz = ux * v[1] - uy * v[0];
        return new float[] {
                v[0] + 2 * (w * cx + uy * cz - uz * cy),
                v[1] + 2 * (w * cy + uz * cx - ux * cz),
                v[2] + 2 * (w * cz + ux * cy - uy * cx)};
    }
}
