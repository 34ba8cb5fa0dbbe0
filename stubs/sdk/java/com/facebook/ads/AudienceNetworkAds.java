// Stand-in for the Audience Network SDK (an ad service): initialisation, which completes on the
// main thread and then calls the listener. The state belongs to the app, that is to its
// application context.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class AudienceNetworkAds {
    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public static class InitResult {
        private final boolean mSuccess;

        InitResult(boolean success) {
            mSuccess = success;
        }

        public boolean isSuccess() {
            return mSuccess;
        }
    }

    public static class InitSettingsBuilder {
        private final Context mContext;
        private InitListener mListener;

        InitSettingsBuilder(Context context) {
            mContext = context.getApplicationContext();
        }

        public InitSettingsBuilder withInitListener(InitListener listener) {
            mListener = listener;
            return this;
        }

        public void initialize() {
            final InitListener listener = mListener;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    sInitialized.add(mContext);
                    if (listener != null) {
                        // This stub always reports success, without contacting any server; the
                        // real SDK's InitResult can report failure, and it also has a getMessage
                        // the stub leaves out.
                        listener.onInitialized(new InitResult(true));
                    }
                }
            });
        }
    }

    private static final Set<Context> sInitialized = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<Context, Boolean>()));

    public static boolean isInitialized(Context context) {
        return sInitialized.contains(context.getApplicationContext());
    }

    public static void initialize(Context context) {
        buildInitSettings(context).initialize();
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder(context);
    }
}
