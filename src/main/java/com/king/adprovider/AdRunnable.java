package com.king.adprovider;

import android.os.Handler;
import android.os.Looper;

import com.king.logging.Logging;

/**
 * Ad work that must run on the main thread. What wrappedCode throws is caught and logged, so it
 * never reaches the looper.
 */
public abstract class AdRunnable implements Runnable {
    public abstract void wrappedCode();

    @Override
    public void run() {
        try {
            wrappedCode();
        } catch (Throwable ex) {
            Logging.logException("ad code failed on the main thread", ex);
        }
    }

    public void postOnMainThread() {
        new Handler(Looper.getMainLooper()).post(this);
    }
}
