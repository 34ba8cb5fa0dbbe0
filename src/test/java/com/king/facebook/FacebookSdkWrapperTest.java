/*
 * Drives the SDK wrapper through the activity-result flow a person would see. A call that needs
 * the person starts a screen for result, and answer delivers a result code and optional extras to
 * that screen. events then polls the wrapper's queue, idling the main looper, until the expected
 * number of event data arrives. start runs before each test and gives it a fresh activity, a
 * wrapper set to app id 1234 and an emptied queue. logIn and token build the current-token states
 * that the open, permission, dialog and app-link tests start from.
 */
package com.king.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.king.core.MainActivity;
import com.king.facebook.eventdata.AppLinkEventData;
import com.king.facebook.eventdata.DataAccessRefreshedData;
import com.king.facebook.eventdata.DialogEventData;
import com.king.facebook.eventdata.LoginEventData;
import com.king.facebook.eventdata.OpenSessionEventData;
import com.king.facebook.eventdata.PermissionEventData;
import com.king.facebook.eventdata.TokenChangeEventData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class FacebookSdkWrapperTest {
    /**
     * The read permission that every login and open call here asks for.
     */
    private static final String[] PROFILE = {"public_profile"};
    /**
     * One day in milliseconds, used to build dates one day in the past.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * JUnit builds a new test instance for each test, so each test has its own wrapper.
     */
    private final FacebookSdkWrapper wrapper = new FacebookSdkWrapper();
    private Activity activity;

    @Before
    public void start() {
        Engine.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FacebookSdkWrapper.init();
        // The same app id that the tokens from token() carry.
        wrapper.setApplicationId("1234");
        // Polls once and drops the result, so events queued during setup are not counted by the
        // tests.
        wrapper.pollEvents();
    }

    /** Answers the screen the SDK started last, as the person would, and returns its action. */
    private String answer(int resultCode, Intent data) {
        // Takes the started screen off the shadow's list, so two calls answer two different
        // screens; with none started this is null and the next line throws.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // Delivers the result to the activity under the request code that the screen was started
        // with.
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
        return screen.intent.getAction();
    }

    /** Polls as the engine does until count events came (or 5 s passed), then once more. */
    private List<Object> events(int count) throws InterruptedException {
        List<SdkEvent> events = new ArrayList<SdkEvent>();
        long end = System.currentTimeMillis() + 5000;
        // Sleeps 5 ms between polls so work off the main thread can queue its events; the loop
        // stops once count events came or 5 s passed, and one poll that brings more than count
        // still ends it.
        do {
            Thread.sleep(events.size() < count ? 5 : 50);
            // Runs callbacks posted to the main looper so their events are queued before the poll.
            shadowOf(Looper.getMainLooper()).idle();
            SdkEvent[] polled = wrapper.pollEvents();
            if (polled != null) {
                events.addAll(Arrays.asList(polled));
            }
        } while (events.size() < count && System.currentTimeMillis() < end);
        List<Object> data = new ArrayList<Object>();
        for (SdkEvent event : events) {
            data.add(event.data);
        }
        // Fails, listing the polled data, when fewer or more than count events arrived.
        assertEquals(String.valueOf(data), count, data.size());
        return data;
    }

    private String logIn(String... permissions) throws InterruptedException {
        // A non-silent open with no URL token starts the login screen; accepting it queues a token
        // change and then the login.
        wrapper.open("", false, permissions);
        answer(Activity.RESULT_OK, null);
        events(2);
        return wrapper.getAccessToken();
    }

    /**
     * expires sets when the token lapses and dataAccessExpires when its data access does; app id
     * 1234 matches the one start() sets.
     */
    private static AccessToken token(String token, Date expires, Date dataAccessExpires, String... permissions) {
        return new AccessToken(token, "1234", "7", Arrays.asList(permissions), null, null, null, expires, null, dataAccessExpires);
    }

    @Test
    public void openWithoutTokenLogsInOrReportsCancelErrorAndSilentFailure() throws Exception {
        wrapper.open("", false, PROFILE);
        // Accepting the login queues a token change first and then the login, both carrying the
        // new token.
        assertEquals(FacebookActivity.ACTION_LOGIN, answer(Activity.RESULT_OK, null));
        List<Object> events = events(2);
        LoginEventData login = (LoginEventData) events.get(1);
        assertTrue(login.success);
        assertEquals(wrapper.getAccessToken(), login.accessToken);
        assertEquals(login.accessToken, ((TokenChangeEventData) events.get(0)).newToken);

        // After logout the next open starts the login screen again.
        FacebookSdkWrapper.logout();
        wrapper.open("", false, PROFILE);
        answer(Activity.RESULT_CANCELED, null);
        login = (LoginEventData) events(1).get(0);
        assertTrue(login.canceled);
        assertFalse(login.success);

        // An OK result carrying an error extra counts as neither success nor cancel.
        wrapper.open("", false, PROFILE);
        answer(Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_ERROR, "no network"));
        login = (LoginEventData) events(1).get(0);
        assertFalse(login.success || login.canceled);
        assertEquals("no network", login.errorMessage);

        // A silent open with no token fails at once and starts no screen.
        wrapper.open("", true, PROFILE);
        OpenSessionEventData open = (OpenSessionEventData) events(1).get(0);
        assertFalse(open.success || open.expired);
        assertEquals("Silent login request with no access token", open.errorMessage);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void openWithUrlTokenChecksItWithMe() throws Exception {
        String issued = logIn(PROFILE);
        FacebookSdkWrapper.logout();

        // The fragment's access_token replaces the query's.
        wrapper.open("https://example.org/game?access_token=other&x=1#access_token=" + issued, true, PROFILE);
        // The URL token is checked and reported but not made current, so the current token stays
        // null after the logout.
        OpenSessionEventData open = (OpenSessionEventData) events(1).get(0);
        assertTrue(open.success);
        assertEquals(issued, open.accessToken);
        assertNull(wrapper.getAccessToken());

        // A token that the check rejects is reported as expired with a message, not as a plain
        // failure.
        wrapper.open("https://example.org/game?access_token=other", true, PROFILE);
        open = (OpenSessionEventData) events(1).get(0);
        assertFalse(open.success);
        assertTrue(open.expired);
        assertTrue(open.errorMessage.length() > 0);
    }

    @Test
    public void openWithCurrentTokenChecksExpiresOrReauthorises() throws Exception {
        String issued = logIn(PROFILE);
        // With a current token, a silent open succeeds with that token.
        wrapper.open("", true, PROFILE);
        OpenSessionEventData open = (OpenSessionEventData) events(1).get(0);
        assertTrue(open.success);
        assertEquals(issued, open.accessToken);

        // Worked: a token that lapsed one day ago is reported as expired, with a message ending in
        // that date's Date.toString form.
        Date past = new Date(System.currentTimeMillis() - DAY);
        AccessToken.setCurrentAccessToken(token("old", past, null));
        wrapper.open("", false, PROFILE);
        open = (OpenSessionEventData) events(1).get(0);
        assertTrue(open.expired);
        assertFalse(open.success);
        assertEquals("Session expired on " + past, open.errorMessage);

        // Only the data access has lapsed, so open asks to reauthorise instead of failing.
        AccessToken.setCurrentAccessToken(token("cached", null, past, "public_profile"));
        wrapper.open("", false, PROFILE);
        assertEquals(FacebookActivity.ACTION_REAUTHORIZE, answer(Activity.RESULT_OK, null));
        // Four events: data access expired, one not checked here, the refresh with no declined
        // permissions, and a login whose newly issued token becomes current.
        List<Object> events = events(4);
        assertEquals("com.king.facebook.eventdata.DataAccessExpiredData", events.get(0).getClass().getName());
        DataAccessRefreshedData refreshed = (DataAccessRefreshedData) events.get(2);
        assertTrue(refreshed.success);
        assertEquals("", refreshed.declinedPermissions);
        LoginEventData login = (LoginEventData) events.get(3);
        assertTrue(login.success);
        assertNotEquals("cached", login.accessToken);
        assertEquals(login.accessToken, wrapper.getAccessToken());

        // Canceling the reauthorisation reports the refresh as canceled and the open as failed and
        // expired, after one event not checked here.
        AccessToken.setCurrentAccessToken(token("cached", null, past, "public_profile"));
        wrapper.open("", false, PROFILE);
        answer(Activity.RESULT_CANCELED, null);
        events = events(3);
        refreshed = (DataAccessRefreshedData) events.get(1);
        assertTrue(refreshed.canceled);
        open = (OpenSessionEventData) events.get(2);
        assertFalse(open.success);
        assertTrue(open.expired);
    }

    @Test
    public void tokenChangesArePolledInOrderAndLogoutClearsQueueAndToken() throws Exception {
        String first = logIn(PROFILE);
        // Extending permissions while logged in starts a screen; accepting it issues a new token.
        new Permissions().extendReadPermissions(new String[] {"user_friends"});
        answer(Activity.RESULT_OK, null);
        // Two events in order: the change from the first token to the second, then the permission
        // result carrying the second.
        List<Object> events = events(2);
        TokenChangeEventData change = (TokenChangeEventData) events.get(0);
        String second = wrapper.getAccessToken();
        assertEquals(first, change.oldToken);
        assertEquals(second, change.newToken);
        assertEquals(second, ((PermissionEventData) events.get(1)).accessToken);
        // The polls above took both events, so the queue is empty.
        assertNull(wrapper.pollEvents());

        // A canceled permission request queues an event, but logout empties the queue before the
        // next poll, so the token change is the only event counted.
        new Permissions().extendReadPermissions(new String[] {"user_likes"});
        answer(Activity.RESULT_CANCELED, null);
        FacebookSdkWrapper.logout();
        assertNull(wrapper.getAccessToken());
        change = (TokenChangeEventData) events(1).get(0);
        assertEquals(second, change.oldToken);
        // No token is given as an empty string, not null.
        assertEquals("", change.newToken);

        // The rest checks plain settings: the SDK version string, a new app id reaching the SDK,
        // and the logging switch turning on automatic tracking.
        assertEquals("5.0.0-v3.3", wrapper.getSdkVersion());
        wrapper.setApplicationId("5678");
        assertEquals("5678", FacebookSdk.getApplicationId());
        FacebookSdkWrapper.kingEnableLogging();
        assertTrue(AppEventsLogger.isFacebookAutotracking());
    }

    @Test
    public void gameRequestReportsRecipientsAndIdCancelOrError() throws Exception {
        // The package's own Dialog, not Android's; openDialog starts a game-request screen.
        Dialog dialog = new Dialog();
        // With an OK result and no extras, the recipients passed in are echoed back with a numeric
        // request id.
        dialog.openDialog("Lives", "Send me a life", "life", new String[] {"11", "12"}, false);
        assertEquals(FacebookActivity.ACTION_GAME_REQUEST, answer(Activity.RESULT_OK, null));
        DialogEventData result = (DialogEventData) events(1).get(0);
        assertTrue(result.success);
        assertArrayEquals(new String[] {"11", "12"}, result.recipients);
        assertTrue(result.requestId.matches("\\d+"));

        // With no recipients passed in, they come from the EXTRA_TO that the screen returns, under
        // a new request id.
        dialog.openDialog("Lives", "Send me a life", "life", new String[0], true);
        answer(Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_TO, "21"));
        DialogEventData second = (DialogEventData) events(1).get(0);
        assertArrayEquals(new String[] {"21"}, second.recipients);
        assertNotEquals(result.requestId, second.requestId);

        dialog.openDialog("Lives", "Send me a life", "life", new String[] {"11"}, false);
        // A cancel gives no request id.
        answer(Activity.RESULT_CANCELED, null);
        result = (DialogEventData) events(1).get(0);
        assertTrue(result.canceled);
        assertFalse(result.success);
        assertNull(result.requestId);

        dialog.openDialog("Lives", "Send me a life", "life", new String[] {"11"}, false);
        answer(Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_ERROR, "limit reached"));
        result = (DialogEventData) events(1).get(0);
        assertFalse(result.success || result.canceled);
        assertTrue(result.errorMessage.contains("limit reached"));
    }

    @Test
    public void permissionsAreCheckedExtendedAndRefreshed() throws Exception {
        // logIn grants only public_profile.
        logIn(PROFILE);
        Permissions permissions = new Permissions();
        assertTrue(permissions.hasPermission("public_profile"));
        assertFalse(permissions.hasPermission("user_friends"));

        permissions.extendReadPermissions(new String[] {"user_friends", "public_profile"});
        answer(Activity.RESULT_OK, null);
        // Index 0 is not checked; the result lists only user_friends because public_profile was
        // already held, and it leaves the publish list null.
        PermissionEventData read = (PermissionEventData) events(2).get(1);
        assertArrayEquals(new String[] {"user_friends"}, read.readPermissions);
        assertNull(read.publishPermissions);
        assertEquals(wrapper.getAccessToken(), read.accessToken);

        // Publish requests fill the publish list and leave the read list null.
        permissions.extendPublishPermissions(new String[] {"publish_actions"});
        answer(Activity.RESULT_OK, null);
        PermissionEventData publish = (PermissionEventData) events(2).get(1);
        assertTrue(publish.success);
        assertArrayEquals(new String[] {"publish_actions"}, publish.publishPermissions);
        assertNull(publish.readPermissions);

        // A copy of the current token that has lost its permissions gets them back from the service.
        String current = wrapper.getAccessToken();
        // The copy keeps the token string but carries no permissions; the poll clears what this
        // change queued, so only the refresh's event is counted.
        AccessToken.setCurrentAccessToken(token(current, null, null));
        wrapper.pollEvents();
        assertFalse(permissions.hasPermission("publish_actions"));
        // The refresh restores the permissions and queues one token change to the same token
        // string.
        permissions.refreshPermissions();
        TokenChangeEventData change = (TokenChangeEventData) events(1).get(0);
        assertEquals(current, change.newToken);
        assertTrue(permissions.hasPermission("publish_actions"));
        assertTrue(permissions.hasPermission("user_friends"));
    }

    @Test
    public void eachAppLinkOfTheLaunchOrANewIntentIsQueuedOnceOnResume() throws Exception {
        Bundle appLink = new Bundle();
        appLink.putString("target_url", "https://example.org/level/12");
        // An app link comes as an al_applink_data bundle on a VIEW intent, and its target_url is
        // what gets reported.
        Intent launch = new Intent(Intent.ACTION_VIEW).putExtra("al_applink_data", appLink);
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Two more pause and resume rounds still yield the launch link only once.
        game.pause().resume().pause().resume();
        // Each init() so far registered its listener with the process-wide ActivityHelper.
        assertEquals("https://example.org/level/12", ((AppLinkEventData) events(1).get(0)).targetUrl);

        Bundle invite = new Bundle();
        invite.putString("target_url", "https://example.org/invite?from=310");
        // A new intent's link is queued on the resume that follows it.
        game.pause().newIntent(new Intent(Intent.ACTION_VIEW).putExtra("al_applink_data", invite)).resume();
        assertEquals("https://example.org/invite?from=310", ((AppLinkEventData) events(1).get(0)).targetUrl);
    }

    @Test
    public void onlyTheLatestLoginRequestGetsTheAnswer() throws Exception {
        logIn(PROFILE);
        // A permission screen is now open; the URL has no token, but a current one exists.
        new Permissions().extendReadPermissions(new String[] {"user_friends"});
        wrapper.open("https://example.org/no-token", false, PROFILE);
        // With a current token, open checks it and starts no screen: the permission request answers.
        answer(Activity.RESULT_CANCELED, null);
        // The permission request reports a cancel, and the open succeeds with the current token.
        List<Object> events = events(2);
        assertTrue(((PermissionEventData) events.get(0)).canceled);
        assertTrue(((OpenSessionEventData) events.get(1)).success);

        FacebookSdkWrapper.logout();
        // Logged out, both the permission request and the open start screens; after one cancel,
        // the only event is a canceled login.
        new Permissions().extendReadPermissions(new String[] {"user_friends"});
        wrapper.open("https://example.org/no-token?x=1", false, PROFILE);
        answer(Activity.RESULT_CANCELED, null);
        assertTrue(((LoginEventData) events(1).get(0)).canceled);
    }

    @Test
    public void silentOpenWithDataAccessExpiredChecksTheTokenInstead() throws Exception {
        String issued = logIn(PROFILE);
        Date past = new Date(System.currentTimeMillis() - DAY);
        // Same token string, with only the data access lapsed one day ago.
        AccessToken.setCurrentAccessToken(token(issued, null, past, "public_profile"));
        // Silent, so instead of the reauthorise screen the token is checked and reported as valid.
        wrapper.open("", true, PROFILE);
        OpenSessionEventData open = (OpenSessionEventData) events(1).get(0);
        assertTrue(open.success);
        assertEquals(issued, open.accessToken);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
