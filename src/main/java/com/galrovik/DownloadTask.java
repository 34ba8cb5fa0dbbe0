package com.galrovik;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * DownloadTask class.
 * This class implements asynchronous downloading of creatives.
 * The task also provides methods for accessing downloaded data.
 */
public class DownloadTask extends AsyncTask<String, Integer, String>  {
	/** 
	 * OnDownloadCompleted provides callbacks for notifying about download result
	 * asynchronously.
	 * 
	 */
	public static interface OnDownloadCompleted {
		/** Called when downloading has finished.
		 * 
		 * @param task the download task
		 * @param result downloaded data
		 */
		public void onDownloadCompleted(DownloadTask task, byte[] result);
		/** Called when downloading has failed.
		 * 
		 * @param task the download task
		 * @param errorMessage informatio about failure
		 */
		public void onDownloadFailed(DownloadTask task, String errorMessage);
	}; 
	
	/**
	 * Constructor.
	 * Called in UI thread. 
	 * Main UI thread must provide regular CPU time for the task.
	 * 
	 * @param context context for the task.
	 * @param listener listener for handling downloading events.
	 * @param maxSize maximum download size.
	 */
	public DownloadTask(Context context, OnDownloadCompleted listener, int maxSize) {
		mContext = context;
		mMaxSize = (maxSize <= 0)? 0 : maxSize;
		mListener = listener;
	}
	
	/**
	 * This method provides downloaded data for download task. 
	 * 
	 * @return array of bytes or null.
	 */
	public byte[] getResult() {
		return mResult;
	}
	
	/**
	 * This method indicates if download was stopped at maximum size limit. 
	 * 
	 * @return true if download was made partially 
	 */
	public boolean dataWasCapped() {
		return mDataWasCapped; 
	}
	
	@Override
	protected void onPreExecute() {
        super.onPreExecute();
        // take CPU lock to prevent CPU from going off if the user 
        // presses the power button during download
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
             getClass().getName());
        mWakeLock.acquire();
	}
	
	@Override
    protected void onPostExecute(String result) {
        mWakeLock.release();
        if (result != null)
        	GalrovikSDK.showDebugToast("Download error: " + result);
    }

	@Override
    protected void onCancelled(String result) {
        // a cancelled task gets this instead of onPostExecute
        mWakeLock.release();
    }
	
	@Override
	protected String doInBackground(String... params) {
		String errorString = null;
	    ByteArrayOutputStream byteOutput = null;
	    HttpURLConnection conn=null;
	    InputStream input=null;
	    try {
	        try {
                if (params[0].startsWith("file://")) {
                    // Local file
                    String name = params[0].substring(7);
                    File f=new File(name);
                    int fileLength = (int)f.length();
                    input = new FileInputStream(f);
                } else {
                    // Remote file
                    URL url = new URL(params[0]);
                    conn=(HttpURLConnection) url.openConnection();
                }
	        } catch (Exception e) {
	            // Fall back to treating the parameter as a plain file path;
	            // report the original error if that fails too
	            try {
	                File f = new File(params[0]);
	                int fileLength = (int)f.length();
	                input = new FileInputStream(f);
	            } catch (Exception fileError) {
	                throw e;
	            }
	        }
	        if (conn != null) {
	    	    conn.connect();
	            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
		   	    	return "Server returned HTTP " + conn.getResponseCode()
		   	    			+ " " + conn.getResponseMessage();
	            int fileLength =  conn.getContentLength();
	            input = conn.getInputStream();
	        }
	        byteOutput = new ByteArrayOutputStream();
	        byte data[] = new byte[4096];
	        int count;
	        boolean finish = false;
	    	int limit = mMaxSize;
	        while ((count = input.read(data)) != -1) {
	            // stop reading when the task is cancelled
	            if (isCancelled()) {
	                input.close();
	                return null;
	            }
	            if (mMaxSize != 0 && limit < count) {
	            	finish = true;
	            	count = limit;
	            	mDataWasCapped = true;
	            }
	            limit -= count;
	            if (count > 0) byteOutput.write(data, 0, count);
	            
	            if (finish) break;
	        }
        } catch (Exception e) {
            errorString = e.toString();
        	mListener.onDownloadFailed(this, errorString);
        } finally {
	        try {
		        if (byteOutput != null) {
		        	// a failed or cancelled download keeps no partial data
		        	if (errorString == null && !isCancelled())
		        		mResult = byteOutput.toByteArray();
		        	byteOutput.close();
		        }
	            if (input != null)
	                input.close();
	            if (mResult != null)
	            	mListener.onDownloadCompleted(this, mResult);
	            else if (errorString == null && !isCancelled())
	            	mListener.onDownloadFailed(this, "No data received");
	        } catch (IOException e) {
	        	if (errorString == null)
	        		mListener.onDownloadFailed(this, "Internal exception");
	        }

	        if (conn != null)
	            conn.disconnect();
        }
	    return errorString;
	}
	
	private int mMaxSize = 0;
	private byte[] mResult;
	private Context mContext;
	private PowerManager.WakeLock mWakeLock;
	private boolean mDataWasCapped = false;
	private OnDownloadCompleted mListener = null;
}
