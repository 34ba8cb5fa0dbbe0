// Stand-in for ARCore (a device: camera and motion tracking): something the device tracks.
package com.google.ar.core;

public interface Trackable {
    enum TrackingState { PAUSED, STOPPED, TRACKING }

    TrackingState getTrackingState();
}
