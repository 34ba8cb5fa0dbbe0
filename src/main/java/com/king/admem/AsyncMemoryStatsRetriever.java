/*
 * Gathers device memory figures on a worker thread and hands them to native code through
 * onResponse, tagged with the return address given at construction. request either answers at once
 * with zeros, on SDK levels below 16 or if starting the thread throws, or starts a QueryRunner
 * that reads system, process and heap memory and answers once.
 */
package com.king.admem;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

import com.king.core.activityhelper.ActivityHelper;

public class AsyncMemoryStatsRetriever {

    private Activity mActivity;

    /**
     * Passed back unchanged with every onResponse so the native side can match the answer to its
     * request.
     */
    private final long mReturnAddress;

    public AsyncMemoryStatsRetriever(long returnAddress) {
        mReturnAddress = returnAddress;
        mActivity = ActivityHelper.getInstance().getActivity();
    }

    public void request() {
        // Memory stats are only queried from SDK 16 on,
        // so return zeros if earlier version
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            onResponse(mReturnAddress, 0L, 0L, 0L, 0L);
            return;
        }

        try {
            QueryRunner runner = new QueryRunner();
            new Thread(runner).start();
        } catch (Exception E) { // Just in case
            onResponse(mReturnAddress, 0L, 0L, 0L, 0L);
        }
    }

    public native void onResponse(long returnAddress,
                                   long totalMem, long availMem, long totalPss, long maxMem);

    class QueryRunner implements Runnable {

        /**
         * Runs on the thread started by request, so onResponse is called off the requesting
         * thread; any exception still produces one all-zero response.
         */
        public void run() {
            try {
                ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(memoryInfo);

                Debug.MemoryInfo debugMemInfo = new Debug.MemoryInfo();
                Debug.getMemoryInfo(debugMemInfo);

                long maxMem = Runtime.getRuntime().maxMemory();
                // Byte counts are divided by 1024 to give KiB, e.g. a totalMem of 3,221,225,472
                // bytes becomes 3,145,728; getTotalPss already reports KiB so it is passed as is.
                onResponse(mReturnAddress, memoryInfo.totalMem / 1024, memoryInfo.availMem / 1024, debugMemInfo.getTotalPss(), maxMem / 1024);
            }
            catch (Exception E) {
                onResponse(mReturnAddress, 0L, 0L, 0L, 0L);
            }
        }
    }
}
