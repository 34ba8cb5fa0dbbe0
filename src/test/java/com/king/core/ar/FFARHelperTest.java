/*
 * Checks the AR helper against the world the class comment describes. It covers session lifetime
 * against the camera permission and the activity's pauses, config modes, camera matrices, the
 * floor plane, anchors, hit tests, the point cloud, light and tracking states. Each test calls
 * start to build a fresh activity and reset the shared helper, then CreateSession, then
 * UpdateSession to produce a frame. Most getters answer null or zero until that first frame.
 * Expected numbers are worked out from the 1.5 m camera height, the 60-degree vertical view and
 * the floor's centre and size.
 */
package com.king.core.ar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.google.ar.core.Config;
import com.king.core.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import engine.Engine;

/**
 * The device stand-in's world (see the README): camera 1.5 m over the floor looking straight down,
 * top of the image towards -z, 60 degrees high; floor 2.0 x 1.0 m centred at (0.25, 0, -0.25).
 */
@RunWith(RobolectricTestRunner.class)
public class FFARHelperTest {
    /**
     * Half the vertical view, so 1/TAN30 ≈ 1.732 is the projection's y scale and 1.5 * TAN30 ≈
     * 0.866 m is half the height the camera sees on the floor.
     */
    private static final float TAN30 = (float) Math.tan(Math.toRadians(30));
    /**
     * Column-major 4x4 identity: an anchor pose at the world origin.
     */
    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    /**
     * Kept so tests can pause and resume the activity and read its display.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Starts the app. The helper is one per process and outlives the test's app: each test starts
     * it with no session and with the display of its own activity.
     */
    private FFARHelper start(boolean cameraGranted) {
        Engine.clear();
        if (cameraGranted) {
            grantCamera();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        FFARHelper helper = FFARHelper.getInstance();
        // Clears by reflection what an earlier test left, so CreateSession builds a new session
        // and no old frame or hit results are read.
        for (String field : new String[] {"mSession", "mFrame", "mCurrentConfig", "mHitResults"}) {
            ReflectionHelpers.setField(helper, field, null);
        }
        ReflectionHelpers.setField(helper, "mSessionRunning", false);
        // Points the helper at this activity's display, so a rotation set through display()
        // reaches the next frame.
        ReflectionHelpers.setField(helper, "mDisplay", display());
        return helper;
    }

    private Display display() {
        return controller.get().getSystemService(WindowManager.class).getDefaultDisplay();
    }

    /**
     * Granted on the application, so permission checks made from the activity see the camera as
     * granted.
     */
    private static void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Without the permission a session exists but does not run; it starts on the first resume
     * after the grant, and only then reports supported.
     */
    @Test
    public void sessionWaitsForTheCameraPermissionAndFollowsTheActivity() {
        FFARHelper helper = start(false);
        assertFalse(helper.IsSupported());
        helper.CreateSession(null);

        assertTrue(helper.IsSessionAvailable());
        assertFalse(helper.IsSessionRunning());
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
        // A resume while still denied leaves the session stopped.
        controller.pause().resume();
        assertFalse(helper.IsSessionRunning());
        grantCamera();
        controller.pause().resume();
        assertTrue(helper.IsSessionRunning());
        assertTrue(helper.IsSupported());
        // From here the session follows the activity: pause stops it, resume restarts it, and
        // PauseSession and RunSession do the same directly.
        controller.pause();
        assertFalse(helper.IsSessionRunning());
        controller.resume();
        assertTrue(helper.IsSessionRunning());
        helper.PauseSession();
        assertFalse(helper.IsSessionRunning());
        helper.RunSession(null);
        assertTrue(helper.IsSessionRunning());
    }

    @Test
    public void configModesReachTheSessionOnceItIsAddedAndNotBefore() {
        FFARConfigHelper configHelper = new FFARConfigHelper();
        configHelper.SetLightEstimateMode(0);
        configHelper.SetPlaneFindingMode(0);
        configHelper.SetUpdateMode(1);
        // The helper's config holds no session config until a session takes it.
        assertNull(configHelper.GetConfig().mConfig);
        FFARHelper helper = start(true);
        helper.CreateSession(configHelper.GetConfig());
        Config config = configHelper.GetConfig().mConfig;
        // Here light mode 0 gives AMBIENT_INTENSITY and update mode 1 gives BLOCKING.
        assertEquals(Config.LightEstimationMode.AMBIENT_INTENSITY, config.getLightEstimationMode());
        assertEquals(Config.UpdateMode.BLOCKING, config.getUpdateMode());

        configHelper.SetLightEstimateMode(0);
        configHelper.SetPlaneFindingMode(0);
        configHelper.SetUpdateMode(1);
        helper.UpdateSession();

        // config is the same object read above, so this checks what it holds after the frame.
        assertEquals(Config.UpdateMode.LATEST_CAMERA_IMAGE, config.getUpdateMode());
        // This frame reports nothing: no updated planes and no valid light estimate, so the
        // intensity reads 0.
        assertNull(helper.GetUpdatedPlanes());
        assertFalse(helper.IsLightEstimateValid());
        assertEquals(0f, helper.GetPixelIntensity(), 0f);
    }

    @Test
    public void framesGiveTheCameraMatricesAndTakeNewScreenSizesAndRotations() {
        FFARHelper helper = start(true);
        helper.CreateSession(null);
        // No frame yet, so every camera getter answers null and the tracking state is 0.
        assertNull(helper.GetCameraViewMatrix());
        assertNull(helper.GetCameraTransformMatrix());
        assertNull(helper.GetCameraProjectionMatrix(0.1f, 100f));
        assertNull(helper.getTransformedDisplayUVCoord(new float[8]));
        assertEquals(0, helper.GetTrackingState());
        assertFalse(helper.IsDisplayRotationChanged());

        // Rotation 0 at 1080 x 2220 pixels; the first frame after this reports a rotation change.
        helper.SetScreenSize(0, 1080, 2220);
        helper.UpdateSession();

        assertEquals(2, helper.GetTrackingState());
        assertTrue(helper.IsDisplayRotationChanged());
        // Column-major camera pose: its x axis is world x, its y axis (image top) is world -z, its
        // z axis is world +y so it looks down, and it sits at (0, 1.5, 0).
        assertArrayEquals(new float[] {1, 0, 0, 0, 0, 0, -1, 0, 0, 1, 0, 0, 0, 1.5f, 0, 1},
                helper.GetCameraTransformMatrix(), 1e-5f);
        // The inverse of the pose above, so the translation column becomes (0, 0, -1.5).
        assertArrayEquals(new float[] {1, 0, 0, 0, 0, 0, 1, 0, 0, -1, 0, 0, 0, 0, -1.5f, 1},
                helper.GetCameraViewMatrix(), 1e-5f);
        float[] projection = helper.GetCameraProjectionMatrix(0.1f, 100f);
        // The y scale is 1/tan30 ≈ 1.732 and the x scale is that times 2220/1080 ≈ 3.560; element
        // 11 set to -1 makes w equal -z.
        assertEquals(1 / TAN30, projection[5], 1e-4f);
        assertEquals(2220f / 1080f / TAN30, projection[0], 1e-4f);
        assertEquals(-1f, projection[11], 0f);
        // A display taller than the image shows its full height and crops its sides.
        byte[] uv = helper.getTransformedDisplayUVCoord(new float[] {0, 0, 1, 0, 0, 1, 1, 1});
        float[] image = new float[8];
        // The bytes hold the four transformed u,v pairs as floats in native order.
        ByteBuffer.wrap(uv).order(ByteOrder.nativeOrder()).asFloatBuffer().get(image);
        // Worked: 0.5 * 1920 / 2220 ≈ 0.432, so u runs from about 0.068 to 0.932 while v keeps its
        // full range from 0 to 1.
        float crop = 0.5f * 1920f / 2220f;
        assertArrayEquals(new float[] {0.5f - crop, 0, 0.5f + crop, 0, 0.5f - crop, 1, 0.5f + crop, 1}, image, 1e-5f);
        // A second frame with no new size or rotation reports no change.
        helper.UpdateSession();
        assertFalse(helper.IsDisplayRotationChanged());

        controller.pause().resume();
        helper.UpdateSession();
        shadowOf(display()).setRotation(Surface.ROTATION_90);
        // Idling the main looper runs what the rotation change posted, before the next frame reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        helper.UpdateSession();

        assertTrue(helper.IsDisplayRotationChanged());
        // After a 90-degree turn the image top points along world +x and the camera's x axis along
        // world +z.
        assertArrayEquals(new float[] {0, 0, 1, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 1.5f, 0, 1},
                helper.GetCameraTransformMatrix(), 1e-5f);
    }

    @Test
    public void theFloorIsListedOnceAsATrackedPlane() {
        FFARHelper helper = start(true);
        helper.CreateSession(null);
        helper.UpdateSession();

        FFARHelper.ACPlane[] planes = helper.GetUpdatedPlanes();

        // The one plane is the floor: an untilted pose at its centre (0.25, 0, -0.25), extents 2.0
        // x 1.0, tracking state 2 and no subsuming plane.
        assertEquals(1, planes.length);
        assertArrayEquals(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0.25f, 0, -0.25f, 1}, planes[0].mTransform, 1e-6f);
        assertEquals(2.0f, planes[0].mExtentX, 0f);
        assertEquals(1.0f, planes[0].mExtentZ, 0f);
        assertEquals(2, planes[0].mTrackingState);
        assertEquals(0, planes[0].mSubsumedPlaneHash);
        // Only planes updated since the last frame are listed, so a second frame gives null.
        helper.UpdateSession();
        assertNull(helper.GetUpdatedPlanes());
    }

