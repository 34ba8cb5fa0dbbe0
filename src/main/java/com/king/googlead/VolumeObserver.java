package com.king.googlead;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Watches the volume of one audio stream between start and stop: the system settings change with
 * every volume change, and each new volume of the stream is reported to the listener.
 */
class VolumeObserver extends ContentObserver {
    interface OnAudioStreamVolumeChangedListener {
        void onAudioStreamVolumeChanged(int streamType, int streamVolume);
    }

    private final Context mContext;
    private final AudioManager mAudioManager;
    private int mStreamType;
    private int mStreamVolume;
    private OnAudioStreamVolumeChangedListener mListener;

    VolumeObserver(Context context) {
        super(new Handler(Looper.getMainLooper()));
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    void start(int streamType, OnAudioStreamVolumeChangedListener listener) {
        stop();
        mStreamType = streamType;
        mStreamVolume = mAudioManager.getStreamVolume(streamType);
        mListener = listener;
        mContext.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, this);
    }

    void stop() {
        if (mListener != null) {
            mContext.getContentResolver().unregisterContentObserver(this);
            mListener = null;
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        int streamVolume = mAudioManager.getStreamVolume(mStreamType);
        if (mListener != null && streamVolume != mStreamVolume) {
            mStreamVolume = streamVolume;
            mListener.onAudioStreamVolumeChanged(mStreamType, streamVolume);
        }
    }
}
