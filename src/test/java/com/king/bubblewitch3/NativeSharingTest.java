/*
 * Checks how NativeSharing builds share intents. Each share starts a chooser that wraps an
 * ACTION_SEND intent, which the sent helper unwraps. A text share carries its subject and text as
 * plain text. An image share of a file in the cache directory carries a FileProvider content URI
 * with read permission. A file outside the provider's roots falls back to a plain text send with
 * no stream.
 */
package com.king.bubblewitch3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.king.core.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class NativeSharingTest {

    /**
     * Takes the next activity start recorded by the shadow, checks that it is a chooser with the
     * given title, and returns the send intent it wraps.
     */
    private static Intent sent(Activity activity, String title) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private static File write(File file, byte[] bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    @Test
    public void shareTextStartsAChooserForAPlainTextSend() {
        Engine.clear();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        NativeSharing.shareText("High score", "I scored 1200", "Share with", activity);

        Intent send = sent(activity, "Share with");
        assertEquals("text/plain", send.getType());
        assertEquals("High score", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I scored 1200", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareImageSendsAReadableContentUriFromTheFileProviderAndPlainTextForOtherFiles() throws Exception {
        Engine.clear();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bytes are only compared after being read back through the content resolver, so they
        // serve purely as a round-trip check.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13};
        File image = write(new File(activity.getCacheDir(), "shot.png"), png);

        // The chooser title is null here; the chooser is expected to carry an empty title, as
        // sent(activity, "") checks.
        NativeSharing.shareImage("Look", "My level", null, image.getPath(), activity);

        Intent send = sent(activity, "");
        assertEquals("image/*", send.getType());
        assertEquals("My level", send.getStringExtra(Intent.EXTRA_TEXT));
        // Masking with the flag checks that read permission is granted, whatever other flags the
        // intent also has.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("org.example.game.fileprovider", uri.getAuthority());
        // Opening the URI through the content resolver proves that the provider maps it back to
        // the cache file's bytes.
        InputStream in = activity.getContentResolver().openInputStream(uri);
        byte[] read = new byte[png.length];
        assertEquals(png.length, in.read(read)); // left open: closing needs java.io opened to Robolectric
        assertArrayEquals(png, read);

        // FileProvider keeps its roots per authority for the process, so this stays in one test.
        File outside = write(File.createTempFile("outside", ".png"), new byte[] {1, 2, 3});

        NativeSharing.shareImage("Look", "My level", "Share with", outside.getPath(), activity);
        outside.delete();

        send = sent(activity, "Share with");
        assertEquals("text/plain", send.getType());
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // With no stream attached, no read grant is set either.
        assertEquals(0, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
