package com.king.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Posts system notifications that open the app's main activity with the message's fields.
 */
public class Notifier {

    private static final String DEFAULT_CHANNEL_ID = "default";

    private Notifier() {

    }

    /**
     * An empty channel id posts on the app's default channel.
     */
    public static void showNotification(Context context, int id, String activityClassName, String title, String message,
                                        String tt, String messageId, String channelId, boolean ongoing, String image,
                                        String message2, String link, String payload) {

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(context, activityClassName));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(NotificationSchedulerKeys.KEY_ID.toString(), id);
        intent.putExtra(NotificationSchedulerKeys.KEY_TITLE.toString(), title);
        intent.putExtra(NotificationSchedulerKeys.KEY_MESSAGE.toString(), message);
        intent.putExtra(NotificationSchedulerKeys.KEY_TT.toString(), tt);
        intent.putExtra(NotificationSchedulerKeys.KEY_MESSAGE_ID2.toString(), messageId);
        intent.putExtra(NotificationSchedulerKeys.KEY_IMAGE.toString(), image);
        intent.putExtra(NotificationSchedulerKeys.KEY_MESSAGE2.toString(), message2);
        intent.putExtra(NotificationSchedulerKeys.KEY_LINK.toString(), link);
        intent.putExtra(NotificationSchedulerKeys.KEY_PAYLOAD.toString(), payload);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String channel = channelId.isEmpty() ? DEFAULT_CHANNEL_ID : channelId;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence appLabel = context.getApplicationInfo().loadLabel(context.getPackageManager());
            notificationManager.createNotificationChannel(new NotificationChannel(channel, appLabel, NotificationManager.IMPORTANCE_DEFAULT));
        }

        // The app has no icon of its own, so the platform's default app icon stands for it.
        int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.sym_def_app_icon;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setOngoing(ongoing)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        notificationManager.notify(id, builder.build());
    }
}
