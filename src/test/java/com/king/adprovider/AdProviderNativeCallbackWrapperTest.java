/*
 * Exercises AdProviderNativeCallbackWrapper, which forwards state moves, events, error states and
 * breadcrumbs to Engine calls of the same names, and AdRunnable, which posts code to the main
 * looper. The first test traces the address each call carries before and after the address reset.
 * The second shows that an exception thrown by posted code does not stop later posted code from
 * running.
 */
package com.king.adprovider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.king.adprovider.AdProvider.NonStateEvent;
import com.king.adprovider.AdProvider.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class AdProviderNativeCallbackWrapperTest {

    @Test
    public void callsReachTheEngineWithTheAddressUntilResetThenWithZero() {
        // Clearing first means Engine.calls() lists exactly the nine calls made below, in order.
        Engine.clear();
        AdProviderNativeCallbackWrapper wrapper = new AdProviderNativeCallbackWrapper(0x51L);
        AdProviderNameValuePairs params = new AdProviderNameValuePairs();
        params.add("adPlayHead", 1.5f);

        // Even without parameters, the state move reaches the engine with the state's numeric code
        // as its first argument.
        wrapper.moveTo(State.Loading);
        wrapper.tryMoveTo(State.Playing, params);
        assertEquals(State.Playing, wrapper.currentState());
        wrapper.moveTo(State.DisplayingCompanionAd, params);
        assertEquals(State.DisplayingCompanionAd, wrapper.currentState());
        wrapper.tryMoveTo(State.PlayFailed);
        assertEquals(State.PlayFailed, wrapper.currentState());
        wrapper.sendAdProviderEvent(NonStateEvent.VideoMidPoint, params);
        wrapper.moveToLoadErrorState("LOAD", 1009, "no ads");
        wrapper.moveToShowErrorState("PLAY", 405, "failed", 2.5f);
        wrapper.logBreadcrumb("IMA Playing");
        // After the reset, forwarded calls carry 0L as the address, as the final moveTo entry
        // shows. The wrapper still tracks its own state, so currentState reports ReadyToLoad.
        wrapper.resetAdProviderStateMachineAddress();
        wrapper.moveTo(State.ReadyToLoad, params);

        List<String> names = new ArrayList<String>();
        List<Object> firstArgs = new ArrayList<Object>();
        List<Object> addresses = new ArrayList<Object>();
        for (Engine.Call call : Engine.calls()) {
            names.add(call.name);
            firstArgs.add(call.arg(0));
            // The last argument is the address for every call except logBreadcrumb, whose last
            // argument is its message. That is why "IMA Playing" appears in the address list.
            addresses.add(call.arg(call.args.length - 1));
        }
        assertEquals(Arrays.asList("moveTo", "tryMoveTo", "moveTo", "tryMoveTo", "sendAdProviderEvent",
                "moveToLoadErrorState", "moveToShowErrorState", "logBreadcrumb", "moveTo"), names);
        // Only the first five calls begin with a state or event code; the calls after them begin
        // with strings, so the check stops at five.
        assertEquals(Arrays.<Object>asList(2, 7, 13, 15, NonStateEvent.VideoMidPoint.value), firstArgs.subList(0, 5));
        assertEquals(Arrays.<Object>asList(0x51L, 0x51L, 0x51L, 0x51L, 0x51L, 0x51L, 0x51L, "IMA Playing", 0L), addresses);
        // assertSame shows that the very parameter object is handed to the engine.
        assertSame(params, Engine.last("sendAdProviderEvent").arg(1));
        assertArrayEquals(new Object[] {"LOAD", 1009, "no ads", 0x51L}, Engine.last("moveToLoadErrorState").args);
        assertArrayEquals(new Object[] {"PLAY", 405, "failed", 2.5f, 0x51L}, Engine.last("moveToShowErrorState").args);
        assertEquals(State.ReadyToLoad, wrapper.currentState());
    }

    @Test
    public void whatPostedAdCodeThrowsIsCaughtAndTheMainThreadGoesOn() {
        final List<String> ran = new ArrayList<String>();
        // This runnable throws. If AdRunnable let the exception escape, idling the looper below
        // would rethrow it and the second runnable would never run.
        new AdRunnable() {
            public void wrappedCode() {
                throw new IllegalStateException("no controller yet");
            }
        }.postOnMainThread();
        new AdRunnable() {
            public void wrappedCode() {
                ran.add("next");
            }
        }.postOnMainThread();
        // Posting only queues the code; nothing runs until the main looper is idled.
        assertTrue(ran.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("next"), ran);
    }
}
