/*
 * Runs one IMA SDK video ad at a time, driven by a state machine held in the native callback
 * wrapper. The onEnter* methods run when that machine enters a state and act on the SDK, while SDK
 * and player callbacks move the machine on. On load, onEnterLoading builds the player, picks a
 * download behaviour and requests ads with device values filled into the tag URL.
 * onAdsManagerLoaded then initialises the manager, LOADED moves to LoadingAd, and loadComplete
 * moves to ReadyToPlay. Error details collect in one shared AdError builder, which is built and
 * cleared on each reported error. The ads loader is made once per controller, while the ads
 * manager is destroyed and replaced on each load.
 */
package com.king.googlead;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.king.adprovider.AdProvider;
import com.king.adprovider.AdProvider.ErrorCode;
import com.king.adprovider.AdProvider.NonStateEvent;
import com.king.adprovider.AdProvider.State;
import com.king.adprovider.AdProviderNameValuePairs;
import com.king.adprovider.AdProviderNativeCallbackWrapper;
import com.king.logging.Logging;

import java.util.ArrayList;

/**
 * One object serves as the listener for the ads loader, the ads manager, both companion slots, the
 * player wrapper and the volume observer, so every callback lands here and shares the fields
 * below.
 */
class GoogleAdVideoPlayerController implements
        AdErrorEvent.AdErrorListener,
        AdsLoader.AdsLoadedListener,
        AdEvent.AdEventListener,
        GoogleAdVideoPlayerWithAdPlayback.OnUrlRetrievedListener,
        GoogleAdVideoPlayerWithAdPlayback.MediaPlayerErrorListener,
        VolumeObserver.OnAudioStreamVolumeChangedListener,
        CompanionAdSlot.ClickListener {

    /**
     * The companion sizes are given in portrait order. The landscape slot swaps them in
     * createAndConfigureCompanionAdSlots.
     */
    private static final int COMPANION_MOBILE_WIDTH = 320;
    private static final int COMPANION_MOBILE_HEIGHT = 480;
    private static final int COMPANION_TABLET_WIDTH = 768;
    private static final int COMPANION_TABLET_HEIGHT = 1024;
    /**
     * Starting bitrate passed to setBitrateKbps until onEnterLoading stores the caller's value.
     */
    private static final int DEFAULT_BITRATE = -1;
    /**
     * getVideoDuration reports this until a LOADED event sets the real duration, and endAdSession
     * resets it.
     */
    private static final float VIDEO_DURATION_UNAVAILABLE = 0;

    private static String LOG_TAG = GoogleAdImplementationWrapper.LOG_TAG;

    private AdsLoader mAdsLoader;
    private AdsManager mAdsManager;
    private GoogleAdVideoPlayerWithAdPlayback mVideoPlayerWithAdPlayback;
    private VideoDownloadBehaviour mVideoDownloadBehaviour;
    private CompanionAdSlot mCompanionAdSlotLandscape;
    private CompanionAdSlot mCompanionAdSlotPortrait;
    private String mDownloadUrl;
    private int mWantedBitrate;
    /**
     * Static, so each new controller's constructor overwrites the size used by every instance. The
     * last controller built decides the size.
     */
    private static int mCompanionHeight;
    private static int mCompanionWidth;
    private float mVideoDuration;
    private String mAdUnitType;

    /**
     * Collects type, code and log entries from IMA errors and media player errors until
     * onTriggerAdLoadError or onTriggerAdShowError builds and clears it.
     */
    private AdError.AdErrorBuilder mAdErrorBuilder;
    private VideoAdViews mVideoAdViews;
    private AdProviderNativeCallbackWrapper mNativeCallbackWrapper;
    private VolumeObserver mVolumeObserver;
    private ImaAdMetadataBuilder mAdMetadataBuilder;

    /**
     * The companion size must be set before any tag URL is filled in. If the ads loader cannot be
     * created, mAdsLoader stays null and later loads return early.
     */
    GoogleAdVideoPlayerController(VideoAdViews displayViews, AdProviderNativeCallbackWrapper callbackWrapper) {

        mWantedBitrate = DEFAULT_BITRATE;
        mVideoDuration = VIDEO_DURATION_UNAVAILABLE;
        mAdErrorBuilder = AdError.newBuilder();
        mVideoAdViews = displayViews;
        mNativeCallbackWrapper = callbackWrapper;
        mVolumeObserver = new VolumeObserver(mVideoAdViews.getContext());
        mAdMetadataBuilder = new ImaAdMetadataBuilder(mVideoAdViews);

        setCompanionWidthAndHeight();
        attemptToCreateAdsLoader();
    }

    float getVideoDuration() {
        return mVideoDuration;
    }

    /**
     * Dropping the manager here stops events from a previous ad reaching this controller while it
     * waits for the next load.
     */
    void onEnterReadyToLoad() {
        destroyAndSetAdsManagerToNull();
        mVideoAdViews.term();
    }

    /**
     * Returns without any state change when the loader failed to create in the constructor. The
     * player must exist before requestAds, because the display container takes its video player
     * and UI container from it.
     */
    void onEnterLoading(String adTagUrl, int wantedBitrate, boolean playerPreload, String adUnitType) {

        if (mAdsLoader == null) {
            return;
        }

        mVideoAdViews.init();
        createPlaybackVideo();
        setCompanionClosingListeners();

        try {
            // Any old manager is released first, so its listeners cannot fire into the new
            // session.
            destroyAndSetAdsManagerToNull();
            // The behaviour must exist before onAdsManagerLoaded calls attemptToUsePreloading and
            // before onUrlRetrieved delegates to it.
            createVideoDownloadBehaviour(playerPreload);
            // Stored because the rendering settings are built later, in the asynchronous
            // onAdsManagerLoaded callback.
            mWantedBitrate = wantedBitrate;
            mAdUnitType = adUnitType;
            requestAds(fillInAdTagUrlDeviceSpecificParams(adTagUrl));
        } catch (Throwable ex) {
            AdProvider.logBreadcrumb(ex.getMessage());
            // Any exception during setup becomes a LoadFailed with type LOAD_ERR and code 0.
            onTriggerAdLoadError(State.LoadFailed, "LOAD_ERR", 0, ex.getMessage());
        }
    }

    /**
     * Relies on the behaviour created in onEnterLoading.
     */
    void onEnterLoadingAd() {
        mVideoDownloadBehaviour.onAdEventLoaded();
    }

    /**
     * Does nothing unless both the loader and a loaded manager exist. The views are shown before
     * start so the ad has a visible surface.
     */
    void onEnterAboutToPlay() {

        if (mAdsManager == null || mAdsLoader == null) {
            return;
        }

        mVideoAdViews.show();
        mVideoDownloadBehaviour.onShowAd(mVideoAdViews.getVideoView());
        mVolumeObserver.start(AudioManager.STREAM_MUSIC, this);
        mAdsManager.start();
        // Marks the ad as displayed, which is the flag the pause and resume handlers check before
        // touching the manager.
        mVideoPlayerWithAdPlayback.setAsDisplayed();
    }

    /**
     * The position is always saved, but the manager is paused only once the ad has been displayed
     * through onEnterAboutToPlay.
     */
    void onEnterPlayingPaused() {

        mVideoPlayerWithAdPlayback.savePosition();

        if (mAdsManager != null && mVideoPlayerWithAdPlayback.getIsAdDisplayed()) {
            mAdsManager.pause();
        }
    }

    void onEnterPlayingResumed() {

        mVideoPlayerWithAdPlayback.restorePosition();

        if (mAdsManager != null && mVideoPlayerWithAdPlayback.getIsAdDisplayed()) {
            mAdsManager.resume();
        }
    }

    void onEnterDisplayingCompanionAd() {
        mVideoAdViews.showCompanionAds();
    }

    void onEnterAdSessionCompleted() {
        endAdSession();
    }

    /**
     * Ends the session like a normal completion, then also stops the player outright.
     */
    void onEnterPlayFailed() {
        endAdSession();
        mVideoPlayerWithAdPlayback.forceStop();
    }

    /**
     * The loader is released before the manager. Any exception is only logged, so terminate never
     * throws.
     */
    void terminate() {
        try {
            destroyAndSetAdsLoaderToNull();
            destroyAndSetAdsManagerToNull();
        } catch (Throwable ex) {
            AdProvider.logBreadcrumb(ex.getMessage());
        }
    }

    /**
     * Listeners are added before init, so events raised during initialisation are received. The
     * settings use the bitrate stored by onEnterLoading.
     */
    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent event) {

        mAdsManager = event.getAdsManager();
        AdsRenderingSettings settings = createAdsRenderingSettings(mWantedBitrate);
        mAdsManager.addAdErrorListener(this);
        mAdsManager.addAdEventListener(this);
        mAdsManager.init(settings);
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {

        Logging.logInfo(LOG_TAG, "Event recieved " + adEvent.getType().name());

        switch (adEvent.getType()) {

            case LOADED:
                // The SDK gives the duration as a double; it is narrowed to float and passed with
                // the ad metadata on the move to LoadingAd.
                mVideoDuration = (float) adEvent.getAd().getDuration();
                mNativeCallbackWrapper.moveTo(State.LoadingAd, mAdMetadataBuilder.makeFromAdEvent(adEvent, mVideoDuration));
                break;

            case STARTED:
                mNativeCallbackWrapper.logBreadcrumb("IMA Playing");
                mNativeCallbackWrapper.moveTo(State.Playing);
                break;

            // A move to Playing is attempted with tryMoveTo before the first quartile is reported.
            case FIRST_QUARTILE:
                mNativeCallbackWrapper.tryMoveTo(State.Playing);
                mNativeCallbackWrapper.sendAdProviderEvent(NonStateEvent.VideoFirstQuartile, mAdMetadataBuilder.makeParametersWithPlayHeadPos());
                break;

            case MIDPOINT:
                mNativeCallbackWrapper.sendAdProviderEvent(NonStateEvent.VideoMidPoint, mAdMetadataBuilder.makeParametersWithPlayHeadPos());
                break;

            case THIRD_QUARTILE:
                mNativeCallbackWrapper.sendAdProviderEvent(NonStateEvent.VideoThirdQuartile, mAdMetadataBuilder.makeParametersWithPlayHeadPos());
                break;

            case CLICKED:
                mNativeCallbackWrapper.tryMoveTo(State.LearnMoreTouched, mAdMetadataBuilder.makeParametersWithPlayHeadPos());
                break;

            // Steps through PlayingResumed (tryMoveTo), then PlayCompleted, then either the
            // companion end card or session completion. Companions count only when hasCompanions
            // passes all of its checks.
            case COMPLETED:
                mNativeCallbackWrapper.tryMoveTo(State.PlayingResumed, mAdMetadataBuilder.makeParametersWithPlayHeadPos());

                mNativeCallbackWrapper.moveTo(State.PlayCompleted, mAdMetadataBuilder.makeParametersWithPlayHeadPos());

                if (hasCompanions()) {
                    mNativeCallbackWrapper.moveTo(State.DisplayingCompanionAd);
                } else{
                    mNativeCallbackWrapper.moveTo(State.AdSessionCompleted);
                }

                break;

            // Repeats the COMPLETED sequence, but every step uses tryMoveTo, where COMPLETED uses
            // moveTo for the last two moves.
            case ALL_ADS_COMPLETED:
                mNativeCallbackWrapper.tryMoveTo(State.PlayingResumed, mAdMetadataBuilder.makeParametersWithPlayHeadPos());
                mNativeCallbackWrapper.tryMoveTo(State.PlayCompleted, mAdMetadataBuilder.makeParametersWithPlayHeadPos());

                if (hasCompanions()) {
                    mNativeCallbackWrapper.tryMoveTo(State.DisplayingCompanionAd);
                } else{
                    mNativeCallbackWrapper.tryMoveTo(State.AdSessionCompleted);
                }

                break;

            default:
                break;
        }
    }

    /**
     * Kept so loadComplete can report it as mainAssetURL, then passed to the download behaviour
     * along with the video view.
     */
    @Override
    public void onUrlRetrieved(String downloadUrl) {
        mDownloadUrl = downloadUrl;
        mVideoDownloadBehaviour.onUrlRetrieved(downloadUrl, mVideoAdViews.getContext(), mVideoAdViews.getVideoView(), mAdUnitType);
    }

    /**
     * Either companion slot's click attempts the EndCardClicked state.
     */
    @Override
    public void onCompanionAdClick() {
        mNativeCallbackWrapper.tryMoveTo(State.EndCardClicked);
    }

    /**
     * A volume change is reported only while the state is Playing; changes in any other state are
     * dropped.
     */
    @Override
    public void onAudioStreamVolumeChanged(int streamType, int streamVolume) {
        if (mNativeCallbackWrapper != null && mNativeCallbackWrapper.currentState() == State.Playing) {
            mNativeCallbackWrapper.sendAdProviderEvent(NonStateEvent.VideoVolumeChanged, mAdMetadataBuilder.makeParametersWithPlayHeadPos());
        }
    }

    @Override
    public void onAdError(final AdErrorEvent adErrorEvent) {

        com.google.ads.interactivemedia.v3.api.AdError error = adErrorEvent.getError();

        mAdErrorBuilder
                .setErrorTypeName(error.getErrorType().name())
                .setErrorCode(error.getErrorCodeNumber())
                .addToErrorLog("IMAAdErrorMessage", error.getMessage());

        State currentState = mNativeCallbackWrapper.currentState();

        if (currentState == State.Loading || currentState == State.LoadingAd) {

            onTriggerAdLoadError(
                    State.LoadFailed,
                    error.getErrorType().name(),
                    error.getErrorCodeNumber(),
                    error.getMessage());

        } else {

            final AdProviderNameValuePairs metadata = mAdMetadataBuilder.makeParametersWithPlayHeadPos();
            // The playhead comes from the metadata key adPlayHead, and -1.0 is used when that key
            // is absent.
            final Float playHeadPos = (Float) metadata.getValue("adPlayHead", Float.valueOf(-1.0f));

            onTriggerAdShowError(
                    State.PlayFailed,
                    error.getErrorType().name(),
                    error.getErrorCodeNumber(),
                    error.getMessage(),
                    playHeadPos);
        }
    }

    /**
     * Only records details: the behaviour writes to the builder first, then the what and extra
     * codes are appended. Nothing is reported until the next onTriggerAd*Error call builds the
     * error.
     */
    @Override
    public void mediaPlayerError(int what, int extra) {
        mVideoDownloadBehaviour.onMediaPlayerError(mAdErrorBuilder);

        mAdErrorBuilder
                .addToErrorLog("mediaPlayerErrorCodeWhat", Integer.toString(what))
                .addToErrorLog("mediaPlayerErrorCodeExtra", Integer.toString(extra));
    }

    /**
     * mainAssetURL carries mDownloadUrl, which is still null if onUrlRetrieved has not run.
     */
    void loadComplete() {

        AdProviderNameValuePairs metadata = new AdProviderNameValuePairs();

        metadata.add("mainAssetURL", mDownloadUrl);
        mNativeCallbackWrapper.tryMoveTo(State.ReadyToPlay, metadata);
    }

    /**
     * The manager is destroyed before the load error is reported, using the VIDEO_DOWNLOAD_FAILED
     * code.
     */
    void videoDownloadError(String downloadHttpErrorMessage) {

        destroyAndSetAdsManagerToNull();
        onTriggerAdLoadError(State.LoadFailed, "LOAD_ERR",
                ErrorCode.VIDEO_DOWNLOAD_FAILED.value, downloadHttpErrorMessage);
    }

    /**
     * The builder is built and then cleared before the state move, so the next error starts from
     * an empty builder.
     */
    private void onTriggerAdLoadError(final State nextState, final String errorTypeName, final int errorCode, final String errorMessage) {

        mAdErrorBuilder
                .setErrorState(nextState)
                .setErrorTypeName(errorTypeName)
                .setErrorCode(errorCode)
                .addToErrorLog("IMAAdErrorMessage", errorMessage);

        AdError error = mAdErrorBuilder.build();

        mAdErrorBuilder.clearBuilder();
        mNativeCallbackWrapper.moveToLoadErrorState(error.getErrorTypeName(), error.getErrorCode(), error.getErrorLog());
    }

    /**
     * Same build-then-clear order as the load path, but it reports through moveToShowErrorState
     * and also passes the playhead position.
     */
    private void onTriggerAdShowError(final State nextState, final String errorTypeName, final int errorCode, final String errorMessage, final float playHeadPos) {

        mAdErrorBuilder
                .setErrorState(nextState)
                .setErrorTypeName(errorTypeName)
                .setErrorCode(errorCode)
                .addToErrorLog("IMAAdErrorMessage", errorMessage);

        AdError error = mAdErrorBuilder.build();

        mAdErrorBuilder.clearBuilder();
        mNativeCallbackWrapper.moveToShowErrorState(error.getErrorTypeName(), error.getErrorCode(), error.getErrorLog(), playHeadPos);
    }

    /**
     * For example, on a phone in portrait
     * "sz=[COMPANION_WIDTH]x[COMPANION_HEIGHT]&o=[DEVICE_ORIENTATION]" becomes "sz=320x480&o=p".
     * The sizes always stay in portrait order; only the orientation value changes.
     */
    private String fillInAdTagUrlDeviceSpecificParams(String tagUrl) {
        return tagUrl.replace("[PLATFORM]", "android")
                .replace("[COMPANION_WIDTH]", Integer.toString(mCompanionWidth))
                .replace("[COMPANION_HEIGHT]", Integer.toString(mCompanionHeight))
                .replace("[DEVICE_ORIENTATION]", ((mVideoAdViews.isPortrait()) ? "p" : "l"));
    }

    /**
     * The result arrives later, either in onAdsManagerLoaded or in onAdError.
     */
    private void requestAds(String tagUrl) {

        AdDisplayContainer displayContainer = createAdsDisplayContainer();
        AdsRequest request = ImaSdkFactory.getInstance().createAdsRequest();

        request.setAdTagUrl(tagUrl);
        request.setAdDisplayContainer(displayContainer);
        mAdsLoader.requestAds(request);
    }

    private AdsRenderingSettings createAdsRenderingSettings(int wantedBitrate) {

        AdsRenderingSettings rSettings = ImaSdkFactory.getInstance().createAdsRenderingSettings();

        rSettings.setBitrateKbps(wantedBitrate);
        attemptToUsePreloading(rSettings);

        return rSettings;
    }

    /**
     * The download behaviour decides how preloading applies to these settings.
     */
    private void attemptToUsePreloading(AdsRenderingSettings rSettings) {
        mVideoDownloadBehaviour.onAttemptToUsePreloading(rSettings);
    }

    /**
     * Each request makes new companion slots and replaces the fields that hasCompanions later
     * reads.
     */
    private AdDisplayContainer createAdsDisplayContainer() {

        AdDisplayContainer displayContainer = ImaSdkFactory.getInstance().createAdDisplayContainer();
        displayContainer.setPlayer(mVideoPlayerWithAdPlayback.getVideoAdPlayer());
        displayContainer.setAdContainer(mVideoPlayerWithAdPlayback.getAdUiContainer());
        displayContainer.setCompanionSlots(createAndConfigureCompanionAdSlots());

        return displayContainer;
    }

    /**
     * All four checks must pass: a connected network, both orientation slots filled, and the views
     * reporting that their companions have loaded.
     */
    private boolean hasCompanions() {

        return isInternetReachable() &&
                mCompanionAdSlotPortrait.isFilled() &&
                mCompanionAdSlotLandscape.isFilled() &&
                mVideoAdViews.hasCompanionsLoaded();
    }

    private void createVideoDownloadBehaviour(boolean playerPreload) {

        if (playerPreload) {
            mVideoDownloadBehaviour = new PreloadingVideoBehaviour(this);
        } else {
            mVideoDownloadBehaviour = new NoPreloadingVideoBehaviour(this);
        }
    }

    /**
     * Listeners are removed before destroy, so no late callback reaches this controller from a
     * released manager.
     */
    private void destroyAndSetAdsManagerToNull() {

        if (mAdsManager != null) {
            mAdsManager.removeAdEventListener(this);
            mAdsManager.removeAdErrorListener(this);
            mAdsManager.destroy();
            mAdsManager = null;
        }
    }

    /**
     * On any failure, the partly set up loader is detached and left null.
     */
    private void attemptToCreateAdsLoader() {

        try {

            mAdsLoader = ImaSdkFactory.getInstance().createAdsLoader(mVideoAdViews.getContext());
            mAdsLoader.addAdErrorListener(this);
            mAdsLoader.addAdsLoadedListener(this);

        } catch (Throwable ex) {

            AdProvider.logBreadcrumb(ex.getMessage());
            destroyAndSetAdsLoaderToNull();
        }
    }

    /**
     * The loader is only detached from this controller and dropped; no destroy call is made on it.
     */
    private void destroyAndSetAdsLoaderToNull() {

        if (mAdsLoader != null) {

            mAdsLoader.removeAdErrorListener(this);
            mAdsLoader.removeAdsLoadedListener(this);
            mAdsLoader = null;
        }
    }

    private void setCompanionClosingListeners() {
        setCloseButtonListener();
        setBackButtonListener();
    }

    /**
     * Ends the session with moveTo whatever the current state is.
     */
    private void setCloseButtonListener() {
        mVideoAdViews.getButtonCloseCompanion().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mNativeCallbackWrapper.moveTo(State.AdSessionCompleted);
            }
        });
    }

    /**
     * Only in DisplayingCompanionAd does the back key get consumed, on both key down and key up.
     * The move happens on key up alone, so one press gives one move. Every other key or state
     * returns false, letting the event through.
     */
    private void setBackButtonListener() {
        mVideoAdViews.getVideoView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (mNativeCallbackWrapper.currentState() == State.DisplayingCompanionAd) {

                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            mNativeCallbackWrapper.moveTo(State.AdSessionCompleted);
                        }
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Hides the views, stops volume tracking, clears the duration and releases the manager, ready
     * for the next load.
     */
    private void endAdSession() {

        mVideoAdViews.hide();
        mVolumeObserver.stop();
        mVideoDuration = VIDEO_DURATION_UNAVAILABLE;
        destroyAndSetAdsManagerToNull();
    }

    private void createPlaybackVideo() {

        // This controller is passed as both the URL listener and the media player error listener.
        mVideoPlayerWithAdPlayback = new GoogleAdVideoPlayerWithAdPlayback(new GoogleAdVideoPlayer(mVideoAdViews), mVideoAdViews.getAdUIContainer(), this, this);
        mVideoPlayerWithAdPlayback.init();
    }

    /**
     * Portrait is added before landscape. On a phone the portrait slot is 320x480 and the
     * landscape slot is 480x320.
     */
    private ArrayList<CompanionAdSlot> createAndConfigureCompanionAdSlots() {

        ArrayList<CompanionAdSlot> companionAdSlots = new ArrayList<>();

        mCompanionAdSlotPortrait = ImaSdkFactory.getInstance().createCompanionAdSlot();
        mCompanionAdSlotPortrait.setContainer(mVideoAdViews.getCompanionViewPortrait());
        mCompanionAdSlotPortrait.setSize(mCompanionWidth, mCompanionHeight);
        mCompanionAdSlotPortrait.addClickListener(this);
        companionAdSlots.add(mCompanionAdSlotPortrait);

        mCompanionAdSlotLandscape = ImaSdkFactory.getInstance().createCompanionAdSlot();
        mCompanionAdSlotLandscape.setContainer(mVideoAdViews.getCompanionViewLandscape());
        mCompanionAdSlotLandscape.setSize(mCompanionHeight, mCompanionWidth);
        mCompanionAdSlotLandscape.addClickListener(this);
        companionAdSlots.add(mCompanionAdSlotLandscape);

        return companionAdSlots;
    }

    /**
     * A large or larger screen gets 768x1024; every other size gets 320x480.
     */
    private void setCompanionWidthAndHeight() {
        if (isTablet()) {
            mCompanionWidth = COMPANION_TABLET_WIDTH;
            mCompanionHeight = COMPANION_TABLET_HEIGHT;
        } else {
            mCompanionWidth = COMPANION_MOBILE_WIDTH;
            mCompanionHeight = COMPANION_MOBILE_HEIGHT;
        }
    }

    /**
     * Masks screenLayout down to its size bits, so both LARGE and XLARGE count as a tablet.
     */
    private boolean isTablet() {
        return (mVideoAdViews.getContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * On API 21 and above it walks getAllNetworks; older versions use getAllNetworkInfo. It
     * returns true at the first connected network and false if there are none.
     */
    private boolean isInternetReachable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                mVideoAdViews
                        .getContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = connectivityManager.getAllNetworks();

            if (networks != null) {
                for (Network network : networks) {
                    NetworkInfo connInfo = connectivityManager.getNetworkInfo(network);
                    if (connInfo != null && connInfo.isConnected()) {
                        return true;
                    }
                }
            }
        } else {
            NetworkInfo[] connInfos = connectivityManager.getAllNetworkInfo();

            if (connInfos != null) {
                for (NetworkInfo connInfo : connInfos) {
                    if (connInfo.isConnected()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Regaining app focus attempts PlayingResumed, with the current playhead in the metadata.
     */
    void appGotFocus(){
        mNativeCallbackWrapper.tryMoveTo(State.PlayingResumed, mAdMetadataBuilder.makeParametersWithPlayHeadPos());
    }

    /**
     * Losing app focus attempts PlayingPaused, which leads the machine to onEnterPlayingPaused.
     */
    void appLostFocus(){
        mNativeCallbackWrapper.tryMoveTo(State.PlayingPaused, mAdMetadataBuilder.makeParametersWithPlayHeadPos());
    }
}