    @Test
    public void anchorsAreAddedListedAndRemovedByHash() {
        FFARHelper helper = start(true);
        // With no session no anchor can be added, and the hash 0 is returned.
        assertEquals(0L, helper.AddAnchor(IDENTITY));
        helper.CreateSession(null);
        helper.UpdateSession();

        long hash = helper.AddAnchor(IDENTITY);
        // The new anchor appears in the update list after the next frame.
        helper.UpdateSession();

        assertNotEquals(0L, hash);
        FFARHelper.ACAnchor[] anchors = helper.GetUpdatedAnchors();
        assertEquals(1, anchors.length);
        assertEquals(hash, anchors[0].mHash);
        assertEquals(2, anchors[0].mTrackingState);
        // Removal goes by hash: an unknown hash fails, and so does a second removal of the same
        // one.
        assertFalse(helper.RemoveAnchor(hash + 1));
        assertTrue(helper.RemoveAnchor(hash));
        assertFalse(helper.RemoveAnchor(hash));
        helper.UpdateSession();
        // A removed anchor is listed once more on the next frame, with tracking state 0.
        assertEquals(0, helper.GetUpdatedAnchors()[0].mTrackingState);
    }

    @Test
    public void hitTestsFindTheFloorWhereThePointSeesIt() {
        FFARHelper helper = start(true);
        helper.CreateSession(null);
        // A 1080 x 1920 screen, the image's own shape, so no side is cropped.
        helper.SetScreenSize(0, 1080, 1920);
        helper.UpdateSession();
        int floorHash = helper.GetUpdatedPlanes()[0].mHash;

        // Halfway to the right edge and to the top: 1.5 m down, half the tangents across.
        assertEquals(1, helper.DoHitTest(810, 480));

        // Worked: 810 is 3/4 across and 480 is 1/4 down, halfway from the centre to each edge. At
        // 1.5 m the half height seen is 0.866 m, so z ≈ -0.433. The half width is 0.866 * 1080 /
        // 1920 ≈ 0.487, so x ≈ 0.244. Both lie inside the floor's x range of -0.75 to 1.25 and z
        // range of -0.75 to 0.25.
        float[] hit = helper.GetHitTestTransform(0);
        assertEquals(1.5f * 0.5f * TAN30 * 1080 / 1920, hit[12], 1e-5f);
        assertEquals(0f, hit[13], 1e-5f);
        assertEquals(-1.5f * 0.5f * TAN30, hit[14], 1e-5f);
        // The hit names the floor by the same hash the plane list gave.
        assertEquals(floorHash, helper.GetHitTestHash(0));
        // The top edge sees 0.87 m ahead, past the floor's far edge at 0.75 m.
        assertEquals(0, helper.DoHitTest(540, 0));
    }

