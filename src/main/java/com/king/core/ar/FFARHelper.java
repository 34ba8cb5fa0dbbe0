/*
 * Wraps one ARCore session for a native caller and hands frame data back as plain arrays, hashes
 * and integer codes. CreateSession builds and configures the session on the UI thread. RunSession,
 * PauseSession and the activity onResume and onPause callbacks resume or pause it and keep
 * mSessionRunning in step. UpdateSession is the per-frame step: it pushes pending display geometry
 * and stores the latest Frame, which the camera, plane, anchor, light, point-cloud and hit-test
 * queries read. Hit tests take two steps: DoHitTest stores results, and GetHitTestTransform and
 * GetHitTestHash then read them by index.
 */
package com.king.core.ar;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.WindowManager;

import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.LightEstimate;
import com.google.ar.core.Plane;
import com.google.ar.core.PointCloud;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.Trackable;
import com.google.ar.core.exceptions.NotTrackingException;
import com.google.ar.core.exceptions.SessionPausedException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.king.core.activityhelper.ActivityHelper;
import com.king.logging.Logging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The constructor registers it for activity lifecycle callbacks, and onResume registers it as a
 * display listener, so display changes mark the viewport dirty for the next UpdateSession.
 */
public class FFARHelper implements ActivityHelper.ActivityLifeCycleListener, DisplayManager.DisplayListener {
    private static final String TAG = "FFARHelper";
    private static final int CAMERA_PERMISSION_CODE = 0;
    private static final String CAMERA_PERMISSION = "android.permission.CAMERA";
    /**
     * Codes handed to the caller. ConvertPlane and ConvertAnchor map PAUSED to LIMITED (1), while
     * GetTrackingState maps a PAUSED camera to NO_TRACKING (0).
     */
    private static final int TRACKING_STATE_NO_TRACKING = 0;
    private static final int TRACKING_STATE_LIMITED = 1;
    private static final int TRACKING_STATE_NORMAL = 2;
    /**
     * Bytes per float, 32 / 8 = 4, used to size the direct buffers in
     * getTransformedDisplayUVCoord.
     */
    private static final int FLOAT_SIZE = Float.SIZE / Byte.SIZE;
    /**
     * Flat anchor record for the caller; mHash is the Anchor's hashCode, the same key AddAnchor
     * returns and RemoveAnchor matches.
     */
    public class ACAnchor
    {
        public float mTransform[];
        public int mHash;
        public int mTrackingState;
    }

    /**
     * Flat plane record: mTransform is the center pose as a 4x4 from Pose.toMatrix, and
     * mSubsumedPlaneHash equals the mHash of the plane that absorbed this one, or 0.
     */
    public class ACPlane
    {
        public float[] mTransform;
        public int mHash;
        public float mExtentX;
        public float mExtentZ;
        public int mType;
        public int mTrackingState;
        public int mSubsumedPlaneHash;
    }

    /**
     * Created eagerly when the class loads, and the constructor reads the activity, so
     * ActivityHelper must already hold an activity at that point.
     */
    private static final FFARHelper instance = new FFARHelper();

    // A session object representing the AR session
    private Session mSession = null;
    /**
     * True after a resume and false after a pause; UpdateSession does nothing while it is false.
     */
    private boolean mSessionRunning = false;
    /**
     * Stays null until the first successful update and keeps the previous frame if update throws.
     */
    private Frame mFrame = null;

    private Config mCurrentConfig;
    /**
     * Set by SetScreenSize and onDisplayChanged; UpdateSession clears it after pushing rotation
     * and size to the session.
     */
    private boolean mViewPortChanged = false;
    /**
     * Used until SetScreenSize is first called, and cast to int for setDisplayGeometry.
     */
    private float mScreenWidth = 1080.0f;
    private float mScreenHeight = 2220.0f;
    /**
     * Handed to the session in CreateSession, RunSession and onResume, so SetCameraTextureName
     * must come before those to take effect.
     */
    private int mCameraTextureName;
    private final Display mDisplay;
    /**
     * Replaced by each DoHitTest that has a frame; null until the first one.
     */
    private List<HitResult> mHitResults;

