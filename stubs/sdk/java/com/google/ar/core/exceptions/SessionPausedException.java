// Stand-in for ARCore (a device: camera and motion tracking): thrown when a paused session is
// asked for a frame or an anchor.
package com.google.ar.core.exceptions;

public class SessionPausedException extends IllegalStateException {
}
