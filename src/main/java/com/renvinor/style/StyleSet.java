package com.renvinor.style;

import java.util.Map;
import java.util.TreeMap;

/**
 * Styles by zoom: each style applies from its minimum zoom up to the next style's. Below the first
 * minimum zoom there is no style, which hides the element.
 */
public class StyleSet<T extends Style> {
  private final TreeMap<Integer, T> zoomStyles = new TreeMap<Integer, T>();

  public StyleSet() {
  }

  /** One style at every zoom. */
  public StyleSet(T style) {
    setZoomStyle(0, style);
  }

  public synchronized void setZoomStyle(int minZoom, T style) {
    // A second style at the same minimum zoom replaces the first.
    zoomStyles.put(minZoom, style);
  }

  public synchronized T getZoomStyle(int zoom) {
    // Picks the largest minimum zoom not above zoom. With styles at 0 and 10, zoom 12 gets the one
    // from 10.
    Map.Entry<Integer, T> entry = zoomStyles.floorEntry(zoom);
    return entry != null ? entry.getValue() : null;
  }

  @Override
  public synchronized boolean equals(Object o) {
    if (!(o instanceof StyleSet<?>)) {
      return false;
    }
    StyleSet<?> other = (StyleSet<?>) o;
    // Holds the other set's lock too, so its map cannot change mid-comparison.
    synchronized (other) {
      return zoomStyles.equals(other.zoomStyles);
    }
  }

  @Override
  public synchronized int hashCode() {
    // Follows the map's contents, so a set used as a map key must not get new styles afterwards.
    return zoomStyles.hashCode();
  }
}
