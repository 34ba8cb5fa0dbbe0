// Stand-in for ARCore (a device: camera and motion tracking): the modes a session runs with. A new
// config has the device's defaults: ambient light estimation, horizontal plane finding, blocking
// updates.
package com.google.ar.core;

public class Config {
    public enum LightEstimationMode { DISABLED, AMBIENT_INTENSITY }

    public enum PlaneFindingMode { DISABLED, HORIZONTAL }

    public enum UpdateMode { BLOCKING, LATEST_CAMERA_IMAGE }

    final Session mSession;
    private LightEstimationMode mLightEstimationMode = LightEstimationMode.AMBIENT_INTENSITY;
    private PlaneFindingMode mPlaneFindingMode = PlaneFindingMode.HORIZONTAL;
    private UpdateMode mUpdateMode = UpdateMode.BLOCKING;

    public Config(Session session) {
        mSession = session;
    }

    public LightEstimationMode getLightEstimationMode() {
        return mLightEstimationMode;
    }

    public void setLightEstimationMode(LightEstimationMode mode) {
        mLightEstimationMode = mode;
    }

    PlaneFindingMode planeFindingMode() {
        return mPlaneFindingMode;
    }

    public void setPlaneFindingMode(PlaneFindingMode mode) {
        mPlaneFindingMode = mode;
    }

    public UpdateMode getUpdateMode() {
        return mUpdateMode;
    }

    public void setUpdateMode(UpdateMode mode) {
        mUpdateMode = mode;
    }
}
