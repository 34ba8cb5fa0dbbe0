/*
 * Stand-in for the IMA SDK (an ad service): the content progress provider type. The app keeps a
 * field of it and never calls it, so it has no members here.
 */
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {
}
