package engine;

import com.galrovik.GalrovikSDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for the natives of GalrovikSDK that the Java code calls. */
@Implements(GalrovikSDK.class)
public class ShadowGalrovikSDK {
    @Implementation
    protected static void on_screen_changed(int width, int height) {
        Engine.record("on_screen_changed", width, height);
    }

    @Implementation
    protected static void on_tap_ad() {
        Engine.record("on_tap_ad");
    }

    @Implementation
    protected static void on_tap_link() {
        Engine.record("on_tap_link");
    }

    @Implementation
    protected static void on_exit_or_skip() {
        Engine.record("on_exit_or_skip");
    }

    @Implementation
    protected static boolean post_ad_event(int handle, int value) {
        Engine.record("post_ad_event", handle, value);
        return true;
    }

    @Implementation
    protected static boolean post_image_event(int handle, int value) {
        Engine.record("post_image_event", handle, value);
        return true;
    }

    @Implementation
    protected static boolean post_video_event(int handle, int value, int position) {
        Engine.record("post_video_event", handle, value, position);
        return true;
    }

    @Implementation
    protected static boolean on_download_complete(int handle, byte[] data_bytes) {
        Engine.record("on_download_complete", handle, data_bytes);
        return true;
    }

    @Implementation
    protected static boolean on_download_failed(int handle, String text) {
        Engine.record("on_download_failed", handle, text);
        return true;
    }
}
