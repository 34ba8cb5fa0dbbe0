package com.king.notification;

/**
 * The keys of a notification message. toString() gives the key as it stands in the message.
 */
public enum NotificationSchedulerKeys {
    KEY_TITLE("title"),
    KEY_MESSAGE("message"),
    KEY_ID("id"),
    KEY_TIMESTAMP("timestamp"),
    KEY_TT("tt"),
    KEY_PAYLOAD("payload"),
    KEY_IMAGE("image"),
    KEY_MESSAGE2("message2"),
    KEY_LINK("link"),
    KEY_MESSAGE_ID2("message_id"),
    KEY_VISUAL_NOTIFICATION("visual_notification");

    private final String mKey;

    NotificationSchedulerKeys(String key) {
        mKey = key;
    }

    @Override
    public String toString() {
        return mKey;
    }
}
