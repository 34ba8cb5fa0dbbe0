/*
 * Holds an ARCore Config bound to a session and maps integer mode codes onto its light-estimation,
 * plane-finding and update settings. Binding stores the session in the helper and creates the
 * Config; setters called before that do nothing. FFARHelper.CreateSession and RunSession take the
 * ACConfig from GetConfig and pass its Config to Session.configure.
 */
package com.king.core.ar;

import com.google.ar.core.Config;
import com.google.ar.core.Session;

public class FFARConfigHelper {
    /**
     * Non-static inner class, so AddSession writes the enclosing helper's mSession and
     * SetUpdateMode sees the session even when only ACConfig.AddSession was called.
     */
    public class ACConfig
    {
        public void AddSession(Session session)
        {
            mSession = session;
            // Each call builds a new Config with the session's defaults, so modes set before a
            // rebind are lost.
            mConfig = new Config(session);
        }
        public Config mConfig = null;
    }

    /**
     * Binds the session as ACConfig.AddSession does, which FFARHelper.CreateSession calls when its
     * session exists. After that, mConfig is also the config that FFARHelper reads.
     */
    public void AddSession(Session session)
    {
        mSession = session;
        mACConfig.AddSession(mSession);
    }

    public ACConfig GetConfig()
    {
        return mACConfig;
    }

    public void SetLightEstimateMode(int mode)
    {
        Config.LightEstimationMode lightEstimateMode = Config.LightEstimationMode.DISABLED;
        // Codes other than 0 and 1 keep the DISABLED default; for example, SetLightEstimateMode(5)
        // turns estimation off.
        switch (mode)
        {
            case 0:
                lightEstimateMode = Config.LightEstimationMode.DISABLED;
                break;
            case 1:
                lightEstimateMode = Config.LightEstimationMode.AMBIENT_INTENSITY;
                break;
        }
        // mConfig stays null until a session is bound, so a mode chosen before that is dropped
        // without an error.
        if (mACConfig == null || mACConfig.mConfig == null)
        {
            return;
        }

        mACConfig.mConfig.setLightEstimationMode(lightEstimateMode);
        return;
    }

    public void SetPlaneFindingMode(int mode)
    {
        Config.PlaneFindingMode planeFindingMode = Config.PlaneFindingMode.DISABLED;
        // Same mapping as the light mode: 1 gives HORIZONTAL, and any other code, for example 3,
        // gives DISABLED.
        switch (mode)
        {
            case 0:
                planeFindingMode = Config.PlaneFindingMode.DISABLED;
                break;
            case 1:
                planeFindingMode = Config.PlaneFindingMode.HORIZONTAL;
                break;
        }
        if (mACConfig == null || mACConfig.mConfig == null)
        {
            return;
        }

        mACConfig.mConfig.setPlaneFindingMode(planeFindingMode);
        return;
    }



    public void SetUpdateMode(int mode)
    {
        if (mSession != null)
        {
            Config config = new Config(this.mSession);
            // A throwaway Config supplies the session's default update mode, which unknown codes
            // keep; for example, code 2 leaves the default in place.
            Config.UpdateMode updateMode = config.getUpdateMode();
            switch (mode)
            {
                case 0:
                    updateMode = Config.UpdateMode.BLOCKING;
                    break;
                case 1:
                    updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE;
                    break;
            }
            mACConfig.mConfig.setUpdateMode(updateMode);
        }
    }

    private Session mSession = null;
    private FFARConfigHelper.ACConfig mACConfig = new FFARConfigHelper.ACConfig();
}
