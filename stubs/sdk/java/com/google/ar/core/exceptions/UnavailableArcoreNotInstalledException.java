// Stand-in for ARCore (a device: camera and motion tracking): thrown when a session cannot be made.
package com.google.ar.core.exceptions;

public class UnavailableArcoreNotInstalledException extends Exception {
}
