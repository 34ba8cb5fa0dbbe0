/*
 * Checks FanImpl and FanHelper under Robolectric. They initialise the ads SDK, apply or clear the
 * LDU data-processing option, and fetch a bidder token in the background. Each test first resets
 * the helper's cached token and builds a fresh MainActivity. It then runs the asynchronous work
 * with settle() or by idling the main looper. Finally it decodes the token to readable text and
 * checks fields such as app=, dpo=, country= and state=.
 */
package com.king.fan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;

import com.facebook.ads.AdSettings;
import com.facebook.ads.BidderTokenProvider;
import com.king.core.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FanTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Setting the field on a null instance works only because mBidderToken is static. Without
        // this reset, a token cached by an earlier test would carry over into this one.
        Field token = AudienceNetworkInitializeHelper.class.getDeclaredField("mBidderToken");
        token.setAccessible(true);
        token.set(null, null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lets the queued background fetches finish, then runs what they post to the main thread. */
    private static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so the latch counts down
        // only after every task queued before it has finished. The 5 s limit fails the test
        // instead of hanging it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Idling must come after the latch; idling first could miss results posted by tasks that
        // were still running.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String claims(String token) {
        return new String(Base64.decode(token, Base64.URL_SAFE));
    }

    @Test
    public void initWithLduSetsTheOptionsAndASecondInitChangesNothing() throws Exception {
        FanImpl fan = new FanImpl(activity);
        assertFalse(fan.isInitialized());
        // With LDU requested, the expected claims also show country and state as 0.
        fan.init(true);
        settle();
        assertTrue(fan.isInitialized());
        String token = fan.getBidderToken();
        assertTrue(claims(token).contains("dpo=LDU;country=0;state=0;"));

        // Once initialised, a second init is ignored: the token is unchanged, and a fresh token
        // from the SDK still carries LDU.
        fan.init(false);
        settle();
        assertEquals(token, fan.getBidderToken());
        assertTrue(claims(BidderTokenProvider.getBidderToken(activity)).contains("dpo=LDU;"));
    }

    @Test
    public void initWithoutLduClearsTheOptions() throws Exception {
        // Seeds LDU with country 1 and state 1000, so the test proves init(false) both empties dpo
        // and resets country and state to 0.
        AdSettings.setDataProcessingOptions(new String[] {"LDU"}, 1, 1000);
        FanImpl fan = new FanImpl(activity);
        fan.init(false);
        settle();
        assertTrue(fan.isInitialized());
        assertTrue(claims(fan.getBidderToken()).contains("dpo=;country=0;state=0;"));
    }

    @Test
    public void bidderTokenIsEmptyAtFirstThenTheFetchedTokenIsKept() throws Exception {
        FanImpl fan = new FanImpl(activity);
        // The constructor queues the fetch but does not wait for it, so the token stays null until
        // settle() runs.
        assertNull(fan.getBidderToken());
        settle();
        String token = fan.getBidderToken();
        assertNotNull(token);
        assertTrue(claims(token).startsWith("app=" + activity.getPackageName() + ";"));
        // A second settle shows that no later fetch replaces the kept token.
        settle();
        assertEquals(token, fan.getBidderToken());
    }

    @Test
    public void helperFetchesTheTokenOnceInitialisationSucceeds() throws Exception {
        AdSettings.setDataProcessingOptions(new String[0]);
        FanHelper helper = new FanHelper(activity);
        helper.init();
        // Initialisation is reported through the main looper, so isInitialized stays false until
        // the looper is idled.
        assertFalse(helper.isInitialized());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(helper.isInitialized());

        // Changing the options after init shows that getBidderToken keeps the token fetched at
        // initialisation, which still has an empty dpo.
        AdSettings.setDataProcessingOptions(new String[] {"LDU"}, 0, 0);
        String token = helper.getBidderToken();
        assertTrue(claims(token).contains("dpo=;"));
        assertEquals(token, helper.getBidderToken());
    }
}
