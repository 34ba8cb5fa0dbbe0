// Stand-in for ARCore (a device: camera and motion tracking): the light of one frame.
package com.google.ar.core;

public class LightEstimate {
    public enum State { NOT_VALID, VALID }

    private final State mState;
    private final float mPixelIntensity;

    LightEstimate(State state, float pixelIntensity) {
        mState = state;
        mPixelIntensity = pixelIntensity;
    }

    public State getState() {
        return mState;
    }

    public float getPixelIntensity() {
        return mPixelIntensity;
    }
}
