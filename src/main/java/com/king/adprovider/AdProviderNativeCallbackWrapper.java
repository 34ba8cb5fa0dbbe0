/*
 * Forwards calls from Java ad code to a native ad provider state machine identified by a stored
 * address, passing that address into the static AdProvider native calls. Every method locks on the
 * wrapper instance, so resetAdProviderStateMachineAddress, which sets the address to 0, cannot run
 * while another call is using the address.
 */
package com.king.adprovider;

public class AdProviderNativeCallbackWrapper {
    private long mAdProviderStateMachineAddress;

    public AdProviderNativeCallbackWrapper(long adProviderStateMachineAddress) {
        synchronized (this) {
            mAdProviderStateMachineAddress = adProviderStateMachineAddress;
        }
    }

    public AdProvider.State currentState() {
        synchronized (this) {
            // The native side returns an ordinal: an index of 2 maps to the third constant of
            // AdProvider.State, so both sides must list the states in the same order or the array
            // lookup throws ArrayIndexOutOfBoundsException.
            int stateIndex =  AdProvider.currentState(mAdProviderStateMachineAddress);
            return AdProvider.State.values()[stateIndex];
        }
    }

    public void sendAdProviderEvent(AdProvider.NonStateEvent event, AdProviderNameValuePairs params) {
        synchronized (this) {
            AdProvider.sendAdProviderEvent(event.value, params, mAdProviderStateMachineAddress);
        }
    }

    public void tryMoveTo(AdProvider.State newState, AdProviderNameValuePairs params) {
        synchronized (this) {
            AdProvider.tryMoveTo(newState.value, params, mAdProviderStateMachineAddress);
        }
    }

    public void moveTo(AdProvider.State newState, AdProviderNameValuePairs params) {
        synchronized (this) {
            AdProvider.moveTo(newState.value, params, mAdProviderStateMachineAddress);
        }
    }

    /**
     * One shared empty parameter set used by the overloads that take no params, instead of
     * allocating one per call.
     */
    private static final AdProviderNameValuePairs sEmptyParams = new AdProviderNameValuePairs();
    public void tryMoveTo(AdProvider.State newState) {
        synchronized (this) {
            AdProvider.tryMoveTo(newState.value, sEmptyParams, mAdProviderStateMachineAddress);
        }
    }
    
    public void moveTo(AdProvider.State newState) {
        synchronized (this) {
            AdProvider.moveTo(newState.value, sEmptyParams, mAdProviderStateMachineAddress);
        }
    }

    public void moveToLoadErrorState(String adProviderName, int errorCode,
                                     String errorMessage) {
        synchronized (this) {
            AdProvider.moveToLoadErrorState(adProviderName, errorCode, errorMessage, mAdProviderStateMachineAddress);
        }
    }

    public void moveToShowErrorState(String adProviderName, int errorCode,
                                     String errorMessage, float loadTimeSeconds) {
        synchronized (this) {
            AdProvider.moveToShowErrorState(adProviderName, errorCode, errorMessage, loadTimeSeconds, mAdProviderStateMachineAddress);
        }
    }

    /**
     * After this, later calls still reach native code but carry address 0.
     */
    public void resetAdProviderStateMachineAddress() {
        synchronized (this) {
            mAdProviderStateMachineAddress = 0;
        }
    }

    /**
     * Locks like the other methods although it does not use the address.
     */
    public void logBreadcrumb(String breadcrumb) {
        synchronized (this) {
            AdProvider.logBreadcrumb(breadcrumb);
        }
    }
}
