package com.galrovik;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * ImageView for ad creative. 
 */
public class MediaBackgroundView extends ImageView {
	public  int mPlacement = GalrovikSDK.GALROVIK_PLACEMENT_CENTER;
	public  int mScaling = GalrovikSDK.GALROVIK_SCALING_FULL;
	public  int mHandle = 0;
	public  int mX = 0;
	public  int mY = 0;
	public  int mW = 0;
	public  int mH = 0;  
	
    /**
     * Creates new instance.
     * 
     * @param context the context
     */
    public MediaBackgroundView(Context context) {
        super(context);
        
        // Don't strech bounds, to let image adjust itself to these
        setAdjustViewBounds(false);
        setWillNotDraw(false);
        setScaleType(ScaleType.FIT_XY);
        
        updateImage(null, mPlacement, mScaling, 0, 0, 0, 0, 0);
    }
       
    /**
     * This function updates background with new set of parameters. 
     * 
     * @param bitmap for image or null
     * @param placement see {@link GalrovikCampaign GalrovikCampaign}
     * @param scaling see {@link GalrovikCampaign GalrovikCampaign}
     * @param handle for campaign/creative
     * @param x cover area x position
     * @param y cover area y position
     * @param w cover area width
     * @param h cover area height  
     */
    public void updateImage(Bitmap bitmap, int placement, int scaling, int handle, 
        int x, int y, int w, int h) {
    	
    	// TODO add reference counting for resources
    	if (bitmap == null) {
    		setImageDrawable(null);
    		mHandle = 0;
    	} else {
       		setImageBitmap(bitmap);
       		mHandle = handle;
    	}
    	
    	mPlacement = placement;
    	mScaling = scaling;
    	mX = x;
    	mY = y;
    	mW = w;
    	mH = h;   	
    }
    
    public int getImageWidth() {
    	if (getDrawable() == null)
    		return 0;
    	
    	return getDrawable().getIntrinsicWidth();
    }

    public int getImageHeight() {
    	if (getDrawable() == null)
    		return 0;
   	
    	return getDrawable().getIntrinsicHeight();
    }


    public void updateImageFromResource(int resouce, int placement, int scaling, int handle, 
            int x, int y, int w, int h) {
		
		// TODO add reference counting for resources
       	setImageResource(resouce);
		
    	mPlacement = placement;
    	mScaling = scaling;
		mHandle = handle;
    	mX = x;
    	mY = y;
    	mW = w;
    	mH = h;   	
    }
    
    private static String TAG = "GalrovikSDK";
}
