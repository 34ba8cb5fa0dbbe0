/*
 * Shows video from a given MediaPlayer on its surface, pausing playback when the surface is
 * destroyed and restarting it when a new surface is created. The mMediaPaused flag records that
 * this view paused the player, and mSurfaceExist keeps resume from starting playback without a
 * surface. Surface creation and size changes both ask GalrovikSDK to update the ad layout.
 */
package com.galrovik;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class VideoView extends SurfaceView implements SurfaceHolder.Callback { 
    private static final String TAG = "GalrovikSDK";

    public VideoView(Context context, MediaPlayer mediaPlayer) {
        super(context);
        mMediaPlayer = mediaPlayer;
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType  (SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setBackgroundColor(Color.BLACK);
        setWillNotDraw(true);
    }
    
    public void onMovieFinished() {
        setWillNotDraw(true);
    	setBackgroundColor(Color.BLACK);
    	setVisibility(GONE);
    }
    
    public void onMovieStarted() {
        setWillNotDraw(false);
        setBackgroundColor(Color.TRANSPARENT);
        setVisibility(VISIBLE);
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (GalrovikSDK.sLogging)
	        Log.d(TAG, "surfaceChanged called");
        GalrovikSDK.updateAdLayout(true);
    }
    
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
        if (GalrovikSDK.sLogging)
	        Log.d(TAG, "surfaceDestroyed called");
		
		if (!mMediaPaused)
			suspend();
		
		mSurfaceExist = false;
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
        if (GalrovikSDK.sLogging)
    	    Log.d(TAG, "surfaceCreated called");

        // Set before the resume call below, because resume returns early while no surface exists.
        mSurfaceExist = true;
        
        if (mMediaPaused)
        	resume();
        mMediaPlayer.setDisplay(mHolder);
        GalrovikSDK.updateAdLayout(true);
	}
	
	/**
	 * An IllegalStateException from pause is swallowed and leaves mMediaPaused unchanged.
	 */
	public void suspend() {
		try {
    		if (!mMediaPaused) {
    			mMediaPlayer.pause();
    			mMediaPaused = true;
    		}
		} catch (IllegalStateException ise) {
		}		
	}
	
	public void resume() {
		try {
    		if (!mSurfaceExist) return;
    		if (mMediaPaused) {
    			// Cleared before start, so if start throws, the view counts as playing.
    			mMediaPaused = false;
    			mMediaPlayer.start();
    		}
		} catch (IllegalStateException ise) {
		}
	}
	
	private MediaPlayer mMediaPlayer;
	private SurfaceHolder mHolder; 
	private boolean mMediaPaused;
	private boolean mSurfaceExist;
}
