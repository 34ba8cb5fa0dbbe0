package com.king.adprovider;

/**
 * The engine's ad provider state machine as the Java side sees it: its states, the events sent
 * without a state change, the error codes, and the static natives that reach it. Each constant
 * carries the int value that goes to the engine.
 */
public class AdProvider {
    /**
     * Declared in the engine's numbering: value is the index into values() that the engine
     * answers currentState with.
     */
    public enum State {
        Init(0),
        ReadyToLoad(1),
        Loading(2),
        LoadingAd(3),
        LoadFailed(4),
        ReadyToPlay(5),
        AboutToPlay(6),
        Playing(7),
        PlayingPaused(8),
        PlayingResumed(9),
        LearnMoreTouched(10),
        EndCardClicked(11),
        PlayCompleted(12),
        DisplayingCompanionAd(13),
        AdSessionCompleted(14),
        PlayFailed(15);

        public final int value;

        State(int value) {
            this.value = value;
        }
    }

    public enum NonStateEvent {
        VideoFirstQuartile(0),
        VideoMidPoint(1),
        VideoThirdQuartile(2),
        VideoVolumeChanged(3);

        public final int value;

        NonStateEvent(int value) {
            this.value = value;
        }
    }

    public enum ErrorCode {
        VIDEO_DOWNLOAD_FAILED(1);

        public final int value;

        ErrorCode(int value) {
            this.value = value;
        }
    }

    public static native int currentState(long adProviderStateMachineAddress);
    public static native void sendAdProviderEvent(int event, AdProviderNameValuePairs params, long adProviderStateMachineAddress);
    public static native void tryMoveTo(int newState, AdProviderNameValuePairs params, long adProviderStateMachineAddress);
    public static native void moveTo(int newState, AdProviderNameValuePairs params, long adProviderStateMachineAddress);
    public static native void moveToLoadErrorState(String adProviderName, int errorCode, String errorMessage, long adProviderStateMachineAddress);
    public static native void moveToShowErrorState(String adProviderName, int errorCode, String errorMessage, float loadTimeSeconds, long adProviderStateMachineAddress);
    public static native void logBreadcrumb(String breadcrumb);
}