    private final ActivityHelper activityHelper = ActivityHelper.getInstance();

    public FFARHelper()
    {
        activityHelper.addActivityLifeCycleListener(this);
        // Source of the rotation that UpdateSession passes to setDisplayGeometry.
        mDisplay = activityHelper.getActivity().getSystemService(WindowManager.class).getDefaultDisplay();
    }

    public static FFARHelper getInstance()
    {
        return instance;
    }

    /**
     * Returns immediately; the session is created later on the UI thread, so IsSessionAvailable
     * stays false until that Runnable has run.
     */
    public void CreateSession(FFARConfigHelper.ACConfig config)
    {
        if (mSession == null)
        {
            //Run on UI thread so events are on right thread
            activityHelper.getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            Exception exception = null;
                            // Success clears the message and the known ARCore exceptions replace
                            // it, so only an unclassified exception logs this generic text.
                            String message = "This device does not support AR.";
                            try {
                                mSession = new Session(activityHelper.getActivity());
                                message = null;
                            } catch (UnavailableArcoreNotInstalledException e) {
                                exception = e;
                                message = "ARCore is not installed, please install ARCore.";
                            } catch (UnavailableApkTooOldException e) {
                                exception = e;
                                message = "ARCore is too old, please update ARCore.";
                            } catch (UnavailableSdkTooOldException e) {
                                exception = e;
                                message = "Sdk is too old, please update this app.";
                            } catch (Exception e) {
                                exception = e;
                            }

                            // mSession stays null on any failure, so the other calls treat AR as
                            // unavailable and a later CreateSession may try again.
                            if (exception != null) {
                                Logging.logError(TAG, "Error creating AR Session:" + message + " Exception:" + exception.toString());
                                return;
                            }

                            if (config != null)
                            {
                                // ACConfig.AddSession gives the caller's config a fresh default
                                // Config for this session, so the else branch below always sees
                                // that new object.
                                config.AddSession(mSession);
                            }

                            // Use the given config, or a default one if there is none.
                            if ( (config == null) || (config.mConfig == null))
                            {
                                //Create a default config
                                mCurrentConfig = new Config(mSession);
                            }
                            else {
                                mCurrentConfig = config.mConfig;
                            }
                            // Configuration and camera texture are set before the permission
                            // check, so a session left paused for lack of permission can simply be
                            // resumed later.
                            mSession.configure(mCurrentConfig);
                            // Set our camera texture
                            mSession.setCameraTextureName(mCameraTextureName);

                            if (!hasCameraPermission(activityHelper.getActivity()))
                            {
                                // The session stays paused and mSessionRunning false; onResume
                                // resumes it once permission has been granted.
                                requestCameraPermission(activityHelper.getActivity());
                            }
                            else
                            {
                                mSession.resume();
                                mSessionRunning = true;
                            }
                        }
                    }
            );
        } else {
            Logging.logError(TAG, "Creating AR session when session already exists.  This will cause a problem.");
        }
    }

    /**
     * Tests a fresh default Config rather than mCurrentConfig; returns false before a session
     * exists.
     */
    public boolean IsSupported()
    {
        boolean supported = false;
        if (mSession != null)
        {
            Config config = new Config(mSession);
            supported = mSession.isSupported(config);
        }
        return supported;
    }

    public boolean IsSessionAvailable()
    {
        return mSession != null;
    }

    public boolean IsSessionRunning()
    {
        return mSessionRunning;
    }

    /**
     * Returns 0 when the session is not running or before the first frame, 2 for TRACKING and 0
     * for PAUSED or STOPPED, so the camera never reports LIMITED.
     */
    public int GetTrackingState()
    {
        int state = TRACKING_STATE_NO_TRACKING;
        if (mSessionRunning)
        {
            if (mFrame != null)
            {
                Trackable.TrackingState trackingState = mFrame.getCamera().getTrackingState();
                switch (trackingState)
                {
                    case PAUSED:
                        state = TRACKING_STATE_NO_TRACKING;
                        break;
                    case STOPPED:
                        state = TRACKING_STATE_NO_TRACKING;
                        break;
                    case TRACKING:
                        state = TRACKING_STATE_NORMAL;
                        break;
                }
            }
        }
        return state;
    }

    /** Check to see we have the necessary permissions for this app. */
    public boolean hasCameraPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, CAMERA_PERMISSION)
                   == PackageManager.PERMISSION_GRANTED;
    }

    /** Ask for the camera permission. */
    public void requestCameraPermission(Activity activity) {
        ActivityCompat.requestPermissions(
                activity, new String[] {CAMERA_PERMISSION}, CAMERA_PERMISSION_CODE);
    }

    /**
     * Reconfigures only when the config carries a Config; otherwise it resumes with the previous
     * one. It does not check camera permission, unlike CreateSession and onResume.
     */
    public void RunSession(FFARConfigHelper.ACConfig config)
    {
        if (mSession == null)
        {
            return;
        }
        if ( !(config == null) && !(config.mConfig == null) )
        {
            mCurrentConfig = config.mConfig;
            mSession.configure(mCurrentConfig);
        }
        mSession.resume();

        mSession.setCameraTextureName(mCameraTextureName);
        mSessionRunning = true;
    }

    public void UpdateSession()
    {
        if (mSession == null || !mSessionRunning)
        {
            return;
        }
        // Geometry is pushed before update so that the returned frame already reflects the new
        // size and rotation.
        if (mViewPortChanged)
        {
            int displayRotation = mDisplay.getRotation();
            Logging.logDebug(TAG,"Setting Display Geometry rotation:"+Integer.toString(displayRotation)+
            "ScreenWidth:"+Float.toString(mScreenWidth)+"ScreenHeight:"+Float.toString(mScreenHeight));
            // Notify the ARCore session that the view size changed.
            mSession.setDisplayGeometry(displayRotation, (int)mScreenWidth, (int)mScreenHeight);
            // Cleared only after a successful push; a later SetScreenSize or onDisplayChanged sets
            // it again.
            mViewPortChanged = false;
        }
        try
        {
            // Obtain the current frame from the ARCore session.
           mFrame = mSession.update();
        }
        catch (Exception e)
        {
            // The failure is only logged, so queries keep working on the previous frame.
            Logging.logError(TAG, "Exception in UpdateSession: " + e.toString());
        }
    }

    public void PauseSession()
    {
        if (mSession == null)
        {
            return;
        }
        mSession.pause();
        // onPause performs the same pause for the activity lifecycle; either way, RunSession or
        // onResume restarts the session.
        mSessionRunning = false;
    }

    public boolean IsDisplayRotationChanged()
    {
        boolean changed = false;
        if (mSession != null && mFrame != null)
        {
            // Becomes true on frames where geometry set through UpdateSession has taken effect;
            // false when there is no frame.
            changed = mFrame.hasDisplayGeometryChanged();
        }
        return changed;
    }
    public byte[] getTransformedDisplayUVCoord(float coord[])
    {
        if (mSession != null && mFrame != null)
        {
            // coord may hold up to 8 floats (four u, v pairs), the capacity of this native-order
            // input buffer.
            ByteBuffer bb = ByteBuffer.allocateDirect(FLOAT_SIZE * 8);
            bb.order(ByteOrder.nativeOrder());
            FloatBuffer uv = bb.asFloatBuffer();
            uv.put(coord);
            uv.position(0);


            bb = ByteBuffer.allocateDirect(FLOAT_SIZE * 8);
            bb.order(ByteOrder.nativeOrder());
            FloatBuffer uv2 = bb.asFloatBuffer();
            uv2.put(0.0f);
            uv2.position(0);

            // Writes the transformed coordinates through uv2 into the memory backing bb,
            // overwriting the 0.0f put above.
            mFrame.transformDisplayUvCoords(uv, uv2);

            // bb's own position is still 0 because only its float view was written, so all 32
            // bytes, 8 native-order floats, are copied.
            byte[] array = new byte[bb.remaining()];
            bb.get(array);
            return array;
        }
        return null;
    }

    /**
     * The rotation argument is ignored; UpdateSession reads the rotation from the display when it
     * applies the change.
     */
    public void SetScreenSize(int rotation, float screenWidth, float screenHeight)
    {
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        mViewPortChanged = true;
    }

    public void SetCameraTextureName(int name)
    {
        mCameraTextureName = name;
    }

    /**
     * Returns a 16-float view matrix, or null before the first frame.
     */
    public float[] GetCameraViewMatrix()
    {
        float valuesOut[] = null;
        if ((mSession != null) && (mFrame != null))
        {
            valuesOut = new float[16];
            Camera camera = mFrame.getCamera();
            camera.getViewMatrix(valuesOut, 0);
        }
        return valuesOut;
    }

    public float[] GetCameraTransformMatrix()
    {
        float poseArray[] = null;
        if ((mSession != null) && (mFrame != null))
        {
            poseArray = new float[16];
            Camera camera = mFrame.getCamera();
            // The display-oriented pose follows the screen rotation set through
            // setDisplayGeometry.
            Pose pose = camera.getDisplayOrientedPose();
            pose.toMatrix(poseArray, 0);
        }
        return poseArray;
    }

    public float[] GetCameraProjectionMatrix(float near, float far)
    {
        float valuesOut[] = null;
        if ((mSession != null) && (mFrame != null))
        {
            valuesOut = new float[16];
            Camera camera = mFrame.getCamera();
            // If the call fails, the failure is logged and the 16-float array is still returned,
            // possibly all zeros.
            try
            {
                camera.getProjectionMatrix(valuesOut, 0, near, far);
            } catch (Throwable e)
            {
                Logging.logDebug(TAG, "Exception in GetCameraProjectionMatrix.");
            }
        }
        return valuesOut;
    }

    /**
     * Tracking maps PAUSED to LIMITED (1), STOPPED to NO_TRACKING (0) and anything else to NORMAL
     * (2); for example, a STOPPED plane gets 0.
     */
    private void ConvertPlane(Plane in, ACPlane out)
    {
        out.mTransform = new float[16];
        in.getCenterPose().toMatrix(out.mTransform, 0);
        out.mExtentX = in.getExtentX();
        out.mExtentZ = in.getExtentZ();
        out.mHash = in.hashCode();
        int trackingState;
        switch (in.getTrackingState())
        {
            case PAUSED:
                trackingState = TRACKING_STATE_LIMITED;
                break;
            case STOPPED:
                trackingState = TRACKING_STATE_NO_TRACKING;
                break;
            default:
            case TRACKING:
                trackingState = TRACKING_STATE_NORMAL;
                break;
        }
        out.mTrackingState = trackingState;

        // The absorbing plane is named by its hashCode, the same value it receives as mHash in its
        // own ConvertPlane.
        if (in.getSubsumedBy() != null)
        {
            out.mSubsumedPlaneHash = in.getSubsumedBy().hashCode();
        }
        else
        {
            out.mSubsumedPlaneHash = 0;
        }

    }

    /**
     * Uses the same tracking mapping as ConvertPlane and the same hashCode key as AddAnchor.
     */
    private void ConvertAnchor(Anchor in, ACAnchor out)
    {
        out.mTransform = new float[16];
        out.mHash = in.hashCode();
        int trackingState;
        switch (in.getTrackingState())
        {
            case PAUSED:
                trackingState = TRACKING_STATE_LIMITED;
                break;
            case STOPPED:
                trackingState = TRACKING_STATE_NO_TRACKING;
                break;
            default:
            case TRACKING:
                trackingState = TRACKING_STATE_NORMAL;
                break;
        }
        out.mTrackingState = trackingState;
     }


    /**
     * Covers only the planes changed by the last update. Returns null both without a frame and
     * when nothing changed, so callers must treat null as empty.
     */
    public ACPlane[] GetUpdatedPlanes()
    {
        ACPlane planesOut[] = null;
        if ((mSession != null) && (mFrame != null))
        {
            Collection<Plane> planes = mFrame.getUpdatedTrackables(Plane.class);
            if ( (planes == null) || (planes.size() == 0))
            {
                return null;
            }


            Plane planeArray[] = new Plane[planes.size()];
            Plane sorted[] = planes.toArray(planeArray);

            ACPlane sortedPlanes[] = new ACPlane[planes.size()];

            int index = 0;
            // Output order follows the collection's iteration order.
            for (Plane plane : planes) {
                sortedPlanes[index] = new ACPlane();
                ConvertPlane(plane, sortedPlanes[index]);
                index++;
            }

            return sortedPlanes;
        }
        return planesOut;
    }

    /**
     * Covers only the anchors changed by the last update, with the same null-for-empty rule as
     * GetUpdatedPlanes.
     */
    public ACAnchor[] GetUpdatedAnchors()
    {
        ACAnchor anchorsOut[] = null;
        if ((mSession != null) && (mFrame != null))
        {
            Collection<Anchor> anchors = mFrame.getUpdatedAnchors();
            if (anchors == null || anchors.size() == 0)
            {
                return null;
            }
            Anchor anchorArray[] = new Anchor[anchors.size()];
            anchorArray =  mFrame.getUpdatedAnchors().toArray(anchorArray);

            anchorsOut = new ACAnchor[anchors.size()];

            int index = 0;
            for (Anchor anchor : anchors)
            {
                anchorsOut[index] = new ACAnchor();
                ConvertAnchor(anchor,anchorsOut[index]);
                index++;
            }
        }
        return anchorsOut;
    }

    /**
     * Returns 0 without a config, with estimation DISABLED in mCurrentConfig, or without a frame.
     * It does not look at the estimate's state; IsLightEstimateValid does that.
     */
    public float GetPixelIntensity()
    {
        float intensity = 0.0f;
        if (mCurrentConfig == null)
        {
            return 0.0f;
        }
        if (mCurrentConfig.getLightEstimationMode() == Config.LightEstimationMode.DISABLED)
        {
            return 0.0f;
        }
        if (mFrame == null)
        {
            return 0.0f;
        }
        LightEstimate lightEstimate = mFrame.getLightEstimate();
        intensity = lightEstimate.getPixelIntensity();

        return intensity;
    }

    public boolean IsLightEstimateValid()
    {
        // mFrame is read without a null check, so call this only after UpdateSession has produced
        // a frame.
        return mFrame.getLightEstimate().getState() != LightEstimate.State.NOT_VALID;
    }

    /**
     * Returns the new anchor's int hashCode widened to long, the key RemoveAnchor takes. Returns 0
     * without a session, when tracking is lost, or when the session is paused.
     */
    public long AddAnchor(float transform[])
    {
        if (mSession == null)
        {
            Logging.logError(TAG, "Adding anchor before ARHelper is initialized.  Don't do this.");
            return 0;
        }
        float translation[] = new float[16];
        float rotation[] = new float[4];
        // transform is read row by row (index row*4+col), and the translation is minus the upper
        // 3x3 block times the fourth column; for example, an identity block with entries 3, 7 and
        // 11 set to 1, 2 and 3 gives (-1, -2, -3).
        for (int i = 0; i < 3; i++)
        {
            float x = 0;

            for (int j = 0; j < 3; j++)
            {
                x += -(transform[i*4+j]*transform[j*4+3]);
            }
            translation[i] = x;
        }


        // Quaternion x, y and z come from the third column (indices 2, 6, 10), with w fixed at 1;
        // an identity block gives (0, 0, 1, 1).
        for (int i = 0; i < 3; i++)
        {
            rotation[i] = transform[i * 4 +  2];
        }
        rotation[3] = 1.0f;

        Pose pose = new Pose(translation, rotation);
        try
        {
            if (mSession != null)
            {
                Anchor anchor = mSession.createAnchor(pose);


                return anchor.hashCode();
            }
        }
        catch (NotTrackingException e)
        {
            Logging.logDebug(TAG,"Failed to add anchor due to non-tracking");
            Logging.logException("Failed to add anchor due to non-tracking", e);
        }
        catch (SessionPausedException e)
        {
            Logging.logDebug(TAG,"Failed to add anchor because session is paused.");
        }
        return 0;
    }

    /**
     * Detaches every anchor whose hashCode equals hash, with the int widened for the comparison,
     * so AddAnchor's values match exactly. mSession is read without a null check.
     */
    public boolean RemoveAnchor(long hash)
    {
        Set<Anchor> anchorsToRemove = new HashSet<Anchor>();
        boolean removed = false;
        for (Anchor anchor : mSession.getAllAnchors()) {
            if (anchor.hashCode() == hash)
            {
                anchor.detach();
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Returns 0 without a frame and keeps the old results. Otherwise indices 0 to count-1 stay
     * valid for the two getters below until the next call.
     */
    public int DoHitTest(float x, float y)
    {
        int count = 0;
        if ( (mSession != null) && (mFrame != null) )
        {
            mHitResults = mFrame.hitTest(x,y);
            count = mHitResults.size();
        }
        return count;
    }

    /**
     * There is no bounds or null check, so index must be below the count from the last DoHitTest.
     */
    public float[] GetHitTestTransform( int index)
    {
        float transform[] = new float[16];
        HitResult result = mHitResults.get(index);
        Pose newPose =  result.getHitPose();
        newPose.toMatrix(transform, 0);
        return transform;
    }

    /**
     * Returns the trackable's hashCode, which matches ACPlane.mHash, only for a plane hit inside
     * its polygon; returns 0 for other trackables or hits outside the polygon.
     */
    public long GetHitTestHash(int index)
    {
        long hash = 0;
        HitResult result = mHitResults.get(index);
        Pose hitPose = result.getHitPose();
        Trackable trackable = mHitResults.get(index).getTrackable();
        if ((trackable instanceof Plane) &&
                ((Plane) trackable).isPoseInPolygon(hitPose))
        {
            hash = trackable.hashCode();
        }
        return hash;
    }

    /**
     * ARCore packs each point as x, y, z and confidence, so the array holds 4 floats per point;
     * for example, 10 points give 40 floats.
     */
    public float[] GetPointCloud()
    {
        float valuesOut[] = null;
        if (mFrame == null)
        {
            return null;
        }

        PointCloud pointCloud = mFrame.acquirePointCloud();
        valuesOut = new float[pointCloud.getPoints().remaining()];
        pointCloud.getPoints().get(valuesOut, 0, pointCloud.getPoints().remaining());
        // The acquired cloud must be released after copying; the returned array keeps its own copy
        // of the values.
        pointCloud.release();

        return valuesOut;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logging.logDebug(TAG,"onCreate");
    }

    @Override
    public void onNewIntent(Intent intent) {
        Logging.logDebug(TAG,"onNewIntent");
    }

    @Override
    public void onDestroy() {
        Logging.logDebug(TAG,"onDestroy");
    }

    @Override
    public void onResume() {
        Logging.logDebug(TAG,"onResume");
        // Resumes only with camera permission, which also starts a session that CreateSession left
        // paused while permission was pending.
        if (hasCameraPermission(activityHelper.getActivity()))
        {
            if (mSession != null)
            {
                mSession.resume();

                mSession.setCameraTextureName(mCameraTextureName);
                mSessionRunning = true;
            }
        }
        // Listen to display changed events to detect 180° rotation, which does not cause a config
        // change or view resize.
        final Activity activity = activityHelper.getActivity();
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        DisplayManager dm = activity.getSystemService(DisplayManager.class);

                        // A null handler delivers display callbacks on the looper of the
                        // registering thread, which here is the UI thread.
                        dm.registerDisplayListener(FFARHelper.this, null);
                    }

                });

    }

    @Override
    public void onPause() {
        Logging.logDebug(TAG,"onPause");
        if (mSession != null)
        {
            mSession.pause();
        }
        // Cleared even without a session, so UpdateSession stays idle until the next resume.
        mSessionRunning = false;
        DisplayManager dm = activityHelper.getActivity().getSystemService(DisplayManager.class);
        dm.unregisterDisplayListener(this);
    }


    @Override
    public void onDisplayAdded(int displayId) {

    }

    @Override
    public void onDisplayRemoved(int displayId) {

    }

    @Override
    public void onDisplayChanged(int displayId) {
        // Only marks the geometry dirty; the next UpdateSession reads the current rotation and
        // pushes it.
        mViewPortChanged = true;
    }
}
