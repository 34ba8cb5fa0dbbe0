package com.king.notification;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands notification messages on to the game's native side, one call each, on the main thread
 * and in the order they arrived.
 */
public class NotificationCache {

    public enum NotificationType {
        PROCESS
    }

    public static class OnNotificationRunnable implements Runnable {
        private final String mMessage;
        private final String mType;
        private final String mPayload;
        private final String mMessageId;
        private final NotificationType mNotificationType;

        public OnNotificationRunnable(String message, String type, String payload, String messageId, NotificationType notificationType) {
            mMessage = message;
            mType = type;
            mPayload = payload;
            mMessageId = messageId;
            mNotificationType = notificationType;
        }

        @Override
        public void run() {
            onNotification(mMessage, mType, mPayload, mMessageId, mNotificationType.ordinal());
        }
    }

    private NotificationCache() {

    }

    /**
     * The main thread's queue keeps the messages in arrival order until they are handed on.
     */
    public static void add(OnNotificationRunnable notification) {
        new Handler(Looper.getMainLooper()).post(notification);
    }

    private static native void onNotification(String message, String type, String payload, String messageId, int notificationType);
}
