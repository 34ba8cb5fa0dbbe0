package com.king.googlead;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;
import android.widget.VideoView;

/**
 * The video view that plays the ad.
 */
class MyVideoView extends VideoView {
    MyVideoView(Context context) {
        super(context);
    }

    /**
     * Has the ad's sound played on the music stream, the game's own, so that the music volume and
     * the volume keys govern it.
     */
    void playMusic() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build());
        }
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
    }
}