    @Test
    public void pointCloudAndLightAnswerFromTheFrame() {
        FFARHelper helper = start(true);
        assertEquals(0f, helper.GetPixelIntensity(), 0f);
        // Before any session there is no frame, so there is no cloud and the intensity is 0.
        assertNull(helper.GetPointCloud());
        helper.CreateSession(null);
        helper.UpdateSession();

        float[] cloud = helper.GetPointCloud();

        // 36 floats are nine points of four floats each; every point lies in the floor plane,
        // within 1.0 m of its centre in x and 0.5 m in z.
        assertEquals(36, cloud.length);
        for (int i = 0; i < cloud.length; i += 4) {
            assertTrue(Math.abs(cloud[i] - 0.25f) <= 1.0f && Math.abs(cloud[i + 2] + 0.25f) <= 0.5f);
            assertEquals(0f, cloud[i + 1], 0f);
        }
        assertTrue(helper.IsLightEstimateValid());
        // Once a frame exists the light estimate is valid and gives 0.6.
        assertEquals(0.6f, helper.GetPixelIntensity(), 0f);
    }

    @Test
    public void trackingStatesFollowPausesAndAnchorsWaitForTracking() {
        FFARHelper helper = start(true);
        helper.CreateSession(null);
        // A session with no frame yet still refuses anchors, returning hash 0.
        assertEquals(0L, helper.AddAnchor(IDENTITY));
        helper.UpdateSession();

        helper.PauseSession();

        // While paused, anchors are refused, the camera reports 0 and the floor keeps state 1.
        assertEquals(0L, helper.AddAnchor(IDENTITY));
        assertEquals(1, helper.GetUpdatedPlanes()[0].mTrackingState);
        assertEquals(0, helper.GetTrackingState());
        // RunSession alone changes no state; the next frame brings both back to 2.
        helper.RunSession(null);
        assertEquals(0, helper.GetTrackingState());
        helper.UpdateSession();
        assertEquals(2, helper.GetTrackingState());
        assertEquals(2, helper.GetUpdatedPlanes()[0].mTrackingState);
    }
}
