/*
 * Turns a push message Bundle into an optional system notification plus a cached record, and
 * offers two helpers for bundles and notification ids. SendMessage reads each field with fallbacks
 * (app label for a missing title, "-1" for a missing message id, 0 for a missing id, -1 for a
 * missing timestamp), then shows a notification only when the message is visual and the app is not
 * in the foreground. Whatever the visibility, it always adds a PROCESS entry to NotificationCache.
 * getNextNotifId keeps a running counter in the default shared preferences.
 */
package com.king.notification;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.king.logging.Logging;

import java.util.List;

/**
 * Utility class for handling GCM messages.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class GCMIntentUtils {

    private final static String TAG = "GCMIntentUtils";
    /**
     * Preference key under which the last issued notification id is stored.
     */
    private static final String PREFERENCE_LAST_NOTIF_ID = "PREFERENCE_LAST_NOTIF_ID";
    private static final int FIRST_PUSH_NOTIFICATION_ID = 10000;

    private GCMIntentUtils() {

    }

    /**
     * The payload must be non-null, since its toString is logged first.
     */
    public static void SendMessage(final Bundle payload, final Service service) {

        Logging.logInfo(TAG, String.format("MESSAGE INTENT %s", payload.toString()));
        final Context context = service.getApplicationContext();
        String title = payload.getString(NotificationSchedulerKeys.KEY_TITLE.toString());
        if (title == null) {
            title = getAppLabel(context);
        }

        final String body = payload.getString(NotificationSchedulerKeys.KEY_MESSAGE.toString());
        final int requestId = payload.getInt(NotificationSchedulerKeys.KEY_ID.toString(), 0);
        final long time = payload.getLong(NotificationSchedulerKeys.KEY_TIMESTAMP.toString(), -1);
        final String tt = payload.getString(NotificationSchedulerKeys.KEY_TT.toString());
        final String userData = payload.getString(NotificationSchedulerKeys.KEY_PAYLOAD.toString());
        final String img = payload.getString(NotificationSchedulerKeys.KEY_IMAGE.toString());
        final String body2 = payload.getString(NotificationSchedulerKeys.KEY_MESSAGE2.toString());
        final String link = payload.getString(NotificationSchedulerKeys.KEY_LINK.toString());
        // A missing message id becomes "-1", and that value is passed to both the notification and
        // the cache entry.
        final String messageId = (payload.getString(NotificationSchedulerKeys.KEY_MESSAGE_ID2.toString()) != null)
                ? payload.getString(NotificationSchedulerKeys.KEY_MESSAGE_ID2.toString()) : "-1";

        //Visual Notification will be sent if a) the flag Visual is set to True or
        // b) the flag is not sent
        final String visualNotification = payload.getString(NotificationSchedulerKeys.KEY_VISUAL_NOTIFICATION.toString());
        // Boolean.parseBoolean ignores case, so "TRUE" gives true while "yes" or "1" give false;
        // an absent flag means visual.
        final boolean visual = (visualNotification != null) ? Boolean.parseBoolean(visualNotification) : true;


        String appMainActivity = getActivityClassName(context);

        Logging.logInfo(TAG, String.format("GOT %s/%s TYPE %s PAYLOAD %s TIME %d IMAGE %s", title, body, tt, userData, time, img));

        // Showing a notification needs both conditions; when the app is in the foreground, only
        // the cache entry below records the message.
        if (visual && !applicationInForeground(service)) {

            Logging.logInfo(TAG, "Launching system notification.");
            Notifier.showNotification(context, requestId, appMainActivity, title, body, tt, messageId, "", false, img, body2, link, userData);

        }

        // Runs for every message, visual or not, so the app can process it from the cache.
        NotificationCache.add(new NotificationCache.OnNotificationRunnable(body, tt, userData, messageId, NotificationCache.NotificationType.PROCESS));
    }


    private static String getAppLabel(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        return packageManager.getApplicationLabel(applicationInfo).toString();
    }

    private static String getActivityClassName(Context context) {
        // Gives the class name of the package's launch activity, which Notifier uses as the target
        // of the notification.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName();
    }

    private static boolean applicationInForeground(Service service) {
        ActivityManager activityManager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // Counts as foreground only if the first listed process has this package's name (case
        // ignored) and IMPORTANCE_FOREGROUND; an empty list gives false.
        boolean inForeground = !processes.isEmpty() && processes.get(0).processName.equalsIgnoreCase(service.getPackageName()) && processes.get(0).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;

        Logging.logDebug(TAG, "applicationInForeground: " + inForeground);

        return inForeground;
    }

    /**
     * Only String, Integer and Long values are copied, so values of other types, such as Boolean,
     * are skipped; keys already in the target are overwritten.
     */
    public static void copyBundleContent(BaseBundle from, BaseBundle to) {
        for (String key : from.keySet()) {
            Object valueToCopy = from.get(key);
            if (valueToCopy instanceof String) {
                to.putString(key, (String) valueToCopy);
            } else if (valueToCopy instanceof Integer) {
                to.putInt(key, (Integer) valueToCopy);
            } else if (valueToCopy instanceof Long) {
                to.putLong(key, (Long) valueToCopy);
            }
        }
    }

    public static int getNextNotifId(final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing stored yet, the first id is 10000 + 1 = 10001, and each later call adds 1
        // to the stored value.
        int id = prefs.getInt(PREFERENCE_LAST_NOTIF_ID, FIRST_PUSH_NOTIFICATION_ID) + 1;

        // If the stored value was Integer.MAX_VALUE - 1, the id wraps to 10000, which is stored
        // and returned, and the next call gives 10001 again.
        if (id == Integer.MAX_VALUE) {
            id = FIRST_PUSH_NOTIFICATION_ID;
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a call that follows straight away already sees the new id.
        prefs.edit().putInt(PREFERENCE_LAST_NOTIF_ID, id).apply();

        return id;
    }
}
