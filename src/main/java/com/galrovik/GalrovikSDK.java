/*
 * Connects a native ad engine, reached through the native methods declared here, to Android media
 * playback and a stack of full-screen dialogs. Each video, image and download request takes a
 * handle from the shared counter sRequestCounter. Video and image requests are kept in per-kind
 * maps, and progress goes back to native code through post_video_event, post_image_event and the
 * download callbacks. Most shared static state is guarded by synchronizing on the activity
 * sContext, and view work is posted to the UI thread with runOnUiThread. internalConfigure must
 * run before the other internal methods, because they lock on or dereference sContext.
 */
package com.galrovik;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class GalrovikSDK
{
    /**
     * Zero and positive results are non-error outcomes; negative results are errors. NOT_READY is
     * what internalShowImage returns before the bitmap is decoded, and what internalPlayVideo
     * returns before the request is READY_TO_PLAY or while the app is not running.
     */
    public static final int GALROVIK_RESULT_OK = 0;
    public static final int GALROVIK_RESULT_NO_EVENT = 1;
    public static final int GALROVIK_RESULT_NOT_READY = 2;

    public static final int GALROVIK_RESULT_NOT_INITIALIZED = -1;
    public static final int GALROVIK_RESULT_INTERNAL_ERROR = -2;
    public static final int GALROVIK_RESULT_INVALID_PARAM = -3;
    public static final int GALROVIK_RESULT_ALREADY_INITIALIZED = -4;

    /**
     * Both flags start true. internalConfigure overwrites them with the caller's choice, and
     * internalTerminate sets them back to true.
     */
    public static boolean sLogging = true;
	public static boolean sShowDebugToast = true;

    private static final String TAG = "GalrovikSDK";

    /**
     * These values are stored in each request's mStatus. The status getters also return
     * FAILED_TO_LOAD for a handle that is not in the map, so a released handle reads the same as a
     * failed one.
     */
    public static final int GALROVIK_STATUS_PENDING = 0;
    public static final int GALROVIK_STATUS_FAILED_TO_LOAD = 1;
    public static final int GALROVIK_STATUS_READY_TO_PLAY = 2;
    public static final int GALROVIK_STATUS_PLAYING = 3;
    public static final int GALROVIK_STATUS_FINISHED = 4;

    /**
     * internalShowImage sends BEHIND to sAdView in the background dialog. Every other value, not
     * just INFRONT, goes to sAdView2 in the foreground dialog.
     */
    public static final int GALROVIK_LEVEL_BEHIND = 0;
    public static final int GALROVIK_LEVEL_INFRONT = 1;

    /**
     * updateView tests STRETCH first and FILL second. Every other value, including FULL, takes the
     * aspect-fit branch.
     */
    public static final int GALROVIK_SCALING_FULL = 0;
    public static final int GALROVIK_SCALING_FILL = 1;
    public static final int GALROVIK_SCALING_STRETCH = 2;

    /**
     * Placement values are bit flags, and CENTER is H_CENTER plus V_CENTER (1 | 2 = 3). When
     * contradictory bits are set, updateView and getGravityFromPlacement prefer BOTTOM over TOP
     * and LEFT over RIGHT, but internalRequestVideo tests TOP first. Placement 12 (BOTTOM | TOP)
     * therefore anchors an image to the bottom but places a video at y = 0.
     */
    public static final int GALROVIK_PLACEMENT_H_CENTER = 1;
    public static final int GALROVIK_PLACEMENT_V_CENTER = 2;
    public static final int GALROVIK_PLACEMENT_CENTER = 3;
    public static final int GALROVIK_PLACEMENT_BOTTOM = 4;
    public static final int GALROVIK_PLACEMENT_TOP = 8;
    public static final int GALROVIK_PLACEMENT_LEFT = 16;
    public static final int GALROVIK_PLACEMENT_RIGHT = 32;

    /**
     * Video event codes go through post_video_event. Image and ad codes reuse the same small
     * numbers in their own ranges, so the code is only meaningful together with the function that
     * posts it.
     */
    public static final int GALROVIK_EVENT_VIDEO_RECEIVED = 0;
    public static final int GALROVIK_EVENT_VIDEO_STARTED_PLAYING = 1;
    public static final int GALROVIK_EVENT_VIDEO_FINISHED_PLAYING = 2;
    public static final int GALROVIK_EVENT_VIDEO_SKIPPED = 3;
    public static final int GALROVIK_EVENT_VIDEO_VOLUME_CHANGED = 4;
    public static final int GALROVIK_EVENT_VIDEO_ORIENTATION_CHANGED = 5;
    public static final int GALROVIK_EVENT_VIDEO_PAUSED = 6;
    public static final int GALROVIK_EVENT_VIDEO_RESUMED = 7;
    public static final int GALROVIK_EVENT_VIDEO_FAILED = -1;

    public static final int GALROVIK_EVENT_IMAGE_RECEIVED = 0;
    public static final int GALROVIK_EVENT_IMAGE_SHOWN = 1;
    public static final int GALROVIK_EVENT_IMAGE_HIDDEN = 2;
    public static final int GALROVIK_EVENT_IMAGE_FAILED = -1;

    public static final int GALROVIK_EVENT_AD_RECEIVED = 0;
    public static final int GALROVIK_EVENT_AD_STARTED_PLAYING = 1;
    public static final int GALROVIK_EVENT_AD_FINISHED_PLAYING = 2;
    public static final int GALROVIK_EVENT_AD_SKIPPED = 3;
    public static final int GALROVIK_EVENT_AD_REQUEST_FAILED = -1;

    /**
     * When this bit is set in flags_val, internalPlayVideo shows the exit button at once and makes
     * the Back key call on_exit_or_skip. When it is clear, the button is hidden and the dialog's
     * key listener is removed.
     */
    private static final int GALROVIK_PLAY_USE_OS_CONTROLS = 1;        // Use OS to display video player controls
    // Private variables

    private static final int ORIENTATION_AUTOMATIC = 0;
    /**
     * A request's mOrientation holds one of these values. PORTRAIT and LANDSCAPE are also sent as
     * the third argument of the STARTED_PLAYING and RESUMED video events, where isPortrait picks 1
     * or 2.
     */
    private static final int ORIENTATION_PORTRAIT = 1;
    private static final int ORIENTATION_LANDSCAPE = 2;

    // Queries

    private static final int GALROVIK_QUERY_MEDIA_WIDTH = 0;
    /**
     * These are the query ids accepted by internalQueryInt; any other id returns
     * GALROVIK_RESULT_INVALID_PARAM.
     */
    private static final int GALROVIK_QUERY_MEDIA_HEIGHT = 1;

    // Main approach

    public static native boolean init( Activity activity, int build, boolean logging, boolean showDebugToast );

    public static native void term();

    public static native void on_app_start();

    public static native void on_app_stop();

    public static native void on_app_resume();

    public static native void on_app_pause();

    public static native void on_app_activity_result( int requestCode, int resultCode, Intent data );

    public static native void on_screen_changed( int width, int height );

    public static native int request_ad( String group );

    public static native int get_ad_status( int handle );

    public static native boolean play_ad( int handle );

    public static native void on_tap_ad();

    public static native void on_tap_link();

    public static native void on_exit_or_skip();

    // JNI Event post functions

    private static native boolean post_ad_event( int handle, int value );
    private static native boolean post_image_event(int handle, int value);
    /**
     * The third argument holds milliseconds for SKIPPED and FINISHED_PLAYING, an orientation value
     * for STARTED_PLAYING and RESUMED, and 0 for RECEIVED, PAUSED and FAILED.
     */
    private static native boolean post_video_event(int handle, int value, int position);
    private static native boolean on_download_complete(int handle, byte[] data_bytes);
    private static native boolean on_download_failed(int handle, String text);
    private static native boolean parse_vast(int ad_group_handle, byte[] vast_bytes);

	/**
	 * Holds one layout per ad component, indexed by the AD_COMPONENT_* constants and filled by
	 * setComponentLayout. A width or height of 0 means the full display in internalRequestVideo.
	 * placement is turned into gravity for the buttons and time text, and ignoreComponent makes
	 * refreshAdComponents hide the component whatever the visibility masks say.
	 */
	private static class ComponentLayout
	{
		public int component;
		public boolean defaultValue;
        public boolean ignoreComponent;
		public boolean fullscreen;
		public int placement;
		public int scaling;
		public int x;
		public int y;
		public int width;
		public int height;
	}
	
	/**
	 * These are indexes into sLayouts. AD_COMPONENT_COUNT sizes the array and bounds the check in
	 * setComponentLayout.
	 */
	private static final int AD_COMPONENT_VIDEO = 0;
	private static final int AD_COMPONENT_LINEAR = 1;
	private static final int AD_COMPONENT_EXIT_BUTTON = 2;
	private static final int AD_COMPONENT_LINK_BUTTON = 3;
	private static final int AD_COMPONENT_AD_DURATION = 4;
	private static final int AD_COMPONENT_END_CARD = 5;
	private static final int AD_COMPONENT_BANNER = 6;
	private static final int AD_COMPONENT_COUNT = 7;

	/**
	 * Each flag is 1 shifted left by the matching component index; for example, EXIT_BUTTON index
	 * 2 gives 0x4 and AD_DURATION index 4 gives 0x10. refreshAdComponents only tests the exit,
	 * link and duration bits.
	 */
	private static final int AD_COMPONENT_VIDEO_FLAG = 0x1;
	private static final int AD_COMPONENT_LINEAR_FLAG = 0x2;
	private static final int AD_COMPONENT_EXIT_BUTTON_FLAG = 0x4;
	private static final int AD_COMPONENT_LINK_BUTTON_FLAG = 0x8;
	private static final int AD_COMPONENT_AD_DURATION_FLAG = 0x10;
	private static final int AD_COMPONENT_END_CARD_FLAG = 0x20;
	private static final int AD_COMPONENT_BANNER_FLAG = 0x40;

	/**
	 * It forwards only to sMediaPlayer, the main video player, never to the linear ad player.
	 */
	protected static InternalMediaPlayerControl sMediaPlayerControl = new InternalMediaPlayerControl();
	
	/**
	 * Set without locking by internalSetCurrentAd and read nowhere in this class, so it is
	 * package-private for other code.
	 */
	static int sCurrentAdHandle;
	/**
	 * A component is visible only when its bit is set in both masks and its layout is not ignored.
	 * The current mask starts empty and is changed per ad by the show methods; the global mask
	 * starts with every bit set and is changed by internalShowAdComponents.
	 */
	private static int sAdComponentCurrentVisibilityFlags = 0;
	private static int sAdComponentGlobalVisibilityFlags = 0xFFFFFFFF;
	/**
	 * The slots start as null. internalConfigure must fill them before setComponentLayout or any
	 * code that reads a layout runs.
	 */
	private static ComponentLayout [] sLayouts = new ComponentLayout[AD_COMPONENT_COUNT];
	
	/**
	 * Read once, when internalSetupAdView creates the link button. A later setLinkText only shows
	 * on buttons built after it, for example when internalPlayVideo rebuilds the control dialog.
	 */
	private static String sLinkButtonText = "Learn more...";

	/**
	 * The main video view and its player are assigned in internalPlayVideo from the request's
	 * player. They are cleared by that request's release() or by stop and completion handling.
	 */
	private static VideoView sVideoView;					// video inside this view
	private static MediaPlayer sMediaPlayer;
	
	private static VideoView sAdVideoView;					// ad linear video
	private static MediaPlayer sAdMediaPlayer;				// ad

	/**
	 * Starts at 1, so handle 0 is never issued and can be returned as the failure value. Ads,
	 * videos, images and downloads all draw from this counter, so handles are unique across kinds.
	 * Each increment happens while sContext is locked.
	 */
	private static int sRequestCounter = 1;
	
	private static OrientationEventListener sOrientationListener;
	/**
	 * Reset to -1 so that the first reading from the orientation listener always counts as a
	 * change and triggers a layout pass.
	 */
	private static int sOrientation = -1;

	/**
	 * These cache the last aspect ratios so updateVideoSize can skip resizing when nothing
	 * changed. sScreenAspect and sWindowAspect are shared by the main and ad video passes.
	 */
	private static float sVideoAspect;
	private static float sAdVideoAspect;
	private static float sScreenAspect;
	private static float sWindowAspect;

	private static Activity sContext;
	/**
	 * Starts false, so internalOnResume must run once before internalPlayVideo will accept a play.
	 * Pause and stop set it false again.
	 */
	private static boolean sIsRunning;

	/**
	 * Keyed by handle. Download requests are not stored; their handle only travels back through
	 * the native download callbacks.
	 */
	private static HashMap< Integer, InternalVideoRequest > sVideoRequests;
	private static HashMap< Integer, InternalImageRequest > sImageRequests;

	// Application callback

	protected static boolean internalOnStart()
	{
		if (sLogging)
		{
			Log.i(TAG, "internalOnStart");
		}
		
		return true;
	}

	protected static boolean internalOnStop()
	{
		if (sLogging)
		{
			Log.i(TAG, "internalOnStop");
		}
		
		synchronized (sContext)
		{
			// The flag check means a pause followed by a stop suspends the views and disables the
			// sensor only once. The next internalOnResume reverses each step.
			if (sIsRunning)
			{
				sIsRunning = false;

				if (sAdVideoView != null)
					sAdVideoView.suspend();

				if (sVideoView != null)
					sVideoView.suspend();

				if (sOrientationListener != null)
					sOrientationListener.disable();
			}
				
			return true;
		}
	}
	
	protected static boolean internalOnPause()
	{
		if (sLogging)
		{
			Log.i(TAG, "internalOnPause");
		}

		synchronized (sContext)
		{
			if (sIsRunning)
			{
				sIsRunning = false;

				if (sAdVideoView != null)
					sAdVideoView.suspend();

				if (sVideoView != null)
					sVideoView.suspend();

				if (sOrientationListener != null)
					sOrientationListener.disable();
			}
			
			return true;
		}
	}

	protected static boolean internalOnResume()
	{
		if (sLogging)
		{
			Log.i(TAG, "internalOnResume");
		}
			
		synchronized (sContext)
		{
			// The views are resumed and the listener re-enabled before sIsRunning is set, so
			// internalPlayVideo cannot accept a play while they are still suspended. The first
			// resume after configure re-enables a listener that internalConfigure already enabled.
			if (!sIsRunning)
			{
				if (sVideoView != null)
					sVideoView.resume();

				if (sAdVideoView != null)
					sAdVideoView.resume();

				if (sOrientationListener != null)
					sOrientationListener.enable();
				
				sIsRunning = true;
			}
				
			return true;
		}
	}

	/**
	 * Returns the statics to their starting values while holding sContext. It drops references
	 * without dismissing dialogs or releasing players, so the release methods have to run before
	 * this while sContext is still set.
	 */
	protected static void internalTerminate()
	{
		synchronized (sContext)
		{
			// The flags go back to their field defaults; internalConfigure sets them again.
			sLogging = true;
			sShowDebugToast = true;
			sIsRunning = false;

			sMediaPlayer = null;
			sAdVideoView = null;
			sVideoView = null;

            sAdView = null;
            sAdView2 = null;
            sTouchView = null;

            sAdBackgroundDialog = null;
            sVideoDialog = null;
            sAdVideoDialog = null;
            sAdForegroundDialog = null;
            sMediaControlDialog = null;
            sExitButton = null;
            sLinkButton = null;
            sAdTimeText = null;
			
			// Restarting at 1 keeps 0 free as the failure handle for the next session.
			sRequestCounter = 1;

			sOrientationListener = null;
			sOrientation = -1;

			sVideoAspect = 0;
			sAdVideoAspect = 0;
			sScreenAspect = 0;
			sWindowAspect = 0;
			
			sScreenWidth = 0;
			sScreenHeight = 0;
			
			sVideoRequests = null;
			sImageRequests = null;

			// sContext is cleared last, inside its own lock. After this, any method that
			// synchronizes on it throws NullPointerException until internalConfigure supplies a
			// new activity.
			sContext = null;
		}
	}

	// ---------------------------------------------------------------------------
	
	public static void showDebugToast( final String toastString )
	{
		// Posting to the UI thread lets callers on any thread use this, such as onError and the
		// download callbacks. The string is final so the runnable can capture it.
		if (sShowDebugToast)
		{
		    sContext.runOnUiThread(new Runnable()
		    {
		        public void run()
		        {
		            Toast.makeText(sContext, toastString, Toast.LENGTH_SHORT).show();
		        }
		    });
		}
	}

	public static boolean isPortrait()
	{
		// Compares display height with width, so a square display counts as landscape. A 1080 x
		// 1920 display gives true, and 1920 x 1080 gives false.
		return sContext.getWindowManager().getDefaultDisplay().getHeight() > sContext.getWindowManager().getDefaultDisplay().getWidth();
	}


	public static void setComponentLayout( int component, boolean defaultVal, boolean ignoreComponent, boolean fullscreen, int placement, int scaling, int x, int y, int w, int h )
	{
		// An out-of-range component is ignored without any error being reported.
		if (component < 0 || component >= AD_COMPONENT_COUNT)
			return;

		sLayouts[ component ].defaultValue = defaultVal;
        sLayouts[ component ].ignoreComponent = ignoreComponent;
		sLayouts[ component ].fullscreen = fullscreen;
		sLayouts[ component ].placement = placement;
		sLayouts[ component ].scaling = scaling;
		sLayouts[ component ].x = x;
		sLayouts[ component ].y = y;
		sLayouts[ component ].width = w;
		sLayouts[ component ].height = h;
	}
	
    private static String getPackageName()
    {
        return sContext.getPackageName();
    }

	// ---------------------------------------------------------------------------

	private static int sScreenWidth, sScreenHeight;

	/**
	 * Resizes and anchors one image layer from its image size, its scaling and placement, and an
	 * optional box size. It returns without touching the layout when either image dimension or the
	 * view's handle is 0, which is the case after the default updateImage call in
	 * internalSetupAdView.
	 */
	private static void updateView(MediaBackgroundView view )
	{
		int videoW = view.getImageWidth();
		int videoH = view.getImageHeight();			

		if ((videoW == 0) || (videoH == 0) || (view.mHandle == 0))
			return;
		
		int wndW = sContext.getWindowManager().getDefaultDisplay().getWidth();
		int wndH = sContext.getWindowManager().getDefaultDisplay().getHeight();
		
		float wndAR =  (float) wndW / (float) wndH;
		float videoAR = (float) videoW / (float) videoH;
		
		// Setup

		android.widget.FrameLayout.LayoutParams FrameParams = (android.widget.FrameLayout.LayoutParams) view.getLayoutParams();

		// A non-zero mW or mH replaces the display size as the box that the image is scaled into.
		// A zero value keeps the display size for that axis.
		int newWndW = view.mW != 0 ? view.mW : wndW;
		int newWndH = view.mH != 0 ? view.mH : wndH;

		if (view.mScaling == GalrovikSDK.GALROVIK_SCALING_STRETCH )
		{
		    // Stretch - fill up
		    
			FrameParams.width = newWndW;
			FrameParams.height = newWndH;
            
            if (sLogging)
                Log.i("GalrovikSDK", "Setting view layout to stretch (" + FrameParams.width + "," + FrameParams.height + ")");
		}
		else if (view.mScaling == GalrovikSDK.GALROVIK_SCALING_FILL)
		{
			// Fill - make sure ad covers all, clipping the ends if needed
			
			if (videoAR > wndAR)
			{
				// Fill covers the box and lets the excess be clipped. In a 1920 x 1080 box (aspect
				// 1.778), a 2000 x 1000 image (aspect 2.0) is wider, so its height becomes 1080
				// and its width 2160, and 240 px spill past the sides.
				FrameParams.width = (int) ((float) newWndH * videoAR);
				FrameParams.height = newWndH;
			}
			else
			{
				FrameParams.width = newWndW;
				FrameParams.height = (int) ((float) newWndW / videoAR);
			}

            if (sLogging)
                Log.i("GalrovikSDK", "Setting view layout to fill (" + FrameParams.width + "," + FrameParams.height + ")");
		}
		else
		{
			// Full - make sure ad fits whole
			
			if (videoAR > wndAR)
			{
				// Full fits the image inside the box. The same 2000 x 1000 image in 1920 x 1080
				// becomes 1920 x 960, leaving 120 px bars that the placement gravity positions.
				FrameParams.width = newWndW;
				FrameParams.height = (int) ((float) newWndW / videoAR);
			}
			else
			{
				FrameParams.width = (int) ((float) newWndH * videoAR);
				FrameParams.height = newWndH;
			}
			
            if (sLogging)
                Log.i("GalrovikSDK", "Setting view layout to full (" + FrameParams.width + "," + FrameParams.height + ")");
		}

		// Adjust the position
		
		int gravity = 0;

		// BOTTOM is tested before TOP, so if both bits are set the image anchors to the bottom;
		// with neither bit set it is centred vertically.
		if ((view.mPlacement & GalrovikSDK.GALROVIK_PLACEMENT_BOTTOM) != 0)
		{
			gravity |= Gravity.BOTTOM;

            if (sLogging)
                Log.i("GalrovikSDK", "Setting view layout to bottom (" + FrameParams.width + "," + FrameParams.height + ")");
		}
		else if ((view.mPlacement & GalrovikSDK.GALROVIK_PLACEMENT_TOP) != 0)
		{
			gravity |= Gravity.TOP;

            if (sLogging)
                Log.i("GalrovikSDK", "Setting view layout to top (" + FrameParams.width + "," + FrameParams.height + ")");
		}
		else
		{
			gravity |= Gravity.CENTER_VERTICAL;

            if (sLogging)
                Log.i("GalrovikSDK", "Setting view layout to vertical center (" + FrameParams.width + "," + FrameParams.height + ")");
		}

		if ((view.mPlacement & GalrovikSDK.GALROVIK_PLACEMENT_LEFT) != 0)
		{
			gravity |= Gravity.LEFT;

            if (sLogging)
                Log.i("GalrovikSDK", "Setting view layout to left (" + FrameParams.width + "," + FrameParams.height + ")");
		}
		else if ((view.mPlacement & GalrovikSDK.GALROVIK_PLACEMENT_RIGHT) != 0)
		{
			gravity |= Gravity.RIGHT;

            if (sLogging)
                Log.i("GalrovikSDK", "Setting view layout to right (" + FrameParams.width + "," + FrameParams.height + ")");
		}
		else
		{
			gravity |= Gravity.CENTER_HORIZONTAL;

            if (sLogging)
                Log.i("GalrovikSDK", "Setting view layout to horizontal center (" + FrameParams.width + "," + FrameParams.height + ")");
		}

		// Gravity is rebuilt from scratch on every call, so an earlier placement never lingers.
		FrameParams.gravity = gravity;
		
		// Setup
		
		view.setLayoutParams( FrameParams );
		view.requestLayout();
	}

	/**
	 * Runs on the UI thread because it resizes views. updateVideoSize is called before forced_val
	 * is tested, so the screen size is checked and reported on every pass. Each image layer is
	 * resized only if its dialog exists.
	 */
	public static void updateAdLayout( final boolean forced_val )
	{
        sContext.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The image layers are resized only when the display size changed or the caller
                // forces it; video views are handled inside updateVideoSize either way.
                if (updateVideoSize( forced_val ) || forced_val)
                {
                    // Update

                    synchronized ( sContext )
                    {
                        if ( (sAdView != null) && (sAdBackgroundDialog != null) )
                        {
                            updateView( sAdView );
                        }

                        if ( (sAdView2 != null) && (sAdForegroundDialog != null) )
                        {
                            updateView( sAdView2 );
                        }
                    }
                }
            }
        });
	}

	/**
	 * Reports a changed display size to native code, then fits each active video into its window
	 * box while keeping the video's aspect ratio. The return value only says whether the display
	 * size changed, not whether any video was resized.
	 */
	public static boolean updateVideoSize( boolean forced )
	{
		boolean screenChanged = false;
		
		int wndW = sContext.getWindowManager().getDefaultDisplay().getWidth();
		int wndH = sContext.getWindowManager().getDefaultDisplay().getHeight();

		if ( wndW != sScreenWidth || wndH != sScreenHeight )
		{
			sScreenWidth = wndW;
			sScreenHeight = wndH;

			// on_screen_changed runs before the lock is taken. The cached size is updated first,
			// so a repeated call with the same size does not report again.
			on_screen_changed( sScreenWidth, sScreenHeight );
			
			screenChanged = true;
		}

		synchronized (sContext)
		{
    		if ((sMediaPlayer != null) && (sVideoView != null))
    		{
    			int videoW = sMediaPlayer.getVideoWidth();
    			int videoH = sMediaPlayer.getVideoHeight();
    			
    			// Float division never throws, so a player that does not yet know its size gives
    			// NaN or Infinity here instead of an exception.
    			float videoAspect = (float) videoW / (float) videoH;
    			float windowAspect = (float)sVideoW / (float)sVideoH;
    			float screenAspect = (float)wndW / (float)wndH;
    			
    			// Update layout
    
    			if (forced || (videoAspect != sVideoAspect) || ( screenAspect != sScreenAspect ) || (windowAspect != sWindowAspect) )
    			{
    				if (sLogging)
    					Log.i(TAG, "Video orientation or aspect changed");
    
    				sVideoAspect = videoAspect;
    				sScreenAspect = screenAspect;
    				sWindowAspect = windowAspect;
    
    				ViewGroup.LayoutParams FrameParams = sVideoView.getLayoutParams();
    
    				// Fit the video inside the window
    				
    				int newW;
    				int newH;
    				
    				// Fits by the limiting side. In a 1920 x 1080 box, a 2.0 video is wider, so it
    				// becomes 1920 x 960; a 4:3 video (1.333) takes the else branch and becomes
    				// 1440 x 1080.
    				if ( videoAspect > windowAspect )
    				{
    					newW = sVideoW;
    					newH = (int) ((float)sVideoW / videoAspect);
    				}
    				else
    				{
    					newW = (int) (videoAspect * (float)sVideoH);
    					newH = sVideoH;
    				}
    			
                	FrameParams.width = newW;
                	FrameParams.height = newH;
    				
    				sVideoView.setLayoutParams( FrameParams );
    			}
    		}
    		
    		// This pass is the same fit as above, applied to the linear ad player and its box
    		// sAdVideoW x sAdVideoH.
    		if ((sAdMediaPlayer != null) && (sAdVideoView != null))
    		{
    			int videoW = sAdMediaPlayer.getVideoWidth();
    			int videoH = sAdMediaPlayer.getVideoHeight();
    			
    			float videoAspect = (float) videoW / (float) videoH;
    			float windowAspect = (float)sAdVideoW / (float)sAdVideoH;
    			float screenAspect = (float)wndW / (float)wndH;
    			
    			// Update layout
    
    			if (forced || (videoAspect != sAdVideoAspect) || ( screenAspect != sScreenAspect ) || (windowAspect != sWindowAspect) )
    			{
    				if (sLogging)
    					Log.i(TAG, "Video orientation or aspect changed");
    
    				sAdVideoAspect = videoAspect;
    				sScreenAspect = screenAspect;
    				sWindowAspect = windowAspect;
    
    				ViewGroup.LayoutParams FrameParams = sAdVideoView.getLayoutParams();
    		
    				int newW;
    				int newH;
    				
    				if ( videoAspect > windowAspect )
    				{
    					newW = sAdVideoW;
    					newH = (int) ((float)sAdVideoW / videoAspect);
    				}
    				else
    				{
    					newW = (int) (videoAspect * (float)sAdVideoH);
    					newH = sAdVideoH;
    				}
    				
                	FrameParams.width = newW;
                	FrameParams.height = newH;
    				
    				sAdVideoView.setLayoutParams( FrameParams );
    			}
    		}
		}
		
		return screenChanged;
	}

    // ---------------------------------------------------------------------------

    protected static boolean internalConfigure( Activity context, boolean logging, boolean showDebugToast )
	{
		// The flags are stored before the first log line, so that line already follows the
		// caller's choice.
		sShowDebugToast = showDebugToast;
		sLogging = logging;
		
		if (sLogging)
		{
			Log.i(TAG, "internalConfigure");
		}

		// A second configure only warns. It then replaces the context and rebuilds the layouts and
		// request maps, dropping any entries they held.
		if (sContext != null)
		{
			Log.w(TAG, "internalConfigure - new context?!" );
		}

		sContext = context;
		
		// Create layouts
		for (int i = 0; i < AD_COMPONENT_COUNT; i++)
		{
			// Each layout starts zeroed: placement 0 resolves to centred on both axes, scaling 0
			// is FULL, and size 0 means the full display.
			sLayouts[i] = new ComponentLayout();
			sLayouts[i].component = i;
		}
		
		// Create data structures

		sVideoRequests = new HashMap< Integer, InternalVideoRequest >();
		sImageRequests = new HashMap< Integer, InternalImageRequest >();

		// Create orientation listener

		sOrientation = -1;
		// Every distinct degree reading posts a non-forced updateAdLayout. That pass only resizes
		// the image layers when the display size actually changed, so a small tilt costs a size
		// check and nothing more.
		sOrientationListener = new OrientationEventListener(sContext, SensorManager.SENSOR_DELAY_UI)
		{
			@Override
			public void onOrientationChanged(int orientation)
			{
				if (sOrientation != orientation)
				{
					GalrovikSDK.updateAdLayout( false );

					sOrientation = orientation;
				}
			}
		};
		
		sOrientationListener.enable();

		// The initial size is reported directly, but sScreenWidth and sScreenHeight stay 0, so the
		// first updateVideoSize call sees a change and reports the size again.
		on_screen_changed( sContext.getWindowManager().getDefaultDisplay().getWidth(), sContext.getWindowManager().getDefaultDisplay().getHeight() );
		
		// Done here, return
		
		return true;
	}

	// MARK:Image methods

	protected static int internalRequestImage( String uri_string )
	{
		if (sLogging)
		{
			Log.i(TAG, "internalRequestImage: '" + uri_string + "'");
		}

		synchronized (sContext)
		{
			// Create new request

			InternalImageRequest request = new InternalImageRequest( uri_string );

			// The request's handle is already taken from the counter at this point, so a failed
			// setup still uses up a number.
			if (!request.execute())
			{
				if (sLogging)
				{
					Log.w(TAG, "internalRequestImage - Failed to set up new request");
				}

				return 0;
			}

			// The request is stored after its download has started. A status query before this
			// returns FAILED_TO_LOAD, but the lock held here makes other threads wait until the
			// put is done.
			sImageRequests.put(request.mHandle, request);

			if (sLogging)
			{
				Log.i(TAG, "Requested image, handle = " + request.mHandle);
			}

			return request.mHandle;
		}
	}

	/**
	 * Removes the image request, then on the UI thread dismisses every overlay dialog and clears
	 * the views they held, even when the handle was unknown. The return value only reports whether
	 * the handle existed.
	 */
	protected static boolean internalReleaseImage( int handle_val )
	{
		if (sLogging)
		{
			Log.i(TAG, "internalReleaseImage - Releasing image request " + handle_val);
		}

		boolean ret = false;
		
		synchronized (sContext)
		{
			InternalImageRequest request = sImageRequests.get(handle_val);
		
			if (request != null)
			{
				sImageRequests.remove(handle_val);
	
				ret = true;
			}
		}

	    // The teardown is posted to the UI thread because dialogs must be dismissed there.
	    // Clearing the fields lets internalSetupAdView rebuild fresh layers on the next play.
	    sContext.runOnUiThread(new Runnable()
	    {
	        public void run()
	        {
    			synchronized (sContext)
    			{
    				if (sMediaControlDialog != null)
    				{
    					sMediaControlDialog.dismiss();
    					sMediaControlDialog = null;
    					
    					sExitButton = null;
    					sLinkButton = null;
    					sAdTimeText = null;
    				}
    
    				if (sVideoDialog != null)
    				{
    					sVideoDialog.dismiss();
    					sVideoDialog = null;
    				}
    
    				if (sAdVideoDialog != null)
    				{
    					sAdVideoDialog.dismiss();
    					sAdVideoDialog = null;
    				}
    				
                    if (sAdBackgroundDialog != null)
                    {
                        sAdBackgroundDialog.dismiss();
                        sAdBackgroundDialog = null;
                    }

                    if (sAdForegroundDialog != null)
                    {
                        sAdForegroundDialog.dismiss();
                        sAdForegroundDialog = null;
                    }

                    sAdView = null;
                    sAdView2 = null;
                    sTouchView = null;
    			}
            }
        });

		return ret;
	}

	/**
	 * An unknown or released handle reads as FAILED_TO_LOAD rather than a separate error code.
	 */
	protected static int internalGetImageStatus( int handle_val )
	{
		synchronized (sContext)
		{
			InternalImageRequest request = sImageRequests.get(handle_val);
	
			if (request == null || request.mHandle != handle_val)
			{
				return GALROVIK_STATUS_FAILED_TO_LOAD;
			}
	
			return request.mStatus;
		}
	}

	// MARK:Video methods

	protected static int internalRequestVideo( String uri_string, boolean isLinearAd, int bufferPercentage )
	{
		if (sLogging)
		{
			Log.i(TAG, "internalRequestVideo: '" + uri_string + "'");
		}

		synchronized (sContext)
		{
			// Create new request
			
			InternalVideoRequest request = new InternalVideoRequest(uri_string, isLinearAd, bufferPercentage);

			// Position
			
			ComponentLayout layout = isLinearAd ? sLayouts[ AD_COMPONENT_LINEAR ] : sLayouts[ AD_COMPONENT_VIDEO ];

			int videoW, videoH;
			int videoX, videoY;
			
			int wndW = sContext.getWindowManager().getDefaultDisplay().getWidth();
			int wndH = sContext.getWindowManager().getDefaultDisplay().getHeight();
	
			// A width or height of 0 in the layout means the full display size on that axis.
			videoW = layout.width == 0 ? wndW : layout.width;
			videoH = layout.height == 0 ? wndH : layout.height;
			
			// Adjust the position
			
			if ((layout.placement & GalrovikSDK.GALROVIK_PLACEMENT_TOP) != 0)
			{
				// TOP is tested before BOTTOM here, the reverse of the gravity helpers. With no
				// vertical bits set, a 720 px box on a 1080 px display gets y = 540 - 360 = 180.
				videoY = 0;
			}
			else if ((layout.placement & GalrovikSDK.GALROVIK_PLACEMENT_BOTTOM) != 0)
			{
				// The offset is negative when the box is taller than the display, which puts the
				// box partly above the top edge.
				videoY = wndH - videoH;
			}
			else
			{
				videoY = (wndH / 2) - (videoH / 2);
			}

			if ((layout.placement & GalrovikSDK.GALROVIK_PLACEMENT_LEFT) != 0)
			{
				videoX = 0;
			}
			else if ((layout.placement & GalrovikSDK.GALROVIK_PLACEMENT_RIGHT) != 0)
			{
				videoX = wndW - videoW;
			}
			else
			{
				videoX = (wndW / 2) - (videoW / 2);
			}

			// Configure
			
			request.mVideoX = videoX;
			// These values stay on the request until internalPlayVideo copies them into the shared
			// window statics that updateVideoSize reads.
			request.mVideoY = videoY;
			request.mVideoFullscreen = layout.fullscreen;
			request.mVideoW = videoW;
			request.mVideoH = videoH;

			// Start preparing the video
	
			if (!request.execute())
			{
				request.release();
	
				if (sLogging)
				{
					Log.w(TAG, "internalRequestVideo - Failed to set up new request");
				}
	
				return 0;
			}
	
			sVideoRequests.put(request.mHandle, request);
	
			if (sLogging)
			{
				Log.i(TAG, "Requested video, handle = " + request.mHandle);
			}
	
			return request.mHandle;
		}
	}

	/**
	 * Returns whether the handle was known at call time. The pause itself happens later on the UI
	 * thread and is skipped if the request was released in the meantime. The pause acts on
	 * sMediaPlayer, the main player, not on the request's own player.
	 */
	protected static boolean internalPauseVideo( final int handle_val )
	{
		if (sLogging)
		{
			Log.i(TAG, "internalPauseVideo - Pausing video request " + handle_val);
		}

		boolean ret = false;
		
		synchronized (sContext)
		{
			InternalVideoRequest request = sVideoRequests.get(handle_val);
		
			if (request != null)
			{
				ret = true;
			}
		}
		
	    sContext.runOnUiThread(new Runnable()
	    {
	        public void run()
	        {
	        	boolean post = false;
	        	
	        	synchronized (sContext)
	        	{
					InternalVideoRequest request = sVideoRequests.get(handle_val);
		
					if ((request != null) && (sMediaPlayer != null))
					{
						post = true;
						
						try
						{
							// MediaPlayer.pause throws IllegalStateException in states that cannot
							// pause. In that case no PAUSED event is sent.
							sMediaPlayer.pause();
						}
						catch (IllegalStateException e)
						{
							post = false;
						}
					}
	        	}
	        	
	        	if (post)
	        	{
	                // The event is posted after the lock is released, so the native call never
	                // runs while sContext is held.
	                post_video_event( handle_val, GALROVIK_EVENT_VIDEO_PAUSED, 0);
	        	}
	        }
	    });

	    return ret;
	}

	protected static boolean internalResumeVideo( final int handle_val )
	{
		if (sLogging)
		{
			Log.i(TAG, "internalResumeVideo - Resuming video request " + handle_val);
		}

		boolean ret = false;
		
		synchronized (sContext)
		{
			InternalVideoRequest request = sVideoRequests.get(handle_val);
		
			if (request != null)
			{
				ret = true;
			}
		}
		
	    sContext.runOnUiThread(new Runnable()
	    {
	        public void run()
	        {
	        	boolean post = false;
	        	
	        	synchronized (sContext)
	        	{
		        	InternalVideoRequest request = sVideoRequests.get(handle_val);
		        	
		    		if (request != null)
		    		{
		        		if (sMediaPlayer != null)
		        		{
							try
							{
								sMediaPlayer.start();
								
	        			        post = true;
							}
							catch (IllegalStateException e) {}
						}
	        		}
	        	}
 
	        	if (post)
	        	{
	                // RESUMED carries the current orientation value (1 or 2) in its position
	                // argument, like STARTED_PLAYING.
	                post_video_event( handle_val, GALROVIK_EVENT_VIDEO_RESUMED, isPortrait() ? ORIENTATION_PORTRAIT : ORIENTATION_LANDSCAPE);
	        	}
	        }
	    });

	    return ret;
	}

	/**
	 * Returns at once whether the handle is known. On the UI thread it records the playback
	 * position, dismisses the matching dialog, and removes and releases the view and request. It
	 * then posts SKIPPED with that position, unless the view was already gone or an error was
	 * already reported.
	 */
	protected static boolean internalStopVideo( final int handle_val )
	{
		if (sLogging)
		{
			Log.i(TAG, "internalStopVideo - Stopping video request " + handle_val);
		}

		boolean ret = false;
		
		synchronized (sContext)
		{
			InternalVideoRequest request = sVideoRequests.get(handle_val);
		
			if (request != null)
			{
				ret = true;
			}
		}
		
	    sContext.runOnUiThread(new Runnable()
	    {
	        public void run()
	        {
				int time = 0;
				boolean report = false;

				synchronized (sContext)
				{
					InternalVideoRequest request = sVideoRequests.get(handle_val);

					if (request != null)
					{
						if (request.mIsLinearAd)
						{
							// The position is read before release(), because release() resets the
							// player.
							if (sAdMediaPlayer != null)
								time = sAdMediaPlayer.getCurrentPosition();

							if (sAdVideoDialog != null)
							{
								sAdVideoDialog.dismiss();
								sAdVideoDialog = null;
							}

							if (sAdVideoView != null)
							{
								sAdVideoView.onMovieFinished();
								((ViewGroup)sAdVideoView.getParent()).removeView( sAdVideoView );
								sAdVideoView = null;
								
								// release() also clears sAdMediaPlayer and sAdVideoView when they
								// point at this request's player.
								request.release();
								sVideoRequests.remove(handle_val);

								// A non-zero mErrorReported means onError has already posted
								// FAILED, so no SKIPPED event follows it.
								if (request.mErrorReported == 0)
								{
									request.mStatus = GALROVIK_STATUS_FINISHED;
									
									report = true;

									if (sLogging)
									{
										Log.i(TAG, "Video finished (from stop) = " + request.mHandle);
									}
								}
							}
						}
						else
						{
							if (sMediaPlayer != null)
								time = sMediaPlayer.getCurrentPosition();

							if (sVideoDialog != null)
							{
								sVideoDialog.dismiss();
								sVideoDialog = null;
							}

							if (sVideoView != null)
							{
								sVideoView.onMovieFinished();
								((ViewGroup)sVideoView.getParent()).removeView( sVideoView );
								sVideoView = null;

								request.release();
								sVideoRequests.remove(handle_val);
								
								if (request.mErrorReported == 0)
								{
									request.mStatus = GALROVIK_STATUS_FINISHED;
									
									report = true;

									if (sLogging)
									{
										Log.i(TAG, "Video finished (from stop) = " + request.mHandle);
									}
								}
							}

							// These dialogs are dismissed but stay referenced, so a later show()
							// on the same object brings them back; internalPlayVideo rebuilds the
							// foreground and control dialogs anyway.
							if (sMediaControlDialog != null)
								sMediaControlDialog.dismiss();
							
							if (sAdBackgroundDialog != null)
								sAdBackgroundDialog.dismiss();

							if (sAdForegroundDialog != null)
								sAdForegroundDialog.dismiss();
						}
					}
				}

				if (report)
				{
					post_video_event(handle_val, GALROVIK_EVENT_VIDEO_SKIPPED, time);
				}
	        }
	    });

	    return ret;
	}
	
	/**
	 * Releases the player and drops the request while holding the lock, then posts the teardown of
	 * the matching video dialog and all overlay dialogs to the UI thread. An unknown handle
	 * returns false and schedules nothing.
	 */
	protected static boolean internalReleaseVideo( int handle_val )
	{
		if (sLogging)
		{
			Log.i(TAG, "internalReleaseVideo - Releasing video request " + handle_val);
		}

		boolean ret = false;
		
		synchronized (sContext)
		{
			InternalVideoRequest request = sVideoRequests.get(handle_val);
	
			if (request != null)
			{
				request.release();
				
				sVideoRequests.remove(handle_val);
				
				ret = true;
			}
			else
			{
				return false;
			}

			// Copied to a local so the runnable can capture it as an effectively final value.
			boolean isLinearAd = request.mIsLinearAd;
		
		    sContext.runOnUiThread(new Runnable()
		    {
		        public void run()
		        {
        			synchronized (sContext)
        			{
        				if (isLinearAd)
        				{
            				if (sAdVideoDialog != null)
            				{
            					sAdVideoDialog.dismiss();
            					sAdVideoDialog = null;
            				}
            				
            				if (sAdVideoView != null)
            				{
        						sAdVideoView.onMovieFinished();
        						((ViewGroup)sAdVideoView.getParent()).removeView( sAdVideoView );
        						sAdVideoView = null;
        					}
        				}	
        				else
        				{
            				if (sVideoDialog != null)
            				{
            					sVideoDialog.dismiss();
            					sVideoDialog = null;
            				}
            				
            				if (sVideoView != null)
            				{
        						sVideoView.onMovieFinished();
        						((ViewGroup)sVideoView.getParent()).removeView( sVideoView );
        						sVideoView = null;
        					}
        				}	
            				
        				if (sMediaControlDialog != null)
        				{
        					sMediaControlDialog.dismiss();
        					sMediaControlDialog = null;
        					
        					sExitButton = null;
        					sLinkButton = null;
        					sAdTimeText = null;
        				}
            				
                        if (sAdBackgroundDialog != null)
                        {
                            sAdBackgroundDialog.dismiss();
                            sAdBackgroundDialog = null;
                        }
                        
                        if (sAdForegroundDialog != null)
                        {
                            sAdForegroundDialog.dismiss();
                            sAdForegroundDialog = null;
                        }

                        sAdView = null;
                        sAdView2 = null;
                        sTouchView = null;
        			}
                }
            });
		}
	
		return ret;
	}

	/**
	 * Returns -1 for an unknown handle, and also when getDuration throws, for example before
	 * preparation finishes.
	 */
	protected static long internalGetVideoDuration( int handle_val )
	{
		synchronized (sContext)
		{
			InternalVideoRequest request = sVideoRequests.get(handle_val);
	
			if (request == null || request.mHandle != handle_val)
			{
				return -1;
			}
	
			return request.getDuration();
		}
	}

	protected static long internalGetVideoPosition( int handle_val )
	{
		synchronized (sContext)
		{
			InternalVideoRequest request = sVideoRequests.get(handle_val);
	
			if (request == null || request.mHandle != handle_val)
			{
				return 0;
			}
	
			return request.getPosition();
		}
	}

	/**
	 * The position is cast to int milliseconds, so values above Integer.MAX_VALUE, about 24.8
	 * days, wrap around. An unknown handle is ignored without any error being reported.
	 */
	protected static void internalSetVideoPosition( int handle_val, long position )
	{
		synchronized (sContext)
		{
			InternalVideoRequest request = sVideoRequests.get(handle_val);
	
			if (request == null || request.mHandle != handle_val)
			{
				return;
			}
	
			request.setPosition(position);
		}
	}

	/**
	 * The volume comes from the system music stream index, from 0 to the device's maximum, not
	 * from the request's player. The handle only has to exist.
	 */
	protected static int internalGetVideoVolume( int handle_val )
	{
		synchronized (sContext)
		{
			InternalVideoRequest request = sVideoRequests.get(handle_val);
	
			if (request == null || request.mHandle != handle_val)
			{
				return 0;
			}
	
			return request.getVolume();
		}
	}

	protected static int internalGetVideoStatus( int handle_val )
	{
		synchronized (sContext)
		{
			InternalVideoRequest request = sVideoRequests.get(handle_val);
	
			if (request == null || request.mHandle != handle_val)
			{
				return GALROVIK_STATUS_FAILED_TO_LOAD;
			}
	
			return request.mStatus;
		}
	}

	/**
	 * start() reads mOrientation, so this must be called before play. If it is set after start(),
	 * release() restores mPreviousOrientation, which is still SCREEN_ORIENTATION_UNSPECIFIED
	 * because start() never saved the activity's value.
	 */
	protected static void internalSetOrientation( int handle_val, int orientation )
	{
		synchronized (sContext)
		{
			InternalVideoRequest request = sVideoRequests.get(handle_val);

			if (request != null)
			{
				request.mOrientation = orientation;
			}
		}
	}
	
	// MARK:Request methods

	protected static int internalRequestDownload( String uri, int maxSize )
	{
		if (sLogging)
		{
			Log.i(TAG, "internalRequestDownload: '" + uri + "'");
		}
		
		synchronized (sContext)
		{
			// maxSize is passed to DownloadTask as its capacity; image requests use a fixed 32 MB
			// instead.
			InternalDownloadRequest request = new InternalDownloadRequest( uri, maxSize );
			
			// The handle is read before execute. The request is not stored in any map, so the
			// native download callbacks are the only way to follow it.
			int handle = request.mHandle;

			if (!request.execute())
			{
				if (sLogging)
				{
					Log.w(TAG, "internalRequestDownload - Failed to set up new request");
				}
	
				return 0;
			}

			return handle;
		}
	}
	
	// MARK:Ad methods
	
    private static Dialog sAdBackgroundDialog;
    private static Dialog sVideoDialog;
    private static Dialog sAdVideoDialog;
    private static Dialog sAdForegroundDialog;
    private static Dialog sMediaControlDialog;
    private static MediaBackgroundView sAdView2;
    private static MediaBackgroundView sAdView;
    private static MediaBackgroundView sTouchView;
    private static Button sExitButton, sLinkButton;
    private static TextView sAdTimeText;
    
	/**
	 * These hold the window box of the playing video and of the linear ad. internalPlayVideo and
	 * internalUpdateVideoWindow set them, and updateVideoSize reads the width and height as the
	 * box to fit into.
	 */
	private static int sVideoX, sVideoY, sVideoW, sVideoH;
	private static boolean sVideoFullscreen = true;
	private static int sAdVideoX, sAdVideoY, sAdVideoW, sAdVideoH;
	private static boolean sAdVideoFullscreen = true;
    
    /**
     * Checks the handle and the decoded bitmap while holding the lock, then draws on the UI thread
     * and returns OK before the image appears. It relies on internalSetupAdView having created the
     * layer views and dialogs, which internalPlayVideo does.
     */
    protected static int internalShowImage(final int handle_val, final int placement_val, final int scaling_val, final int level_val, int wx, int wy, int ww, int wh)
	{
		synchronized (sContext)
		{
			InternalImageRequest request = sImageRequests.get(handle_val);
	
			if (request == null || request.mHandle != handle_val)
			{
				return GALROVIK_RESULT_INVALID_PARAM;
			}
	
			if (request.mBitmap == null)
			{
				return GALROVIK_RESULT_NOT_READY;
			}
		}

	    // The request is looked up again inside the runnable, because it may have been released
	    // between the check and the UI thread running this.
	    sContext.runOnUiThread(new Runnable()
	    {
	        public void run()
	        {
                if (sLogging)
                    Log.i(TAG, "internalShowImage: '" + handle_val + "'");
	        	
    			synchronized (sContext)
    			{
    				InternalImageRequest request = sImageRequests.get(handle_val);
					
					if (request != null && request.mHandle == handle_val)
					{
						// Any level other than BEHIND goes to the foreground layer. clearAnimation
						// and zero window animations make the image appear without a transition.
						if (level_val == GALROVIK_LEVEL_BEHIND)
						{
							sAdView.updateImage( request.mBitmap, placement_val, scaling_val, request.mHandle, wx, wy, ww, wh );
			                sAdView.clearAnimation();

			                sAdBackgroundDialog.getWindow().setWindowAnimations(0);
						}
						else
						{
							sAdView2.updateImage( request.mBitmap, placement_val, scaling_val, request.mHandle, wx, wy, ww, wh );
			                sAdView2.clearAnimation();

			                sAdForegroundDialog.getWindow().setWindowAnimations(0);
						}
					}
    			}
		                		
        		// A forced layout applies the new image size even when the display did not change.
        		GalrovikSDK.updateAdLayout( true );
	                		
                // IMAGE_SHOWN is posted after the lock is released, whether or not the second
                // lookup found the request.
                post_image_event(handle_val, GALROVIK_EVENT_IMAGE_SHOWN);
            }
        });

		return GALROVIK_RESULT_OK;
	}
	
	/**
	 * Clears whichever layer currently shows this handle and posts IMAGE_HIDDEN once per layer
	 * cleared, so a handle shown on both layers produces two events. It always returns OK, even
	 * when no layer matched.
	 */
	protected static int internalHideImage(final int handle_val)
	{
	    sContext.runOnUiThread(new Runnable()
	    {
	        public void run()
	        {
	        	boolean posted_1 = false;
	        	boolean posted_2 = false;
	        	int handle = 0;
	        	
    			synchronized (sContext)
    			{
    				if (sAdView != null && sAdView.mHandle == handle_val)
    				{
    					handle = sAdView.mHandle;
    					sAdView.updateImage( null, sAdView.mPlacement, sAdView.mScaling, handle_val, 0, 0, 0, 0 );
    					
    					// The handle != 0 check keeps the default placeholder state, which uses
    					// handle 0, from producing an event.
    					if (handle != 0)
    					{
    						posted_1 = true;
    					}
    				}
    			}

    			if (posted_1)
    			{
                    GalrovikSDK.post_image_event(handle, GALROVIK_EVENT_IMAGE_HIDDEN);
    			}
    			
    			synchronized (sContext)
    			{
    				if (sAdView2 != null && sAdView2.mHandle == handle_val)
    				{
    					handle = sAdView2.mHandle;
    					sAdView2.updateImage( null, sAdView2.mPlacement, sAdView2.mScaling, handle_val, 0, 0, 0, 0 );
    					
    					if (handle != 0)
    					{
    						posted_2 = true;
    					}
    				}
    			}
    			
    			if (posted_2)
    			{
					GalrovikSDK.post_image_event(handle, GALROVIK_EVENT_IMAGE_HIDDEN);
    			}
    			
                GalrovikSDK.updateAdLayout( true );
	        }
	    });
	    
	    return GALROVIK_RESULT_OK;
	}
	
    /**
     * Only the per-ad mask changes here. The UI refresh is scheduled only when the bit actually
     * flips, so repeated calls with the same value cost nothing.
     */
    protected static boolean internalShowExitButton(boolean show )
    {
        int oldFlags = sAdComponentCurrentVisibilityFlags;
        
        if (show)
        {
            sAdComponentCurrentVisibilityFlags |= AD_COMPONENT_EXIT_BUTTON_FLAG;
        }
        else
        {
            sAdComponentCurrentVisibilityFlags &= ~AD_COMPONENT_EXIT_BUTTON_FLAG;
        }
        
		if ( oldFlags != sAdComponentCurrentVisibilityFlags )
		{
			refreshAdComponents();
		}

        return true;
    }

	/**
	 * flags can combine bits: 0x4 | 0x8 = 0xC turns both buttons off or on in one call. A bit
	 * cleared here hides its component no matter what the per-ad mask says.
	 */
	protected static boolean internalShowAdComponents( int flags, boolean show )
	{
        int oldFlags = sAdComponentGlobalVisibilityFlags;
        
		if (show)
			sAdComponentGlobalVisibilityFlags |= flags;
		else
			sAdComponentGlobalVisibilityFlags &= ~flags;

        if ( oldFlags != sAdComponentGlobalVisibilityFlags )
        {
            refreshAdComponents();
        }
        
        return true;
	}
	
	/**
	 * Applies both visibility masks and the ignore flags to the three optional controls on the UI
	 * thread. A control that is still null is skipped.
	 */
	protected static void refreshAdComponents()
	{
		if (sContext == null)
			return;

		sContext.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Checked again inside the runnable, because internalTerminate may clear sContext
				// after the post but before this runs.
				if (sContext == null)
					return;

				synchronized (sContext)
				{
					// INVISIBLE rather than GONE keeps each control's layout slot, so showing one
					// never moves the others.
					if ( (sAdComponentGlobalVisibilityFlags & AD_COMPONENT_EXIT_BUTTON_FLAG) != 0 &&
							(sAdComponentCurrentVisibilityFlags & AD_COMPONENT_EXIT_BUTTON_FLAG) != 0 &&
                            !sLayouts[ AD_COMPONENT_EXIT_BUTTON ].ignoreComponent )
					{
						if (sExitButton != null && sExitButton.getVisibility() != View.VISIBLE )
						{
							sExitButton.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (sExitButton != null && sExitButton.getVisibility() != View.INVISIBLE )
						{
							sExitButton.setVisibility(View.INVISIBLE);
						}
					}
					
					if ( (sAdComponentGlobalVisibilityFlags & AD_COMPONENT_LINK_BUTTON_FLAG) != 0 &&
							(sAdComponentCurrentVisibilityFlags & AD_COMPONENT_LINK_BUTTON_FLAG) != 0 &&
                            !sLayouts[ AD_COMPONENT_LINK_BUTTON ].ignoreComponent )
					{
						if (sLinkButton != null && sLinkButton.getVisibility() != View.VISIBLE )
						{
							sLinkButton.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (sLinkButton != null && sLinkButton.getVisibility() != View.INVISIBLE )
						{
							sLinkButton.setVisibility(View.INVISIBLE);
						}
					}

					if ( (sAdComponentGlobalVisibilityFlags & AD_COMPONENT_AD_DURATION_FLAG) != 0 &&
							(sAdComponentCurrentVisibilityFlags & AD_COMPONENT_AD_DURATION_FLAG) != 0 &&
                            !sLayouts[ AD_COMPONENT_AD_DURATION ].ignoreComponent )
					{
						if (sAdTimeText != null && sAdTimeText.getVisibility() != View.VISIBLE )
						{
							sAdTimeText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (sAdTimeText != null && sAdTimeText.getVisibility() != View.INVISIBLE )
						{
							sAdTimeText.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		});
	}
	
    protected static boolean internalShowLink(boolean show )
    {
        int oldFlags = sAdComponentCurrentVisibilityFlags;
        
        if (show)
        {
            sAdComponentCurrentVisibilityFlags |= AD_COMPONENT_LINK_BUTTON_FLAG;
        }
        else
        {
            sAdComponentCurrentVisibilityFlags &= ~AD_COMPONENT_LINK_BUTTON_FLAG;
        }

		if ( oldFlags != sAdComponentCurrentVisibilityFlags )
		{
			refreshAdComponents();
		}
        
        return true;
    }

    /**
     * The mask changes at once, but the text update and the visibility refresh happen on the UI
     * thread. It returns false only when sContext is null, and in that case the mask change has
     * already been made.
     */
    protected static boolean internalShowAdTime(final boolean show, final float timeInSec, final int index, final int count )
    {
        int oldFlags = sAdComponentCurrentVisibilityFlags;
        
        if (show)
        {
            sAdComponentCurrentVisibilityFlags |= AD_COMPONENT_AD_DURATION_FLAG;
        }
        else
        {
            sAdComponentCurrentVisibilityFlags &= ~AD_COMPONENT_AD_DURATION_FLAG;
        }

        if (sContext == null)
            return false;

        sContext.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (sContext == null)
                    return;

                synchronized (sContext)
                {
                	if (sAdTimeText != null && show)
                	{
	                	// The time is shown as minutes, a dot, then two-digit seconds. For
	                	// example, 125.4 s gives minutes 2 and seconds 5, shown as "2.05". index
	                	// is zero-based, so index 1 of 3 reads "Ad 2/3".
	                	int minutes = (int)(timeInSec / 60.0f);
	                	// Both casts truncate toward zero, so 59.9 s gives minutes 0 and seconds
	                	// 59, shown as "0.59".
	                	int seconds = (int)(timeInSec - (minutes * 60));
						
						// A negative time means no clock is shown: with several ads only "Ad 2/3"
						// appears, and with a single ad the text is empty.
						if (timeInSec < 0 && count > 1)
                        	sAdTimeText.setText("Ad " + (index + 1) + "/" + count);
						else if (timeInSec < 0)
							sAdTimeText.setText("");
						else if (count > 1)
	                		sAdTimeText.setText("Ad " + (index + 1) + "/" + count + " : (" + minutes + "." + (seconds < 10 ? "0" : "") + seconds + ")");
						else
							sAdTimeText.setText("Ad : (" + minutes + "." + (seconds < 10 ? "0" : "") + seconds + ")");
                	}

	                // oldFlags was captured before the change. refreshAdComponents posts another
	                // runnable, so the visibility change lands after this text update.
	                if (oldFlags != sAdComponentCurrentVisibilityFlags)
				    {
						refreshAdComponents();
				    }
                }
            }
        });

        return true;
    }
    
	/**
	 * Only allocates a handle from the shared counter; no request object is created or stored for
	 * an ad. Returns 0 before configure.
	 */
	protected static int internalRequestAd()
	{
		if (sContext == null)
		{
			return 0;
		}
		
		synchronized( sContext )
		{
			// The post-increment returns the current value and moves the counter on, so the first
			// ad after configure gets handle 1.
			int handle = sRequestCounter++;
			
			if (sLogging)
			{
				Log.i(TAG, "internalRequestAd: '" + handle + "'");
			}
        
            showDebugToast( "Ad requested = " + handle );
			
			return handle;
		}
	}
	
	protected static void internalSetCurrentAd(int handle)
	{
		if (sLogging)
		{
			Log.i(TAG, "internalSetCurrentAd: '" + handle + "'");
		}

		// Written without the lock; nothing in this class reads it back.
		sCurrentAdHandle = handle;
	}
    
	protected static void setLinkText(String text)
	{
		if (sLogging)
		{
			Log.i(TAG, "setLinkText: '" + text + "'");
		}

		// Only buttons created after this call show the new text, because the link button copies
		// it when it is built.
		sLinkButtonText = text;
	}
	
	/**
	 * Creates the background, foreground and control dialogs when each is null and reuses existing
	 * ones, so repeated calls are cheap. It builds views, so it must run on the UI thread, as it
	 * does inside internalPlayVideo's runnable. The dialogs are not shown here.
	 */
	protected static void internalSetupAdView()
	{
		if (sLogging)
		{
			Log.i(TAG, "Setting up views for ad" );
		}
		
        if (sAdBackgroundDialog == null)
        {
        	if (sLogging)
        	{
    			Log.i(TAG, "Creating background layer" );
        	}
        	
        	// The background layer is opaque black by default. internalPlayVideo and
        	// internalUpdateVideoWindow switch it to transparent when the video is not full
        	// screen.
        	sAdBackgroundDialog = new Dialog(sContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        	sAdBackgroundDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        	sAdBackgroundDialog.setCancelable(false);
        	sAdBackgroundDialog.getWindow().getDecorView().setBackgroundColor(Color.BLACK);    // Default opaque

	    	Window window = sAdBackgroundDialog.getWindow(); 
			WindowManager.LayoutParams wlp = window.getAttributes();
			// Clearing FLAG_DIM_BEHIND stops the system from darkening whatever lies under this
			// layer.
			wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			wlp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL; // touches outside the window go to windows behind it
			window.setAttributes(wlp);

        	// Create layer dialog
        	
        	sAdView = new MediaBackgroundView( sContext );
            
        	FrameLayout.LayoutParams FrameParams =
        			new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        	
        	sAdBackgroundDialog.addContentView(sAdView, FrameParams);
            sAdView.clearAnimation();
            
            // Zero window animations make the layer appear and vanish without a transition. The
            // default updateImage call that follows uses handle 0, so updateView leaves the layer
            // alone until a real image arrives.
            sAdBackgroundDialog.getWindow().setWindowAnimations(0);

            // Set default placement
            sAdView.updateImage(null, GALROVIK_PLACEMENT_CENTER, GALROVIK_SCALING_STRETCH, 0, 0, 0, 0, 0);
        }

        if (sAdForegroundDialog == null)
        {
            if (sLogging)
            {
                Log.i(TAG, "Creating foreground layer");
            }
            // Unlike the background layer, this one gets no decor colour, so its translucent theme
            // lets the layers beneath show through wherever no image is drawn.
            sAdForegroundDialog = new Dialog(sContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            sAdForegroundDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            sAdForegroundDialog.setCancelable(false);
            
	    	Window window = sAdForegroundDialog.getWindow(); 
			WindowManager.LayoutParams wlp = window.getAttributes();
			wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			wlp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL; // touches outside the window go to windows behind it
			window.setAttributes(wlp);
			
            // Create layer dialog
            
            sAdView2 = new MediaBackgroundView( sContext );
            
            FrameLayout.LayoutParams FrameParams =
                    new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
            
            sAdView2.clearAnimation();
            sAdForegroundDialog.addContentView(sAdView2, FrameParams);
            sAdView2.clearAnimation();
            
            sAdForegroundDialog.getWindow().setWindowAnimations(0);

            // Set default placement
            sAdView2.updateImage(null, GALROVIK_PLACEMENT_CENTER, GALROVIK_SCALING_STRETCH, 0, 0, 0, 0, 0);
        }
        
        if (sMediaControlDialog == null)
        {
            if (sLogging)
            {
                Log.i(TAG, "Creating media controls layer");
            }
            // This top layer takes taps. sTouchView fills it and forwards clicks to on_tap_ad, and
            // the buttons and time text sit above it because they are added after it.
            sMediaControlDialog = new Dialog(sContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            sMediaControlDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            sMediaControlDialog.setCancelable(false);
            sMediaControlDialog.getWindow().setBackgroundDrawable(null);
            
	    	Window window = sMediaControlDialog.getWindow(); 
			WindowManager.LayoutParams wlp = window.getAttributes();
			wlp.gravity = android.view.Gravity.CENTER;
			wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			window.setAttributes(wlp);
			
            // Create media click dialog
            
            sTouchView = new MediaBackgroundView( sContext );
            // Without setClickable the full-screen view would not receive the taps that its click
            // listener forwards.
            sTouchView.setClickable( true );
            
            FrameLayout.LayoutParams FrameParams =
                    new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
            
            sTouchView.clearAnimation();
            sMediaControlDialog.addContentView(sTouchView, FrameParams);
            sTouchView.clearAnimation();
            
            sMediaControlDialog.getWindow().setWindowAnimations(0);

            // Set default placement
            sTouchView.updateImage(null, GALROVIK_PLACEMENT_CENTER, GALROVIK_SCALING_STRETCH, 0, 0, 0, 0, 0);
            
            // Click listener
            sTouchView.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(android.view.View view)
                {
                    if (sLogging)
                    {
                        Log.i(TAG, "Media control layer clicked");
                    }
                    
                    GalrovikSDK.on_tap_ad();
                }
            });
            
            // Create Exit Button

	        sExitButton = new Button( sContext );
	        
	        // The button side is a twentieth of the longer display side. On 1920 x 1080 that is 96
	        // px, with a 12 px margin, and the link and time boxes are 384 x 96.
	        int buttonSide;
	        
            int wndW = sContext.getWindowManager().getDefaultDisplay().getWidth();
            int wndH = sContext.getWindowManager().getDefaultDisplay().getHeight();
	        
	        if (wndW > wndH)
	        	buttonSide = wndW / 20;
	        else
	        	buttonSide = wndH / 20;
	        
	        // The placement is read when the button is built, so a later setComponentLayout only
	        // takes effect after the dialog is rebuilt.
	        int exitGravity = getGravityFromPlacement( sLayouts[ AD_COMPONENT_EXIT_BUTTON ].placement );
	        
            FrameParams = new FrameLayout.LayoutParams(buttonSide, buttonSide, exitGravity );
            int borderSide = buttonSide / 8;
            FrameParams.setMargins(borderSide, borderSide, borderSide, borderSide);
            
            sMediaControlDialog.addContentView(sExitButton, FrameParams);
            sExitButton.setLayoutParams(FrameParams);
            
            sExitButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(android.view.View view)
                {
                    if (sLogging)
                    {
                        Log.i(TAG, "Exit button pressed by user");
                    }

                    GalrovikSDK.on_exit_or_skip();
                }
            });
	        
            // The button starts hidden until refreshAdComponents or the OS-controls flag in
            // internalPlayVideo makes it visible.
            sExitButton.setVisibility(View.INVISIBLE);
            
            // Create Link Button

	        sLinkButton = new Button( sContext );
	        // ARGB with alpha 0x80 gives a roughly half-transparent black behind the white text.
	        sLinkButton.setBackgroundColor(Color.parseColor("#80000000"));
	        sLinkButton.setTextColor(Color.WHITE);
	        sLinkButton.setPadding(5, 5, 5, 5);
	        sLinkButton.setText(sLinkButtonText);
	        
            int linkGravity = getGravityFromPlacement( sLayouts[ AD_COMPONENT_LINK_BUTTON ].placement );

            FrameParams = new FrameLayout.LayoutParams(buttonSide * 4, buttonSide, linkGravity );
            FrameParams.setMargins(borderSide, borderSide, borderSide, borderSide);
            
            sMediaControlDialog.addContentView(sLinkButton, FrameParams);
            sLinkButton.setLayoutParams(FrameParams);
            
            sLinkButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(android.view.View view)
                {
                    if (sLogging)
                    {
                        Log.i(TAG, "Link button pressed by user");
                    }

                    GalrovikSDK.on_tap_link();
                }
            });
	        
            sLinkButton.setVisibility(View.INVISIBLE);
            
            // Create Ad Time

	        sAdTimeText = new TextView( sContext );
	        sAdTimeText.setTextColor(Color.WHITE);
	        sAdTimeText.setPadding(5, 5, 5, 5);
	        sAdTimeText.setText("");

	        int adTimeGravity = getGravityFromPlacement( sLayouts[ AD_COMPONENT_AD_DURATION ].placement );
            
            FrameParams = new FrameLayout.LayoutParams(buttonSide * 4, buttonSide, adTimeGravity );
            FrameParams.setMargins(borderSide, borderSide, borderSide, borderSide);
            
            sMediaControlDialog.addContentView(sAdTimeText, FrameParams);
            sAdTimeText.setLayoutParams(FrameParams);
	        
            sAdTimeText.setVisibility(View.INVISIBLE);
        }
	}
    
    protected static boolean internalGoToURI(String uri)
    {
    	if (sLogging)
    	{
    		Log.i(TAG, "Go to URI: " + uri);
    	}

		// startActivity throws ActivityNotFoundException when no app can handle the URI; the call
		// then returns false.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		try
		{
			// sContext is an Activity, so the viewer intent starts without FLAG_ACTIVITY_NEW_TASK.
			sContext.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			return false;
		}
    	
    	return true;
	}
    
	public static String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException
	{
	    Reader reader = null;
	    reader = new InputStreamReader(stream, "UTF-8");        
	    char[] buffer = new char[len];
	    reader.read(buffer);
	    return new String(buffer);
	}
	
	/**
	 * Sends a GET request and returns at most the first 64 chars of the body. The stream is closed
	 * in the finally block whether the read succeeds or throws.
	 */
	private static String downloadUrl(String myurl) throws IOException
	{
	    InputStream stream = null;

	    try
	    {
	        URL url = new URL(myurl);
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        // The read timeout is 10 s and the connect timeout 15 s. Either one expiring throws an
	        // IOException, which PostTask turns into its fixed message.
	        conn.setReadTimeout(10000 /* milliseconds */);
	        conn.setConnectTimeout(15000 /* milliseconds */);
	        conn.setRequestMethod("GET");
	        conn.setDoInput(true);
	        
	        conn.connect();
	        
	        int response = conn.getResponseCode();
	       
	        if (sLogging)
	        {
	            Log.d(TAG, "Post response: " + response);
	        }
	        
	        // getInputStream throws IOException for HTTP error statuses of 400 and above, so those
	        // responses end in PostTask's catch.
	        stream = conn.getInputStream();

	        String contentAsString = readIt(stream, 64);
	        
	        return contentAsString;
	    }
	    finally
	    {
	        if (stream != null)
	        {
	            stream.close();
	        }
	    }
	}
	
	/**
	 * Fetches a tracking URL off the UI thread and only logs the outcome; nothing is reported back
	 * to native code.
	 */
	private static class PostTask extends AsyncTask<String, Void, String>
	{
	    @Override
	    protected String doInBackground(String... urls) {
	              
	        try
	        {
	            return downloadUrl(urls[0]);
	        }
	        catch (IOException e)
	        {
	            // Any IOException, including a malformed URL, becomes this fixed string, which
	            // onPostExecute only logs.
	            return "Unable to retrieve tracking URL. URL may be invalid.";
	        }
	    }

	    @Override
	    protected void onPostExecute(String result)
	    {
	        if (sLogging)
	        {
	            Log.i(TAG, "Post URI response: " + result);
	        }
	    }
	}

	protected static boolean internalPostURI(String uri)
	{
        if (sLogging)
        {
            Log.i(TAG, "Post URI: " + uri);
        }
	             
		// internalPostURI returns true as soon as the task is queued, before the request is sent.
		PostTask task = new PostTask();
		task.execute( uri );

		return true;
	}

	/**
	 * Stores the new window on the request and, at once, in the shared statics that
	 * updateVideoSize reads, whether or not this request is the one playing. The background colour
	 * change is posted to the UI thread only while the matching video dialog exists.
	 */
	protected static int internalUpdateVideoWindow( int handle_val, final int videoX, final int videoY, final int videoW, final int videoH, final boolean videoFullscreen )
	{
		if (sLogging)
		{
			Log.i(TAG, "Updating video window: " + handle_val + " " + videoX + "x" + videoY + " " + videoW + "x" + videoH );
		}

		
		synchronized (sContext)
		{
			final InternalVideoRequest req = sVideoRequests.get( handle_val );
		
			if ((req == null) || (req.mHandle != handle_val))
			{
				if (sLogging)
				{
					Log.w(TAG, "internalUpdateVideoWindow failed because of invalid handle = " + handle_val);
				}
		
				return GALROVIK_RESULT_INVALID_PARAM;
			}
			
			// The request keeps its own copy so that a later internalPlayVideo copies the same
			// window into the statics again.
			req.mVideoX = videoX;
			req.mVideoY = videoY;
			req.mVideoW = videoW;
			req.mVideoH = videoH;
			req.mVideoFullscreen = videoFullscreen;
			
			if (req.mIsLinearAd)
			{
				sAdVideoX = req.mVideoX;
				sAdVideoY = req.mVideoY;
				sAdVideoW = req.mVideoW;
				sAdVideoH = req.mVideoH;
				sAdVideoFullscreen = req.mVideoFullscreen;
			}
			else
			{
				sVideoX = req.mVideoX;
				sVideoY = req.mVideoY;
				sVideoW = req.mVideoW;
				sVideoH = req.mVideoH;
				sVideoFullscreen = req.mVideoFullscreen;
			}
			
			// Without a dialog there is nothing to recolour yet; internalPlayVideo applies the
			// stored fullscreen choice when it creates one.
			if ((req.mIsLinearAd ? sAdVideoDialog : sVideoDialog) != null)
			{
			    sContext.runOnUiThread(new Runnable()
		        {
		            public void run()
		            {
						// A full-screen window paints black behind the video. Otherwise the layers
						// are transparent so the app shows around it. A stop or release posted
						// before this runnable may have dismissed the request's dialog, and a
						// linear ad's release drops the background dialog.
						Dialog videoDialog = req.mIsLinearAd ? sAdVideoDialog : sVideoDialog;

						if (req.mVideoFullscreen)
						{
							if (videoDialog != null)
								videoDialog.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
							
							if (sAdBackgroundDialog != null)
								sAdBackgroundDialog.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
						}
						else
						{
							if (videoDialog != null)
								videoDialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
							
							if (sAdBackgroundDialog != null)
								sAdBackgroundDialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
						}
		            }
		        });
			}
			
			return GALROVIK_RESULT_OK;
		}
	}

	/**
	 * Checks the handle, the ready state and that the app is running, then starts playback on the
	 * UI thread and returns OK before playback begins. If the app stops running before the
	 * runnable runs, the play is dropped without any event.
	 */
	protected static int internalPlayVideo( final int handle_val, final int flags_val )
	{
		// Sanity check
		
		synchronized (sContext)
		{
			final InternalVideoRequest request = sVideoRequests.get(handle_val);
		
			if ((request == null) || (request.mHandle != handle_val))
			{
				if (sLogging)
				{
					Log.w(TAG, "internalPlayVideo failed because of invalid handle = " + handle_val);
				}
		
				return GALROVIK_RESULT_INVALID_PARAM;
			}
			
			// Only READY_TO_PLAY passes. A request that is still pending, already playing,
			// finished or failed returns NOT_READY.
			if (request.mStatus != GALROVIK_STATUS_READY_TO_PLAY)
			{
				if (sLogging)
				{
					Log.w(TAG, "internalPlayVideo failed because video wasn't actually ready to play");
				}
		
				return GALROVIK_RESULT_NOT_READY;
			}
			
			// sIsRunning is checked here and again on the UI thread, because a pause can arrive
			// between the two.
			if (!sIsRunning)
			{
				if (sLogging)
				{
					Log.w(TAG, "internalPlayVideo failed because application is not in running state");
				}
		
				return GALROVIK_RESULT_NOT_READY;
			}
		}

		// Initiate playing from main thread
		
		sContext.runOnUiThread(new Runnable()
		{
			public void run()
			{
				boolean posted = false;

        		synchronized (sContext)
        		{
                	// Returning while still inside the synchronized block releases the lock on the
                	// way out.
                	if (!sIsRunning)
            		{
                		return;
            		}
                	
                	if (GalrovikSDK.sLogging)
        			{
        				Log.i(TAG, "internalPlayVideo = " + handle_val);
        			}
        			
    				final InternalVideoRequest request = sVideoRequests.get(handle_val);
    			
    				if (request != null)
    			    {
						if (request.mHandle == handle_val)
						{
			    			// The request's player and window become the shared active state, so
			    			// updateVideoSize and the pause and resume paths act on this request
			    			// from now on.
			    			if (request.mIsLinearAd)
			    			{
			    				sAdMediaPlayer = request.mMP;
			    				
								sAdVideoX = request.mVideoX;
								sAdVideoY = request.mVideoY;
								sAdVideoW = request.mVideoW;
								sAdVideoH = request.mVideoH;
								sAdVideoFullscreen = request.mVideoFullscreen;
							}
			    			else
			    			{
			    				sMediaPlayer = request.mMP;
			    				
								sVideoX = request.mVideoX;
								sVideoY = request.mVideoY;
								sVideoW = request.mVideoW;
								sVideoH = request.mVideoH;
								sVideoFullscreen = request.mVideoFullscreen;
							}
			    			
		                    // Discarding these two makes internalSetupAdView rebuild them, which
		                    // picks up the current sLayouts placements and sLinkButtonText.
		                    if (sMediaControlDialog != null)
		                    {
		                        sMediaControlDialog.dismiss();
		                        sMediaControlDialog = null;
		                        
            					sExitButton = null;
            					sLinkButton = null;
            					sAdTimeText = null;
		                    }

		                    if (sAdForegroundDialog != null)
		                    {
		                        sAdForegroundDialog.dismiss();
		                        sAdForegroundDialog = null;
		                    }
			    			
			    			// After this call all three overlay dialogs exist, so the later show()
			    			// calls on the background, foreground and control dialogs have objects
			    			// to show.
			    			GalrovikSDK.internalSetupAdView();
			    			
			    			if (request.mIsLinearAd)
			    			{
			    				if (sAdVideoDialog == null)
			    				{
			    					if (sLogging)
			    					{
			    						Log.i(TAG, "Creating ad video dialog = " + handle_val);
			    					}
			    					
				    	        	sAdVideoDialog = new Dialog(sContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				    	        	sAdVideoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				    	        	sAdVideoDialog.setCancelable(false);
				    	        	sAdVideoDialog.getWindow().setBackgroundDrawable(null);
			    				}
						
			    				// Each play builds a new VideoView for the request's player and
			    				// adds it to the dialog.
			    				sAdVideoView = new VideoView( sContext, sAdMediaPlayer );
			    				
			    				FrameLayout.LayoutParams FrameParams =
			    			        	   new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
			    			
			    				sAdVideoDialog.addContentView(sAdVideoView, FrameParams);
			    				sAdVideoView.setLayoutParams(FrameParams);

								// A full-screen video gets black behind it on both its own layer
								// and the background layer. Otherwise both are transparent so the
								// app shows around the video window.
								if (sAdVideoFullscreen)
								{
									sAdVideoDialog.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
				            		if (sAdBackgroundDialog != null)
				            		{
				            			sAdBackgroundDialog.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
				            		}
								}
								else
								{
									sAdVideoDialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
				            		if (sAdBackgroundDialog != null)
				            		{
				            			sAdBackgroundDialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
				            		}
								}
			    			}
			    			else
			    			{
			    				if (sVideoDialog == null)
			    				{
			    					if (sLogging)
			    					{
			    						Log.i(TAG, "Creating video dialog = " + handle_val);
			    					}
			    					
				    	        	sVideoDialog = new Dialog(sContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				    	        	sVideoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				    	        	sVideoDialog.setCancelable(false);
				    	        	sVideoDialog.getWindow().setBackgroundDrawable(null);
			    				}
						
			    				sVideoView = new VideoView( sContext, sMediaPlayer );
			    				
			    				FrameLayout.LayoutParams FrameParams =
			    			        	   new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
			    			
			    				sVideoDialog.addContentView(sVideoView, FrameParams);
			    				sVideoView.setLayoutParams(FrameParams);

								if (sVideoFullscreen)
								{
									sVideoDialog.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
				            		if (sAdBackgroundDialog != null)
				            		{
				            			sAdBackgroundDialog.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
				            		}
								}
								else
								{
									sVideoDialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
				            		if (sAdBackgroundDialog != null)
				            		{
				            			sAdBackgroundDialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
				            		}
								}
			    			}

				    	    // Set orientation
				    	    
			    			request.start();
			    			
			                // The dialogs are shown bottom to top, because each later show()
			                // stacks above the earlier ones. The background dialog is never null
			                // here because internalSetupAdView just ran.
			                sAdBackgroundDialog.show();
			                
    		                if (sVideoDialog != null)
    		                {
    		                	sVideoDialog.show();
    		                }
    		                
    		                if (sAdVideoDialog != null)
    		                {
    			                sAdVideoDialog.show();
    		                }
    		                
                            sAdForegroundDialog.show();
                            sMediaControlDialog.show();
                        
                            // Play	        
                            
                            if (request.mIsLinearAd)
                                sAdMediaPlayer.start();
                            else
                                sMediaPlayer.start();

			                if (sVideoView != null)
			                {
								sVideoView.onMovieStarted();
			                }

			                if (sAdVideoView != null)
			                {
								sAdVideoView.onMovieStarted();
			                }
			            	
				            // Only this flag bit is tested; any other bits in flags_val are
				            // ignored.
				            if ((flags_val & GALROVIK_PLAY_USE_OS_CONTROLS) != 0)
				            {
				            	if (sExitButton != null)
				    			{
				             		sExitButton.setVisibility(View.VISIBLE);
				    			}

				            	if (sMediaControlDialog != null)
				    			{
					            	sMediaControlDialog.setOnKeyListener(new Dialog.OnKeyListener()
					            	{
				                        @Override
				                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				                        {
				                        	// The listener returns true for every key, so no key,
				                        	// including volume, reaches the activity while this
				                        	// dialog has focus. Only the release of Back calls
				                        	// on_exit_or_skip.
				                        	if (keyCode == KeyEvent.KEYCODE_BACK)
				                        	{
				                        		if (event.getAction() == KeyEvent.ACTION_UP)
				                        		{
							                    	GalrovikSDK.on_exit_or_skip();
				                        		}
				                        	}
				                            
				                            return true;
				                        }
				            		});
				    			}
				            }
				            else
				            {
				            	if (sExitButton != null)
				            	{
					            	sExitButton.setVisibility(View.INVISIBLE);
				            	}

				            	if (sMediaControlDialog != null)
				    			{
					                sMediaControlDialog.setOnKeyListener(null);
				    			}
				            }						            
			                
			            	// Once the status is PLAYING, a second play call on the same handle
			            	// gets NOT_READY.
			            	request.mStatus = GALROVIK_STATUS_PLAYING;
			            	
			            	if (sLogging)
    						{
    							Log.i(TAG, "Video started playing = " + handle_val);
    						}

                            posted = true;
						}
			    	}
	    		}

				if (posted)
				{
					// The forced layout sizes the new video view to its window before
					// STARTED_PLAYING is posted with the current orientation value.
					GalrovikSDK.updateAdLayout( true );

                    GalrovikSDK.post_video_event( handle_val, GALROVIK_EVENT_VIDEO_STARTED_PLAYING, isPortrait() ? ORIENTATION_PORTRAIT : ORIENTATION_LANDSCAPE );
				}
	    	}
	    });
	    	
	    return GALROVIK_RESULT_OK;
	}

	/**
	 * Returns the requested dimension in the upper 32 bits with the lower 32 bits zero. A 1280 px
	 * width becomes 1280 << 32 = 5497558138880. An unknown handle, handle 0 or an unknown query
	 * returns -3 instead, which a shifted non-negative size can never equal.
	 */
	protected long internalQueryInt( final int query_val, final int handle_val )
	{
		if (query_val == GALROVIK_QUERY_MEDIA_WIDTH)
    	{
        	synchronized (sContext)
        	{
        		InternalVideoRequest req = sVideoRequests.get( handle_val );
        		
        		if ( (req != null) && (handle_val != 0) && (req.mHandle == handle_val) )
        		{
        			long result = 0;
        			
                	final long width = req.getWidth();
                	// width is already a long, so the shift keeps all the bits instead of wrapping
                	// as an int shift would.
                	result |= width << 32;

        			return result;
        		}
        		else
        		{
					return GALROVIK_RESULT_INVALID_PARAM;
				}
        	}
    	}
    	else if (query_val == GALROVIK_QUERY_MEDIA_HEIGHT)
    	{
        	synchronized (sContext)
        	{
        		InternalVideoRequest req = sVideoRequests.get( handle_val );
        		
        		if ( (req != null) && (handle_val != 0) && (req.mHandle == handle_val) )
        		{
        			long result = 0;
        			
                	final long height = req.getHeight();
                	result |= height << 32;

        			return result;
        		}
        		else
        		{
					return GALROVIK_RESULT_INVALID_PARAM;
				}
        	}
    	}
    	
		return GALROVIK_RESULT_INVALID_PARAM;
	}

	// Private helpers

	private static int getGravityFromPlacement( int placement )
	{
        // Follows the same rules as updateView: BOTTOM over TOP, LEFT over RIGHT, and centring on
        // any axis with no bit set. Placement 36 (BOTTOM | RIGHT) gives Gravity.BOTTOM |
        // Gravity.RIGHT, and placement 0 gives centre on both axes.
        int gravity = 0;

        if ((placement & GalrovikSDK.GALROVIK_PLACEMENT_BOTTOM) != 0)
        {
            gravity |= Gravity.BOTTOM;
        }
        else if ((placement & GalrovikSDK.GALROVIK_PLACEMENT_TOP) != 0)
        {
            gravity |= Gravity.TOP;
        }
        else
        {
            gravity |= Gravity.CENTER_VERTICAL;
        }

        if ((placement & GalrovikSDK.GALROVIK_PLACEMENT_LEFT) != 0)
        {
            gravity |= Gravity.LEFT;
        }
        else if ((placement & GalrovikSDK.GALROVIK_PLACEMENT_RIGHT) != 0)
        {
            gravity |= Gravity.RIGHT;
        }
        else
        {
            gravity |= Gravity.CENTER_HORIZONTAL;
        }
        
        return gravity;
	}
	
	/**
	 * Each request owns one MediaPlayer from construction to release(). The flow is: execute()
	 * prepares it asynchronously, the listeners set mStatus to READY_TO_PLAY or FAILED_TO_LOAD,
	 * start() applies the orientation lock, and completion or stop ends playback. release() frees
	 * the player and restores the orientation.
	 */
	private static class InternalVideoRequest
	{
		public int mHandle;
		public String mURI;
		public boolean mBuffered;
		public boolean mPrepared;
		public boolean mReported;
		public int mStatus;
		public int mOrientation;
        public boolean mIsLinearAd;
		public int mErrorReported;
		public int mBufferPercentage;
		public int mVideoX;
		public int mVideoY;
		public int mVideoW;
		public int mVideoH;
		public boolean mVideoFullscreen;
		
		public MediaPlayer mMP;

		public InternalVideoRequest(String uri, boolean isLinearAd, int bufferPercentage)
		{
			// The handle is drawn from the shared counter. Callers construct requests while
			// holding sContext, which keeps handles unique.
			mHandle = sRequestCounter++;
			mMP = new MediaPlayer();
			mURI = uri;

			mErrorReported = 0;
			mBufferPercentage = bufferPercentage;
			mBuffered = false;
			mPrepared = false;
			mReported = false;
			mStatus = GALROVIK_STATUS_PENDING;

			mIsLinearAd = isLinearAd;

			mVideoX = 0;
            mVideoY = 0;
			// These defaults cover the full display; internalRequestVideo overwrites them from the
			// component layout.
			mVideoW = GalrovikSDK.sContext.getWindowManager().getDefaultDisplay().getWidth();
			mVideoH = GalrovikSDK.sContext.getWindowManager().getDefaultDisplay().getHeight();
			mVideoFullscreen = true;

            mOrientation = ORIENTATION_AUTOMATIC;
			// The UNSPECIFIED default is what release() restores if start() never saved the
			// activity's value.
			mPreviousOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}

		public boolean isPrepared()
		{
			return mBuffered;
		}

		public boolean isBuffered()
        {
            return mBuffered;
        }

		/**
		 * Any exception gives 0, including the NullPointerException once release() has set mMP to
		 * null.
		 */
		public int getWidth()
		{
			try
            {
				return mMP.getVideoWidth();
			}
            catch (Exception e)
            {
				return 0;
			}
		}
		
		public int getHeight()
		{
			try
            {
				return mMP.getVideoHeight();
			}
            catch (Exception e)
            {
				return 0;
			}
		}

		public long getDuration()
		{
			try
            {
				return mMP.getDuration();
			}
            catch (Exception e)
            {
				return -1;
			}
		}

		public long getPosition()
		{
			try
            {
				return mMP.getCurrentPosition();
			}
            catch (Exception e)
            {
				return 0;
			}
		}

		public void setPosition(long position)
        {
			try
            {
				// The long is narrowed to int milliseconds before seeking. Errors from a player in
				// the wrong state, or one that is already released, are ignored.
				mMP.seekTo( (int)position );
			}
            catch (Exception e) {}
		}

		/**
		 * Reports the system music stream volume, not a per-player volume. Any failure gives 0.
		 */
		public int getVolume()
		{
			try
            {
        		AudioManager audioManager = (AudioManager) sContext.getSystemService(Context.AUDIO_SERVICE);
    		    return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			}
            catch (Exception e)
            {
				return 0;
			}
		}

		private int mPreviousOrientation;
		
		/**
		 * Saves the activity's requested orientation before changing it, so release() can put it
		 * back. The change itself is posted to the UI thread. ORIENTATION_AUTOMATIC leaves the
		 * activity untouched.
		 */
		public void start()
        {
            synchronized (sContext)
            {
    			// Set orientation
    			
                if (mOrientation != ORIENTATION_AUTOMATIC )
                {
                	mPreviousOrientation = sContext.getRequestedOrientation();

                	sContext.runOnUiThread(new Runnable() {
        			    public void run() {
        			    	switch (mOrientation)
        			    	{
        			    	case ORIENTATION_PORTRAIT:
        			    		sContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        			    	break;
        			    	
        			    	case ORIENTATION_LANDSCAPE:
        			    		sContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        			    	break;
        			    	
        			    	}
        			    }
        			});
                }
            }
		}
		
		/**
		 * Clears any active-player statics that point at this player, so other code sees no active
		 * player, then resets and frees it. Because mMP becomes null, a second call skips the
		 * player but restores the orientation again.
		 */
		public void release()
        {
            synchronized (sContext)
            {
                if (mMP != null)
                {
                	if (sMediaPlayer == mMP)
                	{
                		sMediaPlayer = null;
                		sVideoView = null;
                	}

                	if (sAdMediaPlayer == mMP)
                	{
                		sAdMediaPlayer = null;
                		sAdVideoView = null;
                	}

                	// reset() before release() stops playback before the native resources are
                	// freed.
                	mMP.reset();
                    mMP.release();
                    mMP = null;
                }

                // The saved orientation is restored on the UI thread whenever an orientation was
                // requested, even if start() was never called.
                if (mOrientation != ORIENTATION_AUTOMATIC )
                {
                	sContext.runOnUiThread(new Runnable() {
        			    public void run() {
                			sContext.setRequestedOrientation( mPreviousOrientation );
        			    }
        			});
                }
            }
		}
		
		/**
		 * Installs the prepared, buffering, completion and error listeners, then starts an
		 * asynchronous prepare. A request with a zero buffer target, or one whose URI does not
		 * start with "http" (which covers https), becomes ready as soon as it is prepared. Other
		 * requests wait for buffering updates. Returns false only when opening the source throws
		 * IOException.
		 */
		public boolean prepareVideo()
        {
            mStatus = GALROVIK_STATUS_PENDING;

            mMP.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                	if (sLogging)
                	{
                		Log.i(TAG, "InternalVideoRequest.prepareVideo.onPrepared" );
                	}

                	boolean post = false;
                	
                    synchronized (sContext)
                    {
                        mPrepared = true;

    		            // This path covers local sources and zero buffer targets, which never need
    		            // buffering updates.
    		            if ( mBufferPercentage == 0 || !mURI.startsWith("http") )
    		            {
							try
							{
								// Starting and then pausing at once leaves the player paused at
								// the beginning. An IllegalStateException here is ignored, and
								// readiness is still reported.
								mp.start();
								mp.pause();
							}
							catch (IllegalStateException e) {}
							
                            // Prepared
                            
        		            mBuffered = true;
        		            mReported = true;
        		            mStatus = GALROVIK_STATUS_READY_TO_PLAY;
    
    						if (sLogging)
    						{
    							Log.i(TAG, "Video received and ready to play = " + mHandle);
    						}
    						
    						post = true;
                        }
                    }

                    if (post)
                    {
                    	post_video_event(mHandle, GALROVIK_EVENT_VIDEO_RECEIVED, 0);
                    }
                }
            });
    
            // Without a buffer target no buffering listener is installed, so the prepared callback
            // alone decides readiness.
            if (mBufferPercentage > 0)
            {
    	        mMP.setOnBufferingUpdateListener(new OnBufferingUpdateListener()
    	        {
    				@Override
    				public void onBufferingUpdate(MediaPlayer mp, int percent)
    				{
                        boolean post = false;

    				    synchronized (sContext)
                        {
    				    	// Readiness takes two buffering updates. The first update at the buffer
    				    	// target or more, after preparation, marks the request buffered. A later
    				    	// update at exactly 100% posts RECEIVED. An update that jumps straight to
    				    	// 100% only takes the first branch, so RECEIVED waits for another 100%
    				    	// update.
    				    	if (percent >= mBufferPercentage && !mBuffered && mPrepared)
    				    	{
								try
								{
									mp.start();
									mp.pause();
								}
								catch (IllegalStateException e) {}

    				    		mBuffered = true;
    				    	}
    				    	else if (!mReported && mBuffered && mPrepared && percent == 100)
                            {
        		            	mReported = true;
        		            	mStatus = GALROVIK_STATUS_READY_TO_PLAY;

        	    	    		if (sLogging)
        	    	    		{
        	    	    			Log.i(TAG, "Video received and ready to play = " + mHandle);
        	    	    		}

        	    	    		post = true;
                        	}
    				    }
    				    
    				    // Report video loaded
    				    
    				    if (post)
		        		{
							post_video_event(mHandle, GALROVIK_EVENT_VIDEO_RECEIVED, 0);
		        		}
    				}
    	        });
            }
    
            // On completion the view and dialog are torn down on the UI thread and
            // FINISHED_PLAYING is posted with the full duration as the time. The player itself
            // stays alive until release().
            mMP.setOnCompletionListener(new OnCompletionListener()
            {
                public void onCompletion(MediaPlayer mp)
                {
                	if (sLogging)
                	{
                		Log.i(TAG, "onCompletion error:" + (mErrorReported != 0 ? "YES" : "NO" ) );
                	}
                	
    				sContext.runOnUiThread(new Runnable()
    			    {
    			        public void run()
    			        {
    			        	int time = 0;
    			        	boolean report = false;
    			        	
	    	        		synchronized (sContext)
	    	        		{
			                    if (mIsLinearAd)
			                    {
			                    	// The duration is taken as the finish time, so the event
			                    	// reports the full length, not where a stop happened.
			                    	if (sAdMediaPlayer != null)
			                    		time = sAdMediaPlayer.getDuration();
			                    	
			                        if (sAdVideoDialog != null)
			                        {
			                            sAdVideoDialog.dismiss();
			                            sAdVideoDialog = null;
			                        }
			
			                        if (sAdVideoView != null)
			                        {
			                            sAdVideoView.onMovieFinished();
									    ((ViewGroup)sAdVideoView.getParent()).removeView( sAdVideoView );
									    sAdVideoView = null;
			
			                            // Don't report error after onError
			                            
			                            if (mErrorReported == 0)
			                            {
			                            	// FINISHED is set only if no error was reported and
			                            	// the view still existed; a stop that already removed
			                            	// the view leaves the status it set.
			                            	mStatus = GALROVIK_STATUS_FINISHED;
			                            	
                		            		report = true;
                		            		
		    	    	    				if (sLogging)
		    	    	    				{
		    	    	    					Log.i(TAG, "Video finished playing = " + mHandle);
		    	    	    				}
			                            }
			                        }
			                    }
			                    else
			                    {
			                    	if (sMediaPlayer != null)
			                    		time = sMediaPlayer.getDuration();
			                    	
			                        if (sVideoDialog != null)
			                        {
			                            sVideoDialog.dismiss();
			                            sVideoDialog = null;
			                        }
			
			                    	if (sVideoView != null)
			            			{
			                    		sVideoView.onMovieFinished();
										((ViewGroup)sVideoView.getParent()).removeView( sVideoView );
										sVideoView = null;
										
										// Don't report error after onError
			                            
			                            if (mErrorReported == 0)
			                            {
			                            	mStatus = GALROVIK_STATUS_FINISHED;
			                            	
                		            		report = true;
                		            		
		    	    	    				if (sLogging)
		    	    	    				{
		    	    	    					Log.i(TAG, "Video finished playing = " + mHandle);
		    	    	    				}
			                            }
			            			}
			                    }
	    	        		}
    	    	    		
    	    	    		if (report)
    	    	    		{
    	    	    			post_video_event(mHandle, GALROVIK_EVENT_VIDEO_FINISHED_PLAYING, time);
    	    	    		}
    			        }
                   });
                }
            });
            
            // Marks the request failed and posts FAILED outside the lock. Returning false lets
            // MediaPlayer go on to call the completion listener, which is why that listener checks
            // mErrorReported before reporting.
            mMP.setOnErrorListener( new OnErrorListener()
            {
                public boolean onError(MediaPlayer mp, int what, int extra)
                {
	            	synchronized (sContext)
	            	{
	                	if (GalrovikSDK.sLogging)
						{
	                		Log.i(TAG, "onError: '" + what + "'");
						}
	            	
						mErrorReported = GALROVIK_RESULT_INTERNAL_ERROR;
						mStatus = GALROVIK_STATUS_FAILED_TO_LOAD;
						
	                	GalrovikSDK.showDebugToast( "Video failed to play = " + mHandle );
	            	}
	                
					GalrovikSDK.post_video_event(mHandle, GALROVIK_EVENT_VIDEO_FAILED, 0);
                    return false;
                }
            });
            
            // Set to prepare video asynchronously
            
            try
            {
            	synchronized (sContext)
            	{
	                if (mMP != null)
					{
						// Resetting first lets setDataSource run whatever state the player was
						// left in.
						mMP.reset();

						if( mURI.startsWith("content://") )
						{
							// Strip the "content://<package>/" prefix to get the asset path
							final String AssetStartString = "content://" + getPackageName() + "/";
							String assetURI = mURI.substring(AssetStartString.length());
							Log.e(TAG,  "Asset uri: " +  assetURI);
							AssetManager am = sContext.getAssets();
							AssetFileDescriptor fd = am.openFd(assetURI);
							try
							{
								mMP.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
							}
							finally
							{
								fd.close();
							}
						}
						else
						{
							mMP.setDataSource(mURI);
						}

						// prepareAsync returns at once; the listeners installed above report the
						// outcome later.
						mMP.prepareAsync();
					}
    	    	}
            }
            catch (IOException e)
            {
                if (sLogging)
                {
                    Log.e(TAG, "IOException " + e);
                }

                // An IOException from openFd or setDataSource ends here, and execute() passes the
                // false on to internalRequestVideo.
                return false;
            }
            
            return true;
        }
        
		public boolean execute()
        {
			if (sLogging)
			{
				Log.i(TAG, "InternalVideoRequest.execute" );
			}
			
			return prepareVideo();
        }
	}

	/**
	 * Downloads an image through DownloadTask, decodes it into mBitmap, and reports RECEIVED or
	 * FAILED through post_image_event. internalShowImage then draws mBitmap, which is only
	 * non-null after a successful decode.
	 */
	private static class InternalImageRequest implements DownloadTask.OnDownloadCompleted
	{
		public int mHandle;
		public String mURI;
		public Bitmap mBitmap;
		public int mErrorReported;
		public int mStatus;
		
		public InternalImageRequest(String uri)
		{
			mHandle = sRequestCounter++;
			mURI = uri;
			mErrorReported = 0;
			mStatus = GALROVIK_STATUS_PENDING;
		}

		public boolean isReady()
        {
			return mBitmap != null;
		}
		
        @Override
        public void onDownloadCompleted(DownloadTask task, byte[] data)
        {
         	if (sLogging)
        	{
        		Log.i(TAG, "InternalImageRequest.onDownloadCompleted : " + data.length );
        	}
         	
	        try
			{
	        	// BitmapFactory.Options.inMutable only exists from API 11 (Honeycomb), so older
	        	// devices decode with default options.
	        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inMutable = true;
					
					mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				}
				else
		        {
		        	mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		        }
	        	
	        	// The decoder returns null, without throwing, for bytes it cannot decode.
	        	if (mBitmap == null)
	        	{
	        		onDownloadFailed( task, "Image could not be decoded" );
	        		return;
	        	}
	        	
	        	// Images reuse the video status READY_TO_PLAY to mean decoded and ready to show.
	        	mStatus = GALROVIK_STATUS_READY_TO_PLAY;
	        	
				GalrovikSDK.post_image_event(mHandle, GALROVIK_EVENT_IMAGE_RECEIVED);
			}
			catch (Exception e)
			{
				if (sLogging)
				{
					Log.e(TAG, "Exception " + e);
				}
				
				// Any exception while decoding or posting is routed into the same failure path as
				// a failed download.
				onDownloadFailed( task, e.toString() );
			}
        }

        @Override
        public void onDownloadFailed( DownloadTask task, String message )
        {
        	if (sLogging)
        	{
        		Log.i(TAG, "InternalImageRequest.onDownloadFailed : " + message);
        	}

        	mErrorReported = GALROVIK_RESULT_INTERNAL_ERROR;
        	// Both fields are set before the event is posted, so a status query made in response
        	// to FAILED already sees FAILED_TO_LOAD.
        	mStatus = GALROVIK_STATUS_FAILED_TO_LOAD;
        	
        	GalrovikSDK.showDebugToast( "Image request failed to download" );
        	
			GalrovikSDK.post_image_event(mHandle, GALROVIK_EVENT_IMAGE_FAILED);
        }
        
    	public boolean execute()
        {
	    	if (sLogging)
	    	{
	    		Log.i(TAG, "InternalImageRequest.execute" );
	    	}

	    	// The capacity is a fixed 1024 * 1024 * 32 = 33,554,432 bytes, whatever the image.
	    	DownloadTask task = new DownloadTask( sContext, this, 1024 * 1024 * 32 );		// 32 mb capacity
	    	task.execute( mURI );
	    	
        	// Always returns true; a failure arrives later through onDownloadFailed.
        	return true;
        }
    }
	
	// general asynchronous request
	
	private static class InternalDownloadRequest implements DownloadTask.OnDownloadCompleted
	{
		/**
		 * Forwards raw bytes to native code under the handle that internalRequestDownload
		 * returned; this class neither decodes nor stores them.
		 */
		public int mHandle;
		public String mURI;
		public int mMaxSize;
		
		public InternalDownloadRequest(String uri, int maxSize )
		{
			mHandle = sRequestCounter++;
			mURI = uri;
			mMaxSize = maxSize;
		}

        @Override
        public void onDownloadCompleted(DownloadTask task, byte[] data)
        {
         	if (sLogging)
        	{
        		Log.i(TAG, "InternalDownloadRequest.onDownloadCompleted : " + data.length );
        	}
         	
        	// A false result from native code is only logged; nothing is retried.
        	if (!GalrovikSDK.on_download_complete(mHandle, data) )
        	{
            	if (sLogging)
            	{
            		Log.w(TAG, "Failed to handle download result" );
            	}
        	}
        }

        @Override
        public void onDownloadFailed( DownloadTask task, String message )
        {
        	if (sLogging)
        	{
        		Log.i(TAG, "InternalDownloadRequest.onDownloadFailed : " + message);
        	}
        	
        	// The failure message is forwarded to native code as given; a false result is only
        	// logged.
        	if (!GalrovikSDK.on_download_failed(mHandle, message) )
        	{
            	if (sLogging)
            	{
            		Log.w(TAG, "Failed to handle download error result" );
            	}
        	}
        }
        
    	public boolean execute()
        {
	    	if (sLogging)
	    	{
	    		Log.i(TAG, "InternalDownloadRequest.execute" );
	    	}

	    	// mMaxSize from internalRequestDownload is passed to DownloadTask as its capacity.
	    	DownloadTask task = new DownloadTask( sContext, this, mMaxSize );
    	    task.execute( mURI );
	    	
        	return true;
        }
    }

	// Media player control
	
	private static class InternalMediaPlayerControl implements MediaController.MediaPlayerControl
    {
		/**
		 * Each method forwards to sMediaPlayer, the main video player, and falls back to 0 or
		 * false when none is active; the linear ad player is never used.
		 */
		@Override
		public void start()
		{
			if (sMediaPlayer != null)
			{
				sMediaPlayer.start();
			}
		}
		
		@Override
		public void pause()
		{
			if (sMediaPlayer != null)
			{
				sMediaPlayer.pause();
			}
		}
		
		@Override
		public int getDuration() {
			if (sMediaPlayer != null)
			{
				return sMediaPlayer.getDuration();
			}
			else
			{
				return 0;
			}
		}
		
		@Override
		public int getCurrentPosition()
        {
			if (sMediaPlayer != null)
			{
				return sMediaPlayer.getCurrentPosition();
			}
			else
			{
				return 0;
			}
		}

		@Override
		public void seekTo(int position)
        {
			if (sMediaPlayer != null)
			{
				sMediaPlayer.seekTo(position);
			}
		}

		@Override
		public boolean isPlaying()
        {
			if (sMediaPlayer != null)
			{
				return sMediaPlayer.isPlaying();
			}
			else
			{
				return false;
			}
		}
		
		@Override
		public int getBufferPercentage()
        {
			// Buffer progress is always reported as 0, while pause and seeking in both directions
			// are always reported as available.
			return 0;
		}
		
		@Override
		public boolean canPause()
        {
			return true;
		}
		
		@Override
		public boolean canSeekBackward()
        {
			return true;
		}
		
		@Override
		public boolean canSeekForward()
        {
			return true;
		}
		
		@Override
		public int getAudioSessionId()
        {
			if (sMediaPlayer != null)
			{
				return sMediaPlayer.getAudioSessionId();
			}
			else
			{
				return 0;
			}
		}
	}
}
