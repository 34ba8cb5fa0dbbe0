/*
 * Opens the Android share sheet for text or an image file. shareText and shareImage only pick a
 * MIME type and delegate to shareContent. shareContent builds an ACTION_SEND intent, tries to
 * attach the file through a FileProvider URI, and declares the requested MIME type only if that
 * attach succeeded.
 */
package com.king.bubblewitch3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class NativeSharing
{
    public static void shareText(String subject, String text, String title, Context context) {
        shareContent(subject, text, title, "text/plain", null, context);
    }

    public static void shareImage(String subject, String text, String title, String imageFilename, Context context) {
        shareContent(subject, text, title, "image/*", imageFilename, context);
    }

    public static void shareContent(String subject, String text, String title, String mimeType, String filename, Context context) {
        // The context must be an Activity, or this cast throws ClassCastException before anything
        // is shared.
        Activity activity = (Activity) context;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (subject != null) shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (text != null) shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        boolean fileAttached = false;

        if (filename != null) {
            String applicationId = context.getPackageName();
            try {
                File sharedFile = new File(filename);
                // The authority is the package name plus ".fileprovider", so package "a.b" looks
                // up "a.b.fileprovider"; a file outside that provider's configured paths throws
                // here.
                Uri fileUri = FileProvider.getUriForFile(context, applicationId + ".fileprovider", sharedFile);
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                fileAttached = true;
            }
            catch (Exception e) {
                // A failed attach is only printed; fileAttached stays false and the share falls
                // back to plain text.
                e.printStackTrace();
            }
        }

        if (title == null) title = "";

        if (fileAttached) {
            shareIntent.setType(mimeType);
        }
        else {
            shareIntent.setType("text/plain");
        }

        // On KitKat and older the intent is started directly with no chooser, so title is not used
        // there.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            activity.startActivity(shareIntent);
        }
        else {
            activity.startActivity(Intent.createChooser(shareIntent, title));
        }
    }
    
}
