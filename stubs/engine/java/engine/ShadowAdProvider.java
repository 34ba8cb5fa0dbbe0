package engine;

import com.king.adprovider.AdProvider;
import com.king.adprovider.AdProviderNameValuePairs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Engine stand-in for the natives of AdProvider (the ad state machine). Keeps per address the
 * state last moved to by moveTo or tryMoveTo and answers currentState with its index.
 */
@Implements(AdProvider.class)
public class ShadowAdProvider {
    private static final Map<Long, Integer> sStates = new HashMap<Long, Integer>();

    @Implementation
    protected static int currentState(long address) {
        synchronized (sStates) {
            Integer state = sStates.get(address);
            return state == null ? 0 : state;
        }
    }

    @Implementation
    protected static void sendAdProviderEvent(int event, AdProviderNameValuePairs params, long address) {
        Engine.record("sendAdProviderEvent", event, params, address);
    }

    @Implementation
    protected static void tryMoveTo(int newState, AdProviderNameValuePairs params, long address) {
        move(address, newState);
        Engine.record("tryMoveTo", newState, params, address);
    }

    @Implementation
    protected static void moveTo(int newState, AdProviderNameValuePairs params, long address) {
        move(address, newState);
        Engine.record("moveTo", newState, params, address);
    }

    @Implementation
    protected static void moveToLoadErrorState(String adProviderName, int errorCode, String errorMessage, long address) {
        Engine.record("moveToLoadErrorState", adProviderName, errorCode, errorMessage, address);
    }

    @Implementation
    protected static void moveToShowErrorState(String adProviderName, int errorCode, String errorMessage, float loadTimeSeconds, long address) {
        Engine.record("moveToShowErrorState", adProviderName, errorCode, errorMessage, loadTimeSeconds, address);
    }

    @Implementation
    protected static void logBreadcrumb(String breadcrumb) {
        Engine.record("logBreadcrumb", breadcrumb);
    }

    /**
     * The engine's own move: its state machine enters a state before it calls the matching
     * onEnter* of the Java side. Examples and tests that play the engine call this.
     */
    public static void enter(long address, AdProvider.State state) {
        move(address, state.value);
    }

    private static void move(long address, int newState) {
        synchronized (sStates) {
            sStates.put(address, newState);
        }
    }
}
