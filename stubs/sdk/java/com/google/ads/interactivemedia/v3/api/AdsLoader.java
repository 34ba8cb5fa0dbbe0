/*
 * Stand-in for the IMA SDK (an ad service): the ads loader. On a request it fetches the ad tag
 * URL (a file or an HTTP server) on its own thread, reads the VAST there, following wrappers to
 * their inline ad, and hands the listeners, on the main thread, a manager for the ad, or an ad
 * error of type LOAD with a VAST error code: 301 the tag could not be fetched, 100 not read as
 * XML, 303 no ad in it, 403 no media file.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

public class AdsLoader {
    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }

    private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new CopyOnWriteArrayList<AdErrorEvent.AdErrorListener>();
    private final List<AdsLoadedListener> mLoadedListeners = new CopyOnWriteArrayList<AdsLoadedListener>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    AdsLoader() {
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        mErrorListeners.add(listener);
    }

    public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        mErrorListeners.remove(listener);
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        mLoadedListeners.add(listener);
    }

    public void removeAdsLoadedListener(AdsLoadedListener listener) {
        mLoadedListeners.remove(listener);
    }

    public void requestAds(final AdsRequest request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdError failure;
                try {
                    final Ad ad = readVast(request.mAdTagUrl, new ArrayList<String>(), new ArrayList<String>());
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(new AdsManager(ad, request.mAdDisplayContainer));
                            for (AdsLoadedListener listener : mLoadedListeners) {
                                listener.onAdsManagerLoaded(event);
                            }
                        }
                    });
                    return;
                } catch (AdError error) {
                    failure = error;
                } catch (RuntimeException ex) {
                    failure = new AdError(AdError.AdErrorType.LOAD, 100, "cannot read the VAST of " + request.mAdTagUrl + ": " + ex);
                }
                final AdErrorEvent event = new AdErrorEvent(failure);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (AdErrorEvent.AdErrorListener listener : mErrorListeners) {
                            listener.onAdError(event);
                        }
                    }
                });
            }
        }).start();
    }

    private static Ad readVast(String url, List<String> wrapperIds, List<String> wrapperSystems) throws AdError {
        Element vast;
        try (InputStream in = new URL(url).openStream()) {
            vast = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (IOException ex) {
            throw new AdError(AdError.AdErrorType.LOAD, 301, "cannot fetch " + url + ": " + ex);
        } catch (Exception ex) {
            throw new AdError(AdError.AdErrorType.LOAD, 100, "cannot read the VAST of " + url + ": " + ex.getMessage());
        }
        Element adElement = first(vast, "Ad");
        Element wrapper = first(adElement, "Wrapper");
        if (wrapper != null) {
            wrapperIds.add(adElement.getAttribute("id"));
            wrapperSystems.add(text(wrapper, "AdSystem"));
            // Wrappers are followed to any depth in this stub, unlike the IMA SDK, which caps the
            // number of redirects it follows through its settings.
            return readVast(text(wrapper, "VASTAdTagURI"), wrapperIds, wrapperSystems);
        }
        Element inLine = first(adElement, "InLine");
        Element linear = first(inLine, "Linear");
        if (linear == null) {
            throw new AdError(AdError.AdErrorType.LOAD, 303, "no ad in the VAST of " + url);
        }
        Ad ad = new Ad(adElement.getAttribute("id"), text(inLine, "AdSystem"), text(inLine, "AdTitle"),
                ((Element) linear.getParentNode()).getAttribute("id"), seconds(text(linear, "Duration")),
                wrapperIds, wrapperSystems);
        NodeList mediaFiles = linear.getElementsByTagName("MediaFile");
        for (int i = 0; i < mediaFiles.getLength(); i++) {
            Element mediaFile = (Element) mediaFiles.item(i);
            ad.mMediaUrls.add(mediaFile.getTextContent().trim());
            String bitrate = mediaFile.getAttribute("bitrate");
            ad.mMediaBitrates.add(bitrate.isEmpty() ? 0 : Integer.parseInt(bitrate));
        }
        if (ad.mMediaUrls.isEmpty()) {
            throw new AdError(AdError.AdErrorType.LOAD, 403, "no media file in the VAST of " + url);
        }
        NodeList companions = inLine.getElementsByTagName("Companion");
        for (int i = 0; i < companions.getLength(); i++) {
            Element companion = (Element) companions.item(i);
            ad.mCompanionSizes.add(new int[] {Integer.parseInt(companion.getAttribute("width")), Integer.parseInt(companion.getAttribute("height"))});
            ad.mCompanionResources.add(companion.getTextContent().trim());
        }
        return ad;
    }

    private static Element first(Element parent, String tag) {
        return parent == null ? null : (Element) parent.getElementsByTagName(tag).item(0);
    }

    private static String text(Element parent, String tag) {
        Element element = first(parent, tag);
        return element == null ? "" : element.getTextContent().trim();
    }

    /** A VAST duration, HH:MM:SS or HH:MM:SS.mmm, in seconds. */
    private static double seconds(String duration) {
        String[] parts = duration.split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Double.parseDouble(parts[2]);
    }
}
