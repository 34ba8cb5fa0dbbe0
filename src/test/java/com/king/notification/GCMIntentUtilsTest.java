/*
 * Checks GCMIntentUtils, which turns a received push message into a posted notification and a call
 * into the game. PushService serves as the context, and setForeground fakes whether this app's
 * process is in front. Messages built by message() share text, tag and payload and differ by id,
 * title and visual flag. assertReachedTheGame checks that the game is told only after the main
 * looper runs, once per message and in order. Further tests cover notification ids counted in
 * preferences and the copying of typed values between bundles.
 */
package com.king.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.king.core.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentUtilsTest {
    /** The app's push-message service, which hands each received message to SendMessage. */
    public static class PushService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    private Service service;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        Engine.clear();
        service = Robolectric.buildService(PushService.class).create().get();
        notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo();
        app.processName = service.getPackageName();
        // IMPORTANCE_CACHED stands for the background case; only foreground importance suppresses
        // the notification.
        app.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager am = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
        // Replaces the process list so the utility sees only this app's process.
        shadowOf(am).setProcesses(Collections.singletonList(app));
    }

    private static Bundle message(int id, String title, String visual) {
        Bundle payload = new Bundle();
        payload.putInt("id", id);
        if (title != null) payload.putString("title", title);
        if (visual != null) payload.putString("visual_notification", visual);
        payload.putString("message", "Lives are full");
        payload.putString("tt", "lives");
        payload.putString("payload", "{\"level\":12}");
        // A distinct message_id per id lets the order of the game calls be checked.
        payload.putString("message_id", "m-" + id);
        return payload;
    }

    private static void assertReachedTheGame(String... messageIds) {
        // The list is still empty before idling: delivery to the game is posted to the main
        // thread, not made inside SendMessage.
        assertTrue(Engine.calls("onNotification").isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        List<Engine.Call> calls = Engine.calls("onNotification");
        assertEquals(messageIds.length, calls.size());
        for (int i = 0; i < messageIds.length; i++) {
            assertArrayEquals(new Object[] {"Lives are full", "lives", "{\"level\":12}", messageIds[i], 0}, calls.get(i).args);
        }
    }

    @Test
    public void inTheBackgroundAMessageIsPostedAndReachesTheGame() {
        setForeground(false);
        // Message 7 has a title; message 8 has none and sets visual_notification to TRUE.
        GCMIntentUtils.SendMessage(message(7, "Come back", null), service);
        GCMIntentUtils.SendMessage(message(8, null, "TRUE"), service);

        // The notification is posted under the message's own id.
        Notification first = shadowOf(notifications).getNotification(7);
        assertEquals("Come back", shadowOf(first).getContentTitle());
        assertEquals("Lives are full", shadowOf(first).getContentText());
        // With no title, the notification falls back to Game.
        assertEquals("Game", shadowOf(shadowOf(notifications).getNotification(8)).getContentTitle());
        // The notification's channel must exist.
        assertTrue(notifications.getNotificationChannel(first.getChannelId()) != null);
        // Tapping the notification opens MainActivity, passing the message id and payload as
        // extras.
        Intent opens = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("m-7", opens.getStringExtra("message_id"));
        assertEquals("{\"level\":12}", opens.getStringExtra("payload"));
        assertReachedTheGame("m-7", "m-8");
    }

    @Test
    public void inTheForegroundOrWhenNotVisualNothingIsPostedButTheMessageReachesTheGame() {
        setForeground(true);
        GCMIntentUtils.SendMessage(message(7, "Come back", null), service);
        setForeground(false);
        // In the background, false and yes post nothing, while a missing flag and TRUE post
        // (previous test). In the foreground, even a titled message posts nothing.
        GCMIntentUtils.SendMessage(message(8, "Come back", "false"), service);
        GCMIntentUtils.SendMessage(message(9, "Come back", "yes"), service);

        assertEquals(0, shadowOf(notifications).size());
        assertReachedTheGame("m-7", "m-8", "m-9");
    }

    @Test
    public void notificationIdsCountUpAndWrapBeforeTheLargestInt() {
        // The counter lives in default shared preferences; with nothing stored, the first id is
        // 10001.
        assertEquals(10001, GCMIntentUtils.getNextNotifId(service));
        assertEquals(10002, GCMIntentUtils.getNextNotifId(service));
        PreferenceManager.getDefaultSharedPreferences(service).edit()
                .putInt("PREFERENCE_LAST_NOTIF_ID", Integer.MAX_VALUE - 2).apply();
        assertEquals(Integer.MAX_VALUE - 1, GCMIntentUtils.getNextNotifId(service));
        assertEquals(10000, GCMIntentUtils.getNextNotifId(service));
        assertEquals(10001, GCMIntentUtils.getNextNotifId(service));
    }

    @Test
    public void bundleCopyTakesStringsIntsAndLongsAndDropsTheRest() {
        Bundle from = new Bundle();
        from.putString("s", "text");
        from.putInt("i", 3);
        from.putLong("l", 4L);
        from.putBoolean("b", true);
        from.putDouble("d", 1.5);
        Bundle to = new Bundle();
        // The existing s must be overwritten, and the boolean and double entries are dropped,
        // leaving three keys.
        to.putString("s", "old");

        GCMIntentUtils.copyBundleContent(from, to);

        assertEquals(3, to.size());
        assertEquals("text", to.getString("s"));
        assertEquals(3, to.getInt("i"));
        assertEquals(4L, to.getLong("l"));
    }
}
