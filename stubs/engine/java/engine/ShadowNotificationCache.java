package engine;

import com.king.notification.NotificationCache;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for the natives of NotificationCache. */
@Implements(NotificationCache.class)
public class ShadowNotificationCache {
    @Implementation
    protected static void onNotification(String message, String type, String payload, String messageId, int notificationType) {
        Engine.record("onNotification", message, type, payload, messageId, notificationType);
    }
}
